package lbg.peer.core.xms;

import java.util.ArrayList;
import java.util.Iterator;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;
import lbg.task.Task;
import lbg.task.TaskComparator;

/**
   Tasks owned by a Peer, running locally or on Supplying Peers. Extends RunningTaskManager.
 */
public class RunningLocalTaskManager extends RunningTaskManager {
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Constructor.
	   @param	managed_peer a Peer
	   @param	task_cmp a TaskComparator
	   @param	task_runtime_data_type the type of TaskRuntimeData to store accounting information
	   @exception GridException when a passed argument violates the above specification
	 */
	public RunningLocalTaskManager(Peer managed_peer, TaskComparator task_cmp, String task_runtime_data_type) throws GridException {
		super(managed_peer, task_cmp, task_runtime_data_type);
		if (managed_peer == null) {
			throw new GridException("RunningLocalTaskManager(): illegal Peer");
		} else {
			this.managed_peer = managed_peer;
		}
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Returns a string describing this object.
	   @return	a string describing this object (not null or empty)
	 */
	public synchronized String toString() {
		final String s = super.toString();
		return CommonStringHandling.replaceTag(s, "[RunningTaskManager", "[RunningLocalTaskManager");
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Processes Tasks running on Local Resource on managed Peer that have timed-out.
	   @return	true if some Tasks on Local Resource have been processed
	   @exception GridException when cancelling or pre-empting a timed-out Task fails
	 */
	public synchronized boolean processTimedOutTasks() throws GridException {
		// Nothing is running, so there is nothing to list.
		if (super.areSomeTasksRunning() == false) { return false; }
		// The loop walks a copy of the expired entries, so the sorted set can change while each
		// Task is handled.
		final ArrayList al = this.listTimedOutTasks();
		for (Iterator it = al.iterator(); it.hasNext();) {
			final TaskRuntimeData trd = (TaskRuntimeData)it.next();
			final Task t = trd.getTask();
			final boolean do_cancel = trd.getTimeOutActionTag();
			// Both actions stay on the managed Peer's Local Resource with no remote call. Unlike
			// Consumption Tasks, pre-emption is therefore allowed.
			if (do_cancel) {
				this.managed_peer.xms().cancelLocalTaskOnLocalResource(t, CommonStringHandling.DUMMY_LOG);
			} else {
				this.managed_peer.xms().preemptLocalTaskOnLocalResource(t, CommonStringHandling.DUMMY_LOG);
			}
		}
		// True when at least one Task had passed its deadline at listing time.
		return al.size() > 0;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private final Peer managed_peer;
}
