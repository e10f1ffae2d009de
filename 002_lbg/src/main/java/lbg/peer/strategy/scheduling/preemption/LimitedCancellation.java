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
 * Limited cancellation policy.
 * <p>
 * At most one supplying resource allocated to a background task
 * is freed per invocation by cancelling its running task.
 * </p>
 */
public class LimitedCancellation implements SupplyingRunningPreemptionPolicy {

	private Peer managed_peer;
	private Scheduler scheduler;

	/**
	 * LimitedCancellation policy.
	 * @param managed_peer the Peer managed by this Scheduler
	 * @param scheduler the Scheduler module
	 * @throws GridException if one or more arguments are found illegal
	 */
	public LimitedCancellation(Peer managed_peer, Scheduler scheduler) throws GridException {
		// Null arguments are rejected here, so the fields are never null afterwards.
		if (managed_peer == null) throw new GridException("LimitedCancellation(): illegal Peer");
		if (scheduler == null) throw new GridException("LimitedCancellation(): illegal Scheduler");
		this.managed_peer = managed_peer;
		this.scheduler = scheduler;
	}

	/**
	 * Performs all cancellation logic from running supplying task on local resources.
	 * @param prioritary_task this Task will compete with any running supplying Task
	 */
	@Override
	public synchronized void preemptLocalResources(Task prioritary_task) throws GridException {
		// cope with old waiting tasks
		managed_peer.qms().preemptWaitingSupplyingTasks();

		// a cancellation can only take place once
		ResourceHandle rh = managed_peer.rms().locateResource(ResourceState.BUSY_SUPPLYING, prioritary_task);
		// At most one task is cancelled per call. A null handle means nothing is cancelled and no
		// decision is accounted.
		if (rh != null) {
			// obtain task handle
			Task t = managed_peer.rms().getRunningTask(rh);

			// first cancel supplying task and then free related local resources
			managed_peer.xms().cancelSupplyingTaskOnLocalResource(t);

			// free consumer peer resources and add task to its pending queue
			ExternalPeerHandle peer_handle = managed_peer.register().getHandle(t.consumerID());
			// The consumer peer is told only after the local cancellation, so it frees its
			// resources and re-queues the task last.
			peer_handle.cancelLocalTaskOnSupplyingResource(managed_peer.id(), t);

			// accounts decisions
			scheduler.accountSchedulerPreemptionDecision();
		}
	}
}
