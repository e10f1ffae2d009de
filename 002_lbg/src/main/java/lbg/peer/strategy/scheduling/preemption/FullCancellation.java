package lbg.peer.strategy.scheduling.preemption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.rms.ResourceState;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.strategy.scheduling.SupplyingRunningPreemptionPolicy;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;

/**
 * Full cancellation policy.
 * <p>
 * Every supplying resource allocated to a background task that can be located
 * is freed by cancelling its running task.
 * </p>
 */
public class FullCancellation implements SupplyingRunningPreemptionPolicy {

	private Peer managed_peer;
	private Scheduler scheduler;

	/**
	 * FullCancellation policy.
	 * @param managed_peer the Peer managed by this Scheduler
	 * @param scheduler the Scheduler module
	 * @throws GridException if one or more arguments are found illegal
	 */
	public FullCancellation(Peer managed_peer, Scheduler scheduler) throws GridException {
		// Null arguments are rejected here, so the fields are never null afterwards.
		if (managed_peer == null) throw new GridException("FullCancellation(): illegal Peer");
		if (scheduler == null) throw new GridException("FullCancellation(): illegal Scheduler");
		this.managed_peer = managed_peer;
		this.scheduler = scheduler;
	}

	/**
	 * Performs all cancellation logic from running supplying task on local resources.
	 * @param prioritary_task this Task will compete with any running supplying Task
	 */
	@Override
	public synchronized void preemptLocalResources(Task prioritary_task) throws GridException {
		// first cope with old waiting tasks
		managed_peer.qms().preemptWaitingSupplyingTasks();

		// cancel as many tasks as possible
		while (managed_peer.rms().hasBusySupplyingResource()) {
			// pick a task to cancel
			ResourceHandle rh = managed_peer.rms().locateResource(ResourceState.BUSY_SUPPLYING, prioritary_task);
			// Busy supplying resources may exist that are not located for prioritary_task. The
			// break stops the loop when the lookup returns null even though
			// hasBusySupplyingResource still holds.
			if (rh != null) {
				// obtain task handle
				Task t = managed_peer.rms().getRunningTask(rh);

				// first cancel supplying task and then free related local resources
				managed_peer.xms().cancelSupplyingTaskOnLocalResource(t);

				// free consumer peer resources and add task to its pending queue
				ExternalPeerHandle peer_handle = managed_peer.register().getHandle(t.consumerID());
				// The task is cancelled locally before the consumer peer frees its resources and
				// re-queues it. Each cancellation is accounted on its own.
				peer_handle.cancelLocalTaskOnSupplyingResource(managed_peer.id(), t);

				// accounts decisions
				scheduler.accountSchedulerPreemptionDecision();
			} else {
				// no task to abort
				break;
			}
		}
	}
}
