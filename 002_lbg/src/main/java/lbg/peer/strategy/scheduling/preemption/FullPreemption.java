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
 * Full preemption policy.
 * <p>
 * Every supplying resource allocated to a background task that can be located
 * is freed by preempting its running task.
 * </p>
 */
public class FullPreemption implements SupplyingRunningPreemptionPolicy {

	private Peer managed_peer;
	private Scheduler scheduler;

	/**
	 * FullPreemption policy.
	 * @param managed_peer the Peer managed by this Scheduler
	 * @param scheduler the Scheduler module
	 * @throws GridException if one or more arguments are found illegal
	 */
	public FullPreemption(Peer managed_peer, Scheduler scheduler) throws GridException {
		// Null arguments are rejected here, so the fields are never null afterwards.
		if (managed_peer == null) throw new GridException("FullPreemption(): illegal Peer");
		if (scheduler == null) throw new GridException("FullPreemption(): illegal Scheduler");
		this.managed_peer = managed_peer;
		this.scheduler = scheduler;
	}

	/**
	 * Performs all preemption logic from running supplying task on local resources.
	 * @param prioritary_task this Task will compete with any running supplying Task
	 */
	@Override
	public synchronized void preemptLocalResources(Task prioritary_task) throws GridException {
		// preempt as many tasks as possible
		while (managed_peer.rms().hasBusySupplyingResource()) {
			// pick a task to preempt
			ResourceHandle rh = managed_peer.rms().locateResource(ResourceState.BUSY_SUPPLYING, prioritary_task);
			// The break ends the loop when no resource is located for prioritary_task, even while
			// busy supplying resources remain. Tasks are only preempted here, and the consumer
			// peer handle is never called.
			if (rh != null) {
				// obtain task handle
				Task t = managed_peer.rms().getRunningTask(rh);

				// preempt running supplying task
				managed_peer.xms().preemptSupplyingTaskOnLocalResource(t, CommonStringHandling.DUMMY_LOG);

				// accounts decisions
				scheduler.accountSchedulerPreemptionDecision();
			} else {
				// no resource to abort
				break;
			}
		}
	}
}
