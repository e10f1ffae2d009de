package lbg.resource.service;

import lbg.common.exception.GridException;
import lbg.protocol.data.GridData;
import lbg.resource.Resource;
import lbg.resource.SimulatedResource;
import lbg.task.Task;

/**
 * There are several Resource and Resource Handle implementation. This
 * one is intended to be used in simulations only.
 */
public class SimulatedResourceService implements ResourceService {
	/* Resource object to manipulate */
	private final Resource owner_resource;

	/**
	 * Protected constructor
	 * 
	 * @param owner_resource
	 *            the SimulatedResource that is owner of this service
	 * @throws GridException
	 *             if one of the parameters is invalid
	 */
	protected SimulatedResourceService(final SimulatedResource owner_resource) throws GridException {
		/* Sanity checks */
		if (owner_resource == null)
			throw new GridException("SimulatedResourceService(): illegal owner Resource");

		/* Assignments */
		this.owner_resource = owner_resource;
	}

	/**
	 * Build a String representation of it
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[SimulatedResourceService ");
		sb.append(this.owner_resource.id());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Create ResourceHandle for this ResourceService
	 * 
	 * @throws GridException
	 *             if there's a problem with the Resource
	 */
	public ResourceHandle createHandle() throws GridException {
		// Each call creates a new handle. Handles for the same Resource are still equal because
		// equality depends only on the id.
		return new SimulatedResourceHandle(this.owner_resource.id(), this);
	}

	/**
	 * Getter
	 * 
	 * @return Resource id
	 */
	public String id() {
		return this.owner_resource.id();
	}

	/**
	 * Getter
	 * 
	 * @return Resource's WorkingSet cache capacity
	 */
	public int cacheCapacity() {
		return this.owner_resource.cacheCapacity();
	}

	/**
	 * Test if the Resource is idle or not
	 * 
	 * @return true is Resource is idle and thus available
	 */
	public boolean idle() {
		// Reports the owner's own state; the handle's runTask requires it to be true before
		// starting a task.
		return this.owner_resource.idle();
	}
	
	/**
	 * Determines if the Resource is alive or not
	 * @return true is Resource is alive
	 */
	public boolean isAlive() {
		// In a simulation there is no remote side that could be lost, so the service is always
		// alive.
		return true;
	}
	
	/**
	 * Getter for the running Task
	 * 
	 * @return Task
	 */
	@Deprecated
	public Task runningTask() {
		return this.owner_resource.runningTask();
	}
		
	/**
	 * Run a Task
	 */
	public boolean runTask(Task t, GridData[][] working_set) throws GridException {
		/* Set the working set */
		if (!this.owner_resource.setWorkingSet(working_set)) return false;
		/* Run the Task */
		this.owner_resource.runTask(t);
		// Reached only when the working set was accepted and the owner's runTask returned without
		// throwing.
		return true;
	}

	/**
	 * Asks the Resource for a Working Set caching
	 * @throws GridException
	 */
	public boolean setWorkingSet(GridData[][] working_set) throws GridException {
		// The owner decides whether the working set is accepted; false means it was refused.
		return this.owner_resource.setWorkingSet(working_set);
	}

	/**
	 * Cancel the task
	 * @throws GridException
	 */
	public void cancelTask() throws GridException {
		// Exceptions from the owner Resource propagate unchanged.
		this.owner_resource.cancelTask();
	}

	/**
	 * Get expected running task time
	 * @throws GridException
	 */
	public long expectedTaskRuntime() throws GridException {
		return this.owner_resource.expectedTaskRuntime();
	}

	/**
	 * State when current task started
	 */
	public long taskStartTime() {
		return this.owner_resource.taskStartTime();
	}
}
