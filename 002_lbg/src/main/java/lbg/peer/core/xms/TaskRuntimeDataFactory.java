package lbg.peer.core.xms;

import lbg.common.exception.GridException;
import lbg.peer.service.ExternalPeerHandle;
import lbg.task.Task;

/**
   The kinds of TaskRuntimeData a RunningTaskManager can keep, chosen by name.
 */
public enum TaskRuntimeDataFactory {
	/** A Task on a Local Resource (no Peer handle). */
	LocalTaskRuntimeData {
		TaskRuntimeData createTaskRuntimeData(Task t, long time_out, ExternalPeerHandle peer_handle, String supplier_id, boolean do_cancel) throws GridException {
			return new lbg.peer.core.xms.LocalTaskRuntimeData(t, time_out, peer_handle, supplier_id, do_cancel);
		}
	},
	/** A Local Task run by a Supplying Peer, whose handle is kept. */
	ConsumptionTaskRuntimeData {
		TaskRuntimeData createTaskRuntimeData(Task t, long time_out, ExternalPeerHandle peer_handle, String supplier_id, boolean do_cancel) throws GridException {
			return new lbg.peer.core.xms.ConsumptionTaskRuntimeData(t, time_out, peer_handle, supplier_id, do_cancel);
		}
	},
	/**
	   A consumer's Task run on a Local Resource. It keeps the consumer's handle, as Consumption data keeps the supplier's; the Task
	   order breaks deadline ties by consumer id first, so equal local ids of different consumers stay apart.
	 */
	SupplyingTaskRuntimeData {
		TaskRuntimeData createTaskRuntimeData(Task t, long time_out, ExternalPeerHandle peer_handle, String supplier_id, boolean do_cancel) throws GridException {
			return new lbg.peer.core.xms.ConsumptionTaskRuntimeData(t, time_out, peer_handle, supplier_id, do_cancel);
		}
	};

	/**
	   Creates the runtime data of a Task; the created class checks the arguments.
	   @param	t			a Task
	   @param	time_out	a time-out, counted from now
	   @param	peer_handle	the other Peer's handle, or null for a Task on a Local Resource
	   @param	supplier_id	the identifier of the Supplying Peer
	   @param	do_cancel	true if time-out entails cancellation (vs pre-emption)
	   @return	the runtime data
	   @exception GridException when an argument is illegal for this kind
	 */
	abstract TaskRuntimeData createTaskRuntimeData(Task t, long time_out, ExternalPeerHandle peer_handle, String supplier_id, boolean do_cancel) throws GridException;
}
