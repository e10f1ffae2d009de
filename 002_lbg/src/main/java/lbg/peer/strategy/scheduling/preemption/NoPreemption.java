package lbg.peer.strategy.scheduling.preemption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.strategy.scheduling.SupplyingRunningPreemptionPolicy;
import lbg.peer.strategy.scheduling.SupplyingWaitingPreemptionPolicy;
import lbg.task.Task;

/**
 * No-preemption policy.
 * <p>
 * The supplying resource allocated to a background task is never preempted, hence
 * higher priority tasks can wait for long.
 * </p>
 */
public class NoPreemption implements SupplyingRunningPreemptionPolicy, SupplyingWaitingPreemptionPolicy {

	/**
	 * NoPreemption policy.
	 * @param managed_peer the Peer managed by this Scheduler
	 * @param scheduler the Scheduler module
	 * @throws GridException if one or more arguments are found illegal
	 */
	public NoPreemption(Peer managed_peer, Scheduler scheduler) throws GridException {
		// The arguments are checked but not stored. This constructor matches the shape of the
		// running-task policies.
		if (managed_peer == null) throw new GridException("NoPreemption(): illegal Peer");
		if (scheduler == null) throw new GridException("NoPreemption(): illegal Scheduler");
	}

	/**
	 * NoPreemption policy.
	 * @param managed_peer the Peer managed by this Scheduler
	 * @throws GridException if one or more arguments are found illegal
	 */
	public NoPreemption(Peer managed_peer) throws GridException {
		// This constructor matches the shape of the waiting-task policies. It checks the peer and
		// stores nothing.
		if (managed_peer == null) throw new GridException("NoPreemption(): illegal Peer");
	}

	/**
	 * This is a no-op for any argument, including a null prioritary_task. No preemption decision
	 * is ever accounted.
	 */
	public synchronized void preemptLocalResources(Task prioritary_task) throws GridException {
		// here nothing happens
	}

	// waiting-task preemption logic
	public synchronized void preemptWaitingSupplyingTasks() throws GridException {
		// here nothing happens!
	}
}
