package lbg.resource.service;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.protocol.data.GridData;
import lbg.task.Task;

/**
 * SimulatedResourceHandle is a local Resource view of the actual Resource.
 * In simulated mode there is no serialization involved.
 */
public class SimulatedResourceHandle implements ResourceHandle {
	/* Serial UID */
	static final long serialVersionUID = -4589862336181679218L;

	/* Resource id */
	private final String id;

	/* Handling */
	private final transient SimulatedResourceService resource_service;
	
	/* Precomputed hash code */
	private int hashcode;	

	/**
	 * Constructor
	 * 
	 * @param id
	 *            the Resource's id
	 * @param resource_service
	 *            the ResourceService that handles this Handle
	 * 
	 * @throws GridException
	 *             if one of the parameters is illegal
	 */
	public SimulatedResourceHandle(final String id, final SimulatedResourceService resource_service) throws GridException {
		/* Sanity checks */
		if (id == null)
			throw new GridException("SimulatedResourceHandle(): illegal id");
		else if (resource_service == null)
			throw new GridException("SimulatedResourceHandle(): illegal ResourceService");

		/* Assignments */
		this.id = id;
		// The field is transient, so a deserialized copy has no service and calls that delegate to
		// it cannot work; the handle is only usable as the in-process object.
		this.resource_service = resource_service;
		// Integer.MIN_VALUE marks the hash as not yet computed; hashCode() fills it on first use.
		this.hashcode = Integer.MIN_VALUE;
	}

	/**
	 * Build a String representation of it
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[SimulatedResourceHandle ");
		sb.append(this.id);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Compare method used to sort the ResourceHandle by id
	 */
	public int compareTo(ResourceHandle other) { return this.id.compareToIgnoreCase(other.id()); }

	/**
	 * Equals method
	 */
	public boolean equals(Object obj) {
		// Equal to any ResourceHandle, including a live handle, whose id matches this one ignoring
		// case.
		if (!(obj instanceof ResourceHandle)) return false;
		else return (this.compareTo((ResourceHandle) obj) == 0);

	}

	/**
	 * Computes hashCode
	 */
	@Override
	public int hashCode() {
		// Computed lazily and cached; if the generated hash itself equals Integer.MIN_VALUE it is
		// recomputed on every call.
		if (this.hashcode == Integer.MIN_VALUE)
			this.hashcode = CommonMath.generateHashCode(CommonStringHandling.foldCase(this.id));
		return this.hashcode;
	}

	/**
	 * Getter for the Resource id
	 * 
	 * @return the Resource id
	 */
	public String id() {
		return this.id;
	}

	/**
	 * Getter for the working set cache capacity
	 * 
	 * @return Working Set cache capacity
	 */
	public int cacheCapacity() {
		// Unlike the id, capacity is not stored in the handle; it is read through the service on
		// every call.
		return this.resource_service.cacheCapacity();
	}

	/**
	 * Tells wether the Resource is idle and ready to process a Task
	 * 
	 * @return true is Resource idle
	 */
	public synchronized boolean idle() { return this.resource_service.idle(); }
	
	/**
	 * Makes sure a node is still alive
	 */
	@Override
	public synchronized boolean isAlive() { return this.resource_service.isAlive(); }

	/**
	 * Get the running Task
	 * 
	 * @return returns this Resource's current Task
	 */
	@Deprecated
	public synchronized Task runningTask() { return this.resource_service.runningTask(); }
	
	/**
	 * Run a Task
	 */
	public boolean runTask(Task t, GridData[][] working_set) throws GridException {
		/* Sanity checks */
		if (!this.resource_service.idle())
			throw new GridException("runTask(): corrupted resource state");
		else if (t == null)
			throw new GridException("runTask(): illegal Task");
		else if (working_set == null)
			throw new GridException("runTask(): illegal working set");
		/* Enqueue Task */
		return this.resource_service.runTask(t, working_set);
	}
	
	/**
	 * Asked the node to set a working set
	 */
	public synchronized boolean setWorkingSet(GridData[][] working_set) throws GridException {
		/* Sanity checks */
		if (working_set == null)
			throw new GridException("setWorkingSet(): illegal working set");
		/* Set the working set */
		return this.resource_service.setWorkingSet(working_set);
	}
	
	/**
	 * Cancel the task on this Resource
	 */
	public synchronized void cancelTask() throws GridException {
		/* Cancel the Task managed by this Resource */
		this.resource_service.cancelTask();
	}
	
	/**
	 * Get expected task running time
	 * 
	 * @return long as the expected runtime
	 */
	public synchronized long expectedTaskRuntime() throws GridException {
		// Exceptions from the owner Resource propagate unchanged.
		return this.resource_service.expectedTaskRuntime();
	}
	
	/**
	 * State when the current task started
	 * @return start time of the current task
	 */
	public synchronized long taskStartTime() {
		// There is no remote call that can fail here, so the value comes straight from the owner
		// without a -1 fallback.
		return this.resource_service.taskStartTime();
	}
}
