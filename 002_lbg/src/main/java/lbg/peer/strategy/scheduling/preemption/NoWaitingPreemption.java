package lbg.peer.strategy.scheduling.preemption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.scheduling.SupplyingWaitingPreemptionPolicy;

/**
 * No-waiting preemption policy.
 * <p>
 * The tasks in the supplying task waiting queue are never preempted.
 * </p>
 */
public class NoWaitingPreemption implements SupplyingWaitingPreemptionPolicy {

	/**
	 * NoWaitingPreemption policy.
	 * @param managed_peer the Peer managed by this Scheduler
	 * @throws GridException if Peer is illegal
	 */
	public NoWaitingPreemption(Peer managed_peer) throws GridException {
		// A null peer is rejected even though it is never stored or used afterwards.
		if (managed_peer == null) throw new GridException("NoWaitingPreemption(): illegal Peer");
	}

	// waiting-task preemption logic
	public synchronized void preemptWaitingSupplyingTasks() throws GridException {
		// here nothing happens!
	}
}
