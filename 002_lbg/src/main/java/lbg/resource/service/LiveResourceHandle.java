package lbg.resource.service;

import lbg.common.exception.GridException;
import lbg.common.exception.GridNetworkException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.protocol.data.GridData;
import lbg.protocol.rpc.RemoteCall;
import lbg.task.Task;

/**
 * Client-side representation of a Resource that is associated with a
 * Grid Node. This item is serializable and thus can be sent through the
 * net links. Communication is based on an RPC to the actual Resource.
 */
public class LiveResourceHandle implements ResourceHandle {
	/* Serial version UID */
	static final long serialVersionUID = -837912632505263504L;

	/* Resource id */
	private final String id;

	/* Working set cache capacity */
	private final int cache_capacity;

	/* Resource handle residence details:
	 * 	- Hostname or IP address
	 * 	- Resource Port */
	private final String res_host;
	private final int res_port;
	
	/* Precomputed hash code */
	private int hashcode;

	/**
	 * Constructor
	 * @param id
	 * 			unique Resource id
	 * @param cache_capacity
	 * 			working set cache capacity
	 * @param res_host
	 * @param res_port
	 * @throws GridException
	 */
	public LiveResourceHandle(final String id, final int cache_capacity,
			final String res_host, final int res_port) throws GridException {
		/* Sanity checks */
		if (id == null || res_host == null || res_port <= 0 || cache_capacity < 1)
			throw new GridException("LiveResourceHandle(): illegal parameters");

		/* Assignments */
		this.id = id;
		this.cache_capacity = cache_capacity;
		this.res_host = res_host;
		this.res_port = res_port;
		// Integer.MIN_VALUE marks the hash as not yet computed; hashCode() fills it on first use.
		// The field is not transient, so a computed value travels with the serialized handle.
		this.hashcode = Integer.MIN_VALUE;
	}

	/**
	 * Build a String representation of it
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[LiveResourceHandle ");
		sb.append(this.id);
		sb.append("] on ");
		sb.append(this.res_host);
		sb.append(":");
		sb.append(this.res_port);
		return sb.toString();
	}

	/**
	 * Compare method used to sort the ResourceHandle by id
	 */
	public int compareTo(ResourceHandle other) {
		// Ids are compared ignoring case, so two handles whose ids differ only in case sort
		// together and are equal.
		return this.id.compareToIgnoreCase(other.id());
	}

	/**
	 * Equals method
	 */
	public boolean equals(Object obj) {
		// Any ResourceHandle implementation can be equal to this one, including a simulated
		// handle, as long as the ids match ignoring case.
		if (!(obj instanceof ResourceHandle)) return false;
		else return (this.compareTo((ResourceHandle)obj) == 0);
	}

	/**
	 * Getter for the Resource id
	 * @return the Resource id
	 */
	public String id() { return this.id; }

	/**
	 * Getter for the Working Set cache capacity
	 * @return Working Set cache capacity
	 */
	public int cacheCapacity() { return this.cache_capacity; }

	/**
	 * Compute a unique hash code for the Resource
	 * @return integer hash code
	 */
	@Override
	public int hashCode() {
		// Computed lazily and cached; if the generated hash itself equals Integer.MIN_VALUE it is
		// simply recomputed on every call.
		if (this.hashcode == Integer.MIN_VALUE)
			this.hashcode = CommonMath.generateHashCode(CommonStringHandling.foldCase(this.id));
		return this.hashcode;
	}

	/********************************************************************
	 * In this area are functions that trigger an RPC call.             *
	 * The general pattern is to build an RemoteCall, send it to the    *
	 * node that hosts the actual Resource object and retrieve the      *
	 * response.                                                        *
	 ********************************************************************/

	public synchronized boolean setWorkingSet(GridData[][] working_set) throws GridException {
		Object ret = null;
		try {
			/* Build RemoteCall */
			RemoteCall rc = new RemoteCall(RemoteCall.CallType.RESOURCE,
										   "setWorkingSet",
										   new Class<?>[] {Class.forName("[[Llbg.protocol.data.GridData;")},
										   new Object[] {working_set});
			/* Send RemoteCall and retrieve result */
			ret = rc.send(this.res_host, this.res_port, true);
		} catch (ClassNotFoundException cnfe) {throw new GridException("Critical: could not find one of the base classes", cnfe);}
		
		// A missing or non-Boolean reply counts as success.
		if (ret == null || !(ret instanceof Boolean)) return true;
		else return (boolean)ret;
	}

	/**
	 * Test if the Resource is idle
	 * @return true is Resource unassigned and idle
	 */
	public synchronized boolean idle() {
		Object ret = null;
		try {
			/* Build RemoteCall object */
			RemoteCall rc = new RemoteCall(RemoteCall.CallType.RESOURCE,
										   "idle",
										   new Class<?>[] {},
										   new Object[] {});
			/* Send RemoteCall */
			ret = rc.send(this.res_host, this.res_port, true);
		} catch (GridException ge) {ge.printStackTrace();return false;}
		// A failed call reports the Resource as busy (false), but a missing or non-Boolean reply
		// reports it as idle (true).
		if (ret == null || !(ret instanceof Boolean)) return true;
		else return (boolean)ret;
	}
	
	/**
	 * Test if the Resource is alive by pinging it.
	 * @return true is this Handle is still alive
	 */
	public synchronized boolean isAlive() {
		Object ret = null;
		try {
			/* Build RemoteCall object */
			RemoteCall rc = new RemoteCall(RemoteCall.CallType.RESOURCE,
										   "isAlive",
										   new Class<?>[] {},
										   new Object[] {});
			/* Send RemoteCall */
			ret = rc.send(this.res_host, this.res_port, true);
		} catch (GridException ge) {
			// Network failures are expected from unreachable nodes and are not printed; any
			// failure means not alive.
			if (! (ge instanceof GridNetworkException)) ge.printStackTrace();
			return false;
		}
		// Only an explicit Boolean true counts as alive.
		if (ret == null || !(ret instanceof Boolean)) return false;
		else if ((boolean)ret) return true;
		else return false;
	}

	/**
	 * Get the running Task
	 * @return Task instance
	 */
	@Deprecated
	public synchronized Task runningTask() {
		Object ret = null;
		try {
			/* Build RemoteCall object */
			RemoteCall rc = new RemoteCall(RemoteCall.CallType.RESOURCE,
										   "runningTask",
										   new Class<?>[] {},
										   new Object[] {});
			/* Send RemoteCall */
			ret = rc.send(this.res_host, this.res_port, true);
		} catch (GridException ge) {return null;}
		// Any failure or a reply that is not a Task yields null.
		if (ret == null || !(ret instanceof Task)) return null;
		else return (Task)ret;
	}

	/**
	 * Assigned a Task to this Resource
	 * @param t the Task to be assigned to the Resource
	 * @throws GridException if Task could not be assigned
	 */
	@Deprecated
	public synchronized void delete_me_runTask(Task t) throws GridException {
		// A null task is rejected here, before any call is sent.
		if (t == null) throw new GridException("runTask: null task");
		try {
			/* Build RemoteCall object */
			RemoteCall rc = new RemoteCall(RemoteCall.CallType.RESOURCE,
										   "runTask",
										   new Class<?>[] {Class.forName("lbg.task.Task")},
										   new Object[] {t});
			/* Send RemoteCall */
			rc.send(this.res_host, this.res_port, false);
		} catch (ClassNotFoundException cnfe) {throw new GridException("Critical: could not find one of the base classes", cnfe);}
	}
	
	/**
	 * Run a Task
	 */
	public boolean runTask(Task t, GridData[][] working_set) throws GridException {
		// Unlike the other remote calls this method is not synchronized, so it can overlap with
		// them on the same handle. Task and working set go in one call, so the remote side
		// installs the working set and starts the task together.
		Object ret = null;
		try {
			/* Build RemoteCall object */
			RemoteCall rc = new RemoteCall(RemoteCall.CallType.RESOURCE,
										   "runTask",
										   new Class<?>[] {Class.forName("lbg.task.Task"), Class.forName("[[Llbg.protocol.data.GridData;")},
										   new Object[] {t, working_set});
			/* Send RemoteCall */
			ret = rc.send(this.res_host, this.res_port, true);
		} catch (ClassNotFoundException cnfe) {throw new GridException("Critical: could not find one of the base classes", cnfe);}
		// A missing or non-Boolean reply counts as success.
		if (ret == null || !(ret instanceof Boolean)) return true;
		else return (boolean)ret;
	}

	/**
	 * Cancel the Task executing on this Resource
	 * @throws GridException
	 */
	public synchronized void cancelTask() throws GridException {
		/* Build RemoteCall object */
		RemoteCall rc = new RemoteCall(RemoteCall.CallType.RESOURCE,
									   "cancelTask",
									   new Class<?>[] {},
									   new Object[] {});
		/* Send RemoteCall */
		rc.send(this.res_host, this.res_port, false);
	}

	/**
	 * Retrieve the expected time for the Task execution by the Resource
	 * @return a long representing the expected runtime
	 * @throws GridException
	 */
	public synchronized long expectedTaskRuntime() throws GridException {
		/* Build RemoteCall object */
		RemoteCall rc = new RemoteCall(RemoteCall.CallType.RESOURCE,
									   "expectedTaskRuntime",
									   new Class<?>[] {},
									   new Object[] {});
		/* Send RemoteCall */
		Object ret = rc.send(this.res_host, this.res_port, true);
		// Unlike the other queries, an unusable reply is an error here, not a default value.
		if (ret == null || !(ret instanceof Long))
			throw new GridException("Invalid return value");
		else return (long)ret;
	}
	
	/**
	 * State when the current task started
	 * @return start time, or -1 if unavailable
	 */
	public long taskStartTime() {
		Object ret = null;
		try {
			/* Build RemoteCall object */
			RemoteCall rc = new RemoteCall(RemoteCall.CallType.RESOURCE,
										   "taskStartTime",
										   new Class<?>[] {},
										   new Object[] {});
			/* Send RemoteCall */
			ret = rc.send(this.res_host, this.res_port, true);
		} catch (GridException ge) {return -1;}
		// A failed call or a non-Long reply both yield -1.
		if (ret == null || !(ret instanceof Long)) return -1;
		else return (long)ret;
	}
}
