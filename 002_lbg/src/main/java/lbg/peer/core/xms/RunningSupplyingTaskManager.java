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
public class RunningSupplyingTaskManager extends RunningTaskManager {
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Constructor.
	   @param	managed_peer a Peer
	   @param	task_cmp a TaskComparator
	   @param	task_runtime_data_type the type of TaskRuntimeData to store accounting information
	   @exception GridException when a passed argument violates the above specification
	 */
	public RunningSupplyingTaskManager(Peer managed_peer, TaskComparator task_cmp, String task_runtime_data_type) throws GridException {
		super(managed_peer, task_cmp, task_runtime_data_type);
		if (managed_peer == null) {
			throw new GridException("RunningSupplyingTaskManager(): illegal Peer");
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
		return CommonStringHandling.replaceTag(s, "[RunningTaskManager", "[RunningSupplyingTaskManager");
	}
	/**
	   Tasks owned by a Peer, running locally or on Supplying Peers. Processes Supplying Tasks on managed Peer that have timed-out.
	   @return	true if some Supplying Tasks have been processed
	   @exception GridException when cancelling or pre-empting a timed-out Task fails
	 */
	public synchronized boolean processTimedOutTasks() throws GridException {
		if (super.areSomeTasksRunning() == false) { return false; }
		// The loop walks a copy of the expired entries, so the sorted set can change while each
		// Task is handled.
		final ArrayList al = this.listTimedOutTasks();
		for (Iterator it = al.iterator(); it.hasNext();) {
			final TaskRuntimeData trd = (TaskRuntimeData)it.next();
			final Task t = trd.getTask();
			final ExternalPeerHandle peer_handle = trd.getPeerHandle();
			// The managed Peer is the supplier here, so its own identifier is what the consuming
			// Peer receives.
			final String supplier_id = this.managed_peer.id();
			final boolean do_cancel = trd.getTimeOutActionTag();
			// The Task is cancelled locally first, then the owning Peer is told through its handle
			// so it drops the Task on this supplier.
			if (do_cancel) {
				this.managed_peer.xms().cancelSupplyingTaskOnLocalResource(t);
				peer_handle.cancelLocalTaskOnSupplyingResource(supplier_id, t);
			} else {
				// Pre-emption only touches the local side; no call is made on the Peer handle.
				this.managed_peer.xms().preemptSupplyingTaskOnLocalResource(t, CommonStringHandling.DUMMY_LOG);
			}
		}
		return al.size() > 0;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private final Peer managed_peer;
}
