package lbg.peer.core.xms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.service.ExternalPeerHandle;
import lbg.task.Task;
import lbg.task.TaskComparator;

/**
   Tasks owned by a Peer, running locally or on Supplying Peers.
 */
public abstract class RunningTaskManager {
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Constructor.
	   @param	managed_peer a Peer
	   @param	task_cmp a TaskComparator
	   @param	task_runtime_data_type the type of TaskRuntimeData to store accounting information
	   @exception GridException when a passed argument violates the above specification
	 */
	RunningTaskManager(Peer managed_peer, TaskComparator task_cmp, String task_runtime_data_type) throws GridException {
		// Arguments are checked in this order, and the first null found is reported.
		if (managed_peer == null) {
			throw new GridException("RunningTaskManager(): illegal Peer");
		} else if (task_cmp == null) {
			throw new GridException("RunningTaskManager(): illegal Task comparator");
		} else if (task_runtime_data_type == null) {
			throw new GridException("CommonConsumptionScheduling(): illegal TaskRuntimeData factory type");
		} else {
			this.managed_peer = managed_peer;
			// Two indexes over the same entries. The map finds runtime data by Task using
			// task_cmp. The set keeps entries sorted by deadline through TaskRuntimeData's own
			// ordering.
			this.running_tasks_set = new TreeMap(task_cmp);
			this.running_tasks_timeouts = new TreeSet();
			this.trdf = TaskRuntimeDataFactory.valueOf(task_runtime_data_type);
		}
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Returns a string describing this object.
	   @return	a string describing this object (not null or empty)
	 */
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[RunningTaskManager ");
		sb.append(this.managed_peer.id());
		sb.append("]\n");
		sb.append("  ->  ");
		sb.append(this.running_tasks_set.size());
		sb.append(" managed running Consumption Tasks");
		return sb.toString();
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Adds a Task.
	   @param	t			a Task
	   @param	timeout		a time-out, in milliseconds remaining before shoot down
	   @param	peer_handle	for Consumption, an Peer handle or for Supplying, a dummy Peer handle (NULL)
	   @param	supplier_id	the identifier of the Supplying Peer, or Peer identifier for local submission
	   @param	do_cancel	the action to perform upon time-out expiration (true = cancellation, false = pre-emption)
	   @exception GridException when a passed argument violates the above specification
	 */
	public synchronized void addRunningTask(Task t, long timeout, ExternalPeerHandle peer_handle, String supplier_id, final boolean do_cancel) throws GridException {
		// Both structures must always hold the same entries. These checks run only when assertions
		// are enabled, and they compare sizes only.
		assert (this.twoSetsInvariant());
		// The factory chosen by task_runtime_data_type validates the arguments. It therefore
		// decides whether the Peer handle must be null or non-null.
		final TaskRuntimeData trd = this.trdf.createTaskRuntimeData(t, timeout, peer_handle, supplier_id, do_cancel);
		// A Task equal under task_cmp to one already managed is rejected.
		if (this.running_tasks_set.containsKey(t)) {
			throw new GridException("addRunningTask(): Task already managed (1)");
		} else if (this.running_tasks_timeouts.add(trd) == false) {
			throw new GridException("addRunningTask(): Task already managed (2)");
		} else {
			this.running_tasks_set.put(t, trd);
		}
		assert (this.twoSetsInvariant());
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Removes a Task.
	   @param	t a Task
	   @return	the start time of the Task
	   @exception GridException when a passed argument violates the above specification
	 */
	public synchronized long removeRunningTask(Task t) throws GridException {
		assert (this.twoSetsInvariant());
		if (t == null) {
			throw new GridException("removeRunningTask(): illegal Task");
		} else {
			// The map gives back the stored runtime data. The set can only find that entry if its
			// deadline is unchanged since it was inserted.
			final TaskRuntimeData trd = this.running_tasks_set.remove(t);
			if (trd == null) {
				throw new GridException("removeRunningTask(): corrupted data (1)");
			} else if (this.running_tasks_timeouts.remove(trd) == false) {
				throw new GridException("removeRunningTask(): corrupted data (2) " + trd);
			} else {
				assert (this.twoSetsInvariant());
				return trd.getStartTime();
			}
		}
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. If a Task is under execution, returns information about the peer which is responsible of it.
	   @param	t a Task
	   @return	a identifier concerning the peer/resource where the Task is running, or null if the Task is not running
	   @exception GridException when a passed argument violates the above specification
	 */
	public synchronized String identifySupplier(Task t) throws GridException {
		if (t == null) {
			throw new GridException("identifySupplier(): illegal Task");
		} else {
			// Returns null for a Task that is not running, whereas getStartTime() throws.
			final TaskRuntimeData trd = this.running_tasks_set.get(t);
			return (trd != null) ? trd.getSupplierID() : null;
		}
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Returns the start time of the Task.
	   @param	t a Task
	   @return	the start time of the Task
	   @exception GridException when a passed argument violates the above specification
	 */
	public synchronized long getStartTime(Task t) throws GridException {
		if (t == null) {
			throw new GridException("getStartTime(): illegal Task");
		} else {
			final TaskRuntimeData trd = this.running_tasks_set.get(t);
			if (trd == null) {
				throw new GridException("getStartTime(): target Task currently not running");
			} else {
				return trd.getStartTime();
			}
		}
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Updates the time-out action ("cancel" or "pre-empt") for a Task.
	   @param	t a Task
	   @param	do_cancel the new time-out action
	   @return	the time-out action tag has been modified, hence the task has been graced
	   @exception GridException when a passed argument violates the above specification
	 */
	public synchronized boolean updateTimeOutActionTag(Task t, boolean do_cancel) throws GridException {
		if (t == null) {
			throw new GridException("updateTimeOutActionTag(): illegal Task");
		} else {
			final TaskRuntimeData trd = this.running_tasks_set.get(t);
			if (trd == null) {
				throw new GridException("updateTimeOutActionTag(): target Task currently not running");
			} else {
				// Grace is granted once. After the first change of the tag, later calls leave it
				// untouched and return false.
				boolean retval = (trd.isTimeOutActionTagModified() == false);
				if (retval) {
					trd.setTimeOutActionTag(do_cancel);
				}
				return retval;
			}
		}
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Updates the time-out value for a Task.
	   @param	t a Task
	   @param	time_out a new time-out (non-negative number of milliseconds)
	   @exception GridException when a passed argument violates the above specification
	 */
	public synchronized void updateTimeOutValue(Task t, long time_out) throws GridException {
		if (t == null) {
			throw new GridException("updateTimeOutValue(): illegal Task");
		} else if (time_out < 0) {
			throw new GridException("updateTimeOutValue(): illegal time-out");
		} else {
			final TaskRuntimeData trd = this.running_tasks_set.get(t);
			if (trd == null) {
				throw new GridException("updateTimeOutValue(): target Task currently not running");
			} else if (this.running_tasks_timeouts.remove(trd) == false) {
				throw new GridException("updateTimeOutValue(): corrupted data (1)");
			} else {
				trd.setTimeOut(time_out);
				if (this.running_tasks_timeouts.add(trd) == false) {
					throw new GridException("updateTimeOutValue(): corrupted data (2)");
				}
			}
		}
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. As a combination of updateTimeOutActionTag() and updateTimeOutValue() (described previously), updates the time-out value and the time-out action for a Task.
	   @param	t a Task
	   @param	do_cancel the new time-out action
	   @param	time_out a new time-out (non-negative number of milliseconds)
	   @return	the time-out action tag has been modified, hence the task has been graced
	   @exception GridException when a passed argument violates the above specification
	 */
	public synchronized boolean updateTimeOutActionTagAndValue(Task t, boolean do_cancel, long time_out) throws GridException {
		if (t == null) {
			throw new GridException("updateTimeOutActionTagAndValue(): illegal Task");
		} else if (time_out < 0) {
			throw new GridException("updateTimeOutActionTagAndValue(): illegal time-out");
		} else {
			final TaskRuntimeData trd = this.running_tasks_set.get(t);
			if (trd == null) {
				throw new GridException("updateTimeOutActionTagAndValue(): target Task currently not running");
			} else if (this.running_tasks_timeouts.remove(trd) == false) {
				throw new GridException("updateTimeOutActionTagAndValue(): corrupted data (1)");
			} else {
				// For a graced Task neither the tag nor the deadline changes. The entry is still
				// re-added because it was removed just above.
				boolean retval = (trd.isTimeOutActionTagModified() == false);
				if (retval) {
					trd.setTimeOutActionTag(do_cancel);
					trd.setTimeOut(time_out);
				}
				if (this.running_tasks_timeouts.add(trd) == false) {
					throw new GridException("updateTimeOutActionTagAndValue(): corrupted data (2)");
				}
				return retval;
			}
		}
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Returns true if the time-out action tag of the Task has been modified.
	   @param	t a Task
	   @return	true if the time-out action tag of the Task has been modified
	   @exception GridException when the Task is not currently running
	 */
	public synchronized boolean isTaskGraced(Task t) throws GridException {
		final TaskRuntimeData trd = this.running_tasks_set.get(t);
		if (trd == null) {
			throw new GridException("isTaskGraced(): target Task currently not running");
		} else {
			return trd.isTimeOutActionTagModified();
		}
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Returns true if some running Task has timed-out.
	   @return	true if some running Task has timed-out
	   @exception GridException never thrown here
	 */
	public synchronized boolean areSomeTasksTimedOut() throws GridException {
		if (this.running_tasks_timeouts.size() == 0) {
			// IMPLEMENTATION: if there is no tasks, there is no task timed-out
			return false;
		} else {
			// the first entry has the earliest time-out
			final TaskRuntimeData trd = this.running_tasks_timeouts.first();
			final long time_out = trd.getTimeOut();
			// Strict comparison: a deadline equal to the current time is not yet timed out,
			// matching listTimedOutTasks().
			return time_out < LightweightBarteringGrid.getTime();
		}
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Returns true if some Task is currently running.
	   @return	true if some Task is currently running
	   @exception GridException never thrown here
	 */
	public synchronized boolean areSomeTasksRunning() throws GridException {
		// Uses the sorted set's size, which equals the map's size under the two-sets invariant.
		return this.running_tasks_timeouts.size() > 0;
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Returns the number of Tasks running.
	   @return	the number of Tasks running
	   @exception GridException never thrown here
	 */
	public synchronized int countRunningTasks() throws GridException {
		return this.running_tasks_timeouts.size();
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Returns an array containing the Tasks running.
	   @return	an array containing the Tasks running (non-null array, possibly empty)
	 */
	public synchronized Task[] listRunningTasks() {
		Task[] running_tasks_array = new Task[this.running_tasks_set.size()];
		int i = 0;
		// Tasks come out in task_cmp order, not deadline order.
		for(Iterator it = this.running_tasks_set.keySet().iterator(); it.hasNext(); running_tasks_array[i++] = (Task)it.next());
		return running_tasks_array;
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Helper method for the Most Recently Running Consumption or Local Task algorithm: returns the Task with the latest time-out if it is not graced; otherwise, returns the ungraced Task with the latest time-out; if all running Tasks are graced, returns null.
	   @return	one ungraced Task or null
	   @exception GridException when internal data is inconsistent
	 */
	public synchronized Task getMostRecentlyRunningAndUngracedTask() throws GridException {
		// IMPLEMENTATION: first, check the Task with the latest time-out
		// IMPLEMENTATION: then, keep the last ungraced Task in time-out order, or null if none
		TaskRuntimeData trd = this.running_tasks_timeouts.last();
		// The last() call above needs at least one running Task; on an empty set it throws
		// NoSuchElementException.
		Task ungraced_t = trd.getTask();
		if (this.isTaskGraced(ungraced_t) == false) {
			return ungraced_t;
		} else {
			ungraced_t = null;
			// The ascending scan overwrites ungraced_t on each hit, so the survivor is the
			// ungraced Task with the latest deadline. For example, with deadlines 10, 20 and 30
			// and only 30 graced, the Task at 20 is returned.
			for (Iterator it = this.running_tasks_timeouts.iterator(); it.hasNext();) {
				trd = (TaskRuntimeData)it.next();
				final Task cur_t = trd.getTask();
				if (this.isTaskGraced(cur_t) == false) {
					ungraced_t = cur_t;
				}
			}
		}
		return ungraced_t;
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Processes all Consumption or Local Tasks on managed Peer that have timed-out.
	   @return	true if some Tasks have been processed
	   @exception GridException when processing a timed-out Task fails
	 */
	public abstract boolean processTimedOutTasks() throws GridException;
	
	/**
	   Helper method for processTimedOutTasks(): lists the timed-out Tasks (entries are sorted by time-out).
	 */
	synchronized ArrayList<TaskRuntimeData> listTimedOutTasks() throws GridException {
		ArrayList<TaskRuntimeData> al = new ArrayList<TaskRuntimeData>();
		// Ascending deadline order lets the scan stop at the first deadline not yet passed. The
		// clock is read again for each entry.
		for (TaskRuntimeData trd : this.running_tasks_timeouts) {
			final long time_out = trd.getTimeOut();
			if (time_out >= LightweightBarteringGrid.getTime()) {
				break;
			}
			al.add(trd);
		}
		// A new list, so callers may change the sorted set while walking it.
		return al;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private final Peer managed_peer;
	private final TreeMap<Task, TaskRuntimeData> running_tasks_set;
	private final TreeSet<TaskRuntimeData> running_tasks_timeouts;
	private final TaskRuntimeDataFactory trdf;
	
	/**
	 * Sizes only; matching contents are kept by always changing both structures together.
	 */
	private synchronized boolean twoSetsInvariant() {
		return this.running_tasks_set.size() == this.running_tasks_timeouts.size();
	}
}
