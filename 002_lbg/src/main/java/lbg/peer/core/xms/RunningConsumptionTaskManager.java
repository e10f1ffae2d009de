package lbg.peer.core.xms;

import java.util.ArrayList;
import java.util.Iterator;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;
import lbg.peer.service.ExternalPeerHandle;
import lbg.task.Task;
import lbg.task.TaskComparator;

/**
   Tasks owned by a Peer, running locally or on Supplying Peers. Extends RunningTaskManager.
 */
public class RunningConsumptionTaskManager extends RunningTaskManager {
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Constructor.
	   @param	managed_peer a Peer
	   @param	task_cmp a TaskComparator
	   @param	task_runtime_data_type the type of TaskRuntimeData to store accounting information
	   @exception GridException when a passed argument violates the above specification
	 */
	public RunningConsumptionTaskManager(Peer managed_peer, TaskComparator task_cmp, String task_runtime_data_type) throws GridException {
		super(managed_peer, task_cmp, task_runtime_data_type);
		if (managed_peer == null) {
			throw new GridException("RunningConsumptionTaskManager(): illegal Peer");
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
		return CommonStringHandling.replaceTag(s, "[RunningTaskManager", "[RunningConsumptionTaskManager");
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Processes Consumption Tasks on managed Peer that have timed-out.
	   @return	true if some Consumption Tasks have been processed
	   @exception GridException when a time-out by pre-emption is attempted on a Supplying Peer
	 */
	public synchronized boolean processTimedOutTasks() throws GridException {
		// Nothing is running, so there is nothing to list.
		if (super.areSomeTasksRunning() == false) { return false; }
		// The loop walks a copy, so entries removed from the sorted set while cancelling do not
		// disturb it.
		final ArrayList al = this.listTimedOutTasks();
		for (Iterator it = al.iterator(); it.hasNext();) {
			final TaskRuntimeData trd = (TaskRuntimeData)it.next();
			final Task t = trd.getTask();
			final ExternalPeerHandle peer_handle = trd.getPeerHandle();
			final String consumer_id = this.managed_peer.id();
			final boolean do_cancel = trd.getTimeOutActionTag();
			// Cancellation happens on both sides. The managed Peer drops its record of the Task on
			// the supplier, and the Supplying Peer drops it from its Local Resource.
			if (do_cancel) {
				this.managed_peer.xms().cancelLocalTaskOnSupplyingResource(peer_handle.id(), t);
				peer_handle.cancelSupplyingTaskOnLocalResource(consumer_id, t);
			} else {
				// A Task on another Peer cannot be pre-empted. The exception ends the loop, and
				// entries earlier in the list have already been cancelled.
				throw new GridException("processTimedOutTasks(): cannot preempt Consumption Task on " + peer_handle.id());
			}
		}
		// True when at least one Task had passed its deadline at listing time.
		return al.size() > 0;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private final Peer managed_peer;
}
