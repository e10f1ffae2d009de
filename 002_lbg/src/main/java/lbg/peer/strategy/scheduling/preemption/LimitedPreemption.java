package lbg.peer.strategy.scheduling.preemption;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;
import lbg.peer.core.rms.ResourceState;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.strategy.scheduling.SupplyingRunningPreemptionPolicy;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;

/**
 * Limited preemption policy.
 * <p>
 * At most one supplying resource allocated to a background task
 * is freed per invocation by preempting its running task.
 * </p>
 */
public class LimitedPreemption implements SupplyingRunningPreemptionPolicy {

	private Peer managed_peer;
	private Scheduler scheduler;

	/**
	 * LimitedPreemption policy.
	 * @param managed_peer the Peer managed by this Scheduler
	 * @param scheduler the Scheduler module
	 * @throws GridException if one or more arguments are found illegal
	 */
	public LimitedPreemption(Peer managed_peer, Scheduler scheduler) throws GridException {
		// Null arguments are rejected here, so the fields are never null afterwards.
		if (managed_peer == null) throw new GridException("LimitedPreemption(): illegal Peer");
		if (scheduler == null) throw new GridException("LimitedPreemption(): illegal Scheduler");
		this.managed_peer = managed_peer;
		this.scheduler = scheduler;
	}

	/**
	 * Performs all preemption logic from running supplying task on local resources.
	 * @param prioritary_task this Task will compete with any running supplying Task
	 */
	@Override
	public synchronized void preemptLocalResources(Task prioritary_task) throws GridException {
		// a preemption can only take place once
		ResourceHandle rh = managed_peer.rms().locateResource(ResourceState.BUSY_SUPPLYING, prioritary_task);
		// At most one task is preempted per call. Unlike LimitedPreemption's cancelling
		// counterpart, waiting tasks are not preempted first here.
		if (rh != null) {
			// obtain task handle
			Task t = managed_peer.rms().getRunningTask(rh);

			// preempt running supplying task
			managed_peer.xms().preemptSupplyingTaskOnLocalResource(t, CommonStringHandling.DUMMY_LOG);

			// accounts decisions
			scheduler.accountSchedulerPreemptionDecision();
		}
	}
}
