package lbg.peer.strategy.scheduling.preemption;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;
import lbg.peer.core.qms.RequestType;
import lbg.peer.core.rms.ResourceState;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.register.bartering.PeerBarteringProfile;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.strategy.scheduling.SupplyingRunningPreemptionPolicy;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;

/**
 * AdaptivePreemption policy.
 * <p>
 * The supplying resource allocated to a background task is preempted unless the task
 * is expected to complete soon, based on the estimated running time of the consumer's
 * supplying tasks.
 * </p><p>
 * If the task is within a 3 minutes grace time from completion, this preemption logic
 * refrains from preempting the task. Otherwise the task is preempted.
 * </p>
 */
public class AdaptivePreemption implements SupplyingRunningPreemptionPolicy {

	/**
	 * Both fields are set once by the constructor and are never null afterwards, because the
	 * constructor rejects null arguments.
	 */
	private final Peer managed_peer;
	private final Scheduler scheduler;

	// grace period (in seconds) from a task completion to avoid preemption
	private static final long GRACE_PERIOD = 180;

	/**
	 * AdaptivePreemption policy.
	 * @param managed_peer the Peer managed by this Scheduler
	 * @param scheduler the Scheduler module
	 * @throws GridException if one or more arguments are found illegal
	 */
	public AdaptivePreemption(Peer managed_peer, Scheduler scheduler) throws GridException {
		if (managed_peer == null) throw new GridException("AdaptivePreemption(): illegal Peer");
		if (scheduler == null) throw new GridException("AdaptivePreemption(): illegal Scheduler");
		this.managed_peer = managed_peer;
		this.scheduler = scheduler;
	}

	/**
	 * Performs all preemption logic from running supplying task on local resources.
	 */
	@Override
	public synchronized void preemptLocalResources(Task prioritary_task) throws GridException {
		// cope with old waiting supplying tasks
		managed_peer.qms().preemptWaitingSupplyingTasks();

		// check if still under pressure to preempt
		boolean preempt_only = !managed_peer.qms().shouldPreemptWaitingSupplyingTasks();

		// pick a task to preempt
		ResourceHandle rh = managed_peer.rms().locateResource(ResourceState.BUSY_SUPPLYING, prioritary_task);
		// A null handle means no busy supplying resource was located for prioritary_task, so
		// nothing is preempted and no decision is accounted. A task denied a second chance but
		// already graced earlier is left running.
		if (rh != null) {
			// obtain task handle
			Task t = managed_peer.rms().getRunningTask(rh);

			// verify try to offer second chance to running task if task close to completion
			boolean offer_second_chance = offerSecondChance(t);

			// verify if task is under a second chance
			if (!offer_second_chance) {
				// verify if task has not already been assigned this policy second chance
				if (!managed_peer.xms().isSupplyingTaskGraced(t)) {
					// maybe the task is marked to be preempted just once in case schedulable tasks are available
					// in that case task should not be canceled, just preempted!
					if (preempt_only) {
						// preempt task (do not cancel, so do not generate logs)
						managed_peer.xms().preemptSupplyingTaskOnLocalResource(t, CommonStringHandling.DUMMY_LOG);
					} else {
						// first cancel supplying task and then free related local resources
						managed_peer.xms().cancelSupplyingTaskOnLocalResource(t);

						// free consumer peer resources and add task to its pending queue
						ExternalPeerHandle peer_handle = managed_peer.register().getHandle(t.consumerID());
						// The task is cancelled locally first. Only then is the consumer peer
						// asked to free its own resources and put the task back in its pending
						// queue.
						peer_handle.cancelLocalTaskOnSupplyingResource(managed_peer.id(), t);
					}
				}
			} else {
				// task is under assignment of a second chance

				// action to perform when new task timeout is reached
				boolean do_cancel = !preempt_only;
				// The task keeps running for the grace period (180 seconds, or a subclass's own). At
				// that timeout it is cancelled if preempt_only was false; otherwise it is only preempted.
				managed_peer.xms().updateSupplyingTaskTimeOutAction(t, do_cancel, getGracePeriod());
			}

			// account the preemption decision
			scheduler.accountSchedulerPreemptionDecision();
		}
	}

	/**
	 * Grace period.
	 * @return the time interval that is used to offer supplying tasks a second
	 * chance to terminate normal execution before being preempted
	 */
	public long getGracePeriod() {
		// The value is in seconds: 180 seconds is the 3 minutes of grace.
		return GRACE_PERIOD;
	}

	/**
	 * Verify if the task is close to completion.
	 * @param t the task to check
	 * @return true if the task is expected to complete within the grace period
	 * @throws GridException if Task is null or its run time data is corrupted
	 */
	private boolean offerSecondChance(Task t) throws GridException {
		if (t == null) throw new GridException("offerSecondChance(): illegal Task");

		// get current run time
		long start_time = managed_peer.xms().getStartTime(t, RequestType.SUPPLYING_TASK);
		long now = LightweightBarteringGrid.getTime();
		long current_runtime = now - start_time;
		// A start time later than now gives a negative runtime. This raises an error rather than
		// granting or refusing a second chance.
		if (current_runtime < 0) throw new GridException("offerSecondChance(): corrupted data");

		// estimate running time
		long estimated_completion_time = estimateTaskCompletionTime(t);
		// For example, with an estimate of 600 and a runtime of 500, the remaining time is 100.
		// That is at most 180, so the task is spared. With a runtime of 700 the remaining time is
		// -100, so it is not spared.
		long estimated_remaining_time = estimated_completion_time - current_runtime;

		// second chance only if the task is expected to complete within the grace period
		return estimated_remaining_time >= 0 && estimated_remaining_time <= getGracePeriod();
	}

	/**
	 * Uses the consumer peer's bartering profile
	 * to estimate the completion time of the given task.
	 * @param t the task to estimate completion time
	 * @return the estimated completion time
	 * @throws GridException if Task is illegal
	 */
	private long estimateTaskCompletionTime(Task t) throws GridException {
		if (t == null) throw new GridException("estimateTaskCompletionTime(): illegal Task");

		// The estimate comes from the consumer's bartering profile, not from the task itself.
		PeerBarteringProfile peer_bp = managed_peer.register().getProfile(t.consumerID()).getBarteringProfile();

		// if no task completions, estimate completion time is zero
		long completed_supplying_tasks = peer_bp.getTotalCompletedSupplyingTasks();
		long estimated_completion_time = 0L;
		// With no completed supplying tasks the estimate stays 0. Any task that has already run
		// gets a negative remaining time and is refused a second chance.
		if (completed_supplying_tasks > 0) {
			// go go estimate it then
			estimated_completion_time = Math.round(peer_bp.estimateSupplyingTaskRuntime());

			// negative estimates are clamped to zero
			if (estimated_completion_time < 0) estimated_completion_time = 0L;
		}
		return estimated_completion_time;
	}
}
