package lbg.resource.service;

import lbg.common.exception.GridException;
import lbg.protocol.data.GridData;
import lbg.resource.LiveResource;
import lbg.resource.Resource;
import lbg.resource.config.ResourceNetworkConfiguration;
import lbg.task.Task;

/**
 * This is the live implementation of the ResourceService
 */
public class LiveResourceService implements ResourceService {
	/* Resource that owns this service */
	private final Resource owner_resource;
	
	/* Handle capable of representing this Resource */
	private final ResourceHandle self_resource_handle;

	/**
	 * Constructor
	 * 
	 * @param owner_resource
	 *            the owner Resource
	 * @throws GridException
	 */
	protected LiveResourceService(LiveResource owner_resource) throws GridException {
		/* Sanity checks */
		if (owner_resource == null) throw new GridException("LiveResourceService(): illegal owner Resource");

		/* Attribute assignments */
		this.owner_resource = owner_resource;
		// The handle is built once, so the owner's network configuration is read only at
		// construction.
		ResourceNetworkConfiguration rnc = this.owner_resource.netConfig();
		// Throws GridException if the owner's id or hostname is null, the port is not positive or
		// the cache capacity is below 1.
		this.self_resource_handle = new LiveResourceHandle(
										this.owner_resource.id(),
										this.owner_resource.cacheCapacity(),
										rnc.hostname(),
										rnc.resourcePort());
	}

	/**
	 * Build a String representation of it
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[LiveResourceService ");
		sb.append(this.owner_resource.id());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Create ResourceHandle for this ResourceService
	 * @throws GridException
	 */
	public ResourceHandle createHandle() throws GridException {
		// Every call returns the same instance built in the constructor; callers share it and its
		// synchronized lock.
		return this.self_resource_handle;
	}

	/*
	 * Interface methods
	 */
	/**
	 * Getter
	 */
	public String id() { return this.owner_resource.id(); }
	public int cacheCapacity()
	{ return this.owner_resource.cacheCapacity(); }
	
	/**
	 * Asks the Resource for a Working Set caching
	 */
	public boolean setWorkingSet(GridData[][] working_set) throws GridException {
		return this.owner_resource.setWorkingSet(working_set);
	}
	
	/**
	 * Run a Task
	 */
	public boolean runTask(Task t, GridData[][] working_set) throws GridException {
		// The working set must be installed first; if the Resource refuses it, the task is not
		// started and false is returned.
		if (! this.owner_resource.setWorkingSet(working_set))
			return false;
		this.owner_resource.runTask(t);
		return true;
	}

	/**
	 * Determines if Resource is idle
	 */
	public boolean idle() { return this.owner_resource.idle(); }

	/**
	 * Resource is alive
	 */
	@Override
	public synchronized boolean isAlive() {
		/* The local service is always alive */
		return true;
	}

	/**
	 * Get running Task
	 */
	@Deprecated
	public Task runningTask() { return this.owner_resource.runningTask(); }

	/**
	 * Enqueue a Task, old inefficient way
	 */
	@Deprecated
	public void delete_me_runTask(Task t) throws GridException {
		// Starts the task without installing a working set first.
		this.owner_resource.runTask(t);
	}

	/**
	 * Cancel current task
	 */
	public void cancelTask() throws GridException {
		this.owner_resource.cancelTask();
	}

	/**
	 * Expected current task runtime
	 */
	public long expectedTaskRuntime() throws GridException {
		return this.owner_resource.expectedTaskRuntime();
	}

	/**
	 * Start of the task
	 */
	public long taskStartTime() {
		return this.owner_resource.taskStartTime();
	}
}
