package lbg.peer.strategy.scheduling.preemption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.scheduling.SupplyingWaitingPreemptionPolicy;

/**
 * FIFO policy.
 * <p>
 * The supplying task waiting queue preemption is performed on a FIFO basis:
 * the most recent waiting tasks are dequeued first.
 * If the task queue length does not exceed the strategy configuration's
 * <code>PEER_Q_FILTERING_THRESHOLD</code> no preemption is performed.
 * </p>
 */
public class FIFOWaitingPreemption implements SupplyingWaitingPreemptionPolicy {

	private final Peer managed_peer;

	/**
	 * Classic FIFO preemption policy.
	 * @param managed_peer the Peer managed by this Scheduler
	 * @throws GridException if Peer is illegal
	 */
	public FIFOWaitingPreemption(Peer managed_peer) throws GridException {
		if (managed_peer == null) throw new GridException("FIFOWaitingPreemption(): illegal Peer");
		this.managed_peer = managed_peer;
	}

	/**
	 * FIFO preemption policy for supplying task waiting queue.
	 * <p>
	 * Waiting tasks are preempted from the queue if the policy threshold is below the queue length.
	 * </p>
	 */
	@Override
	public synchronized void preemptWaitingSupplyingTasks() throws GridException {
		// The count is the excess over the threshold. For example, 12 waiting tasks with a
		// threshold of 10 gives 2.
		int preempt_count = managed_peer.qms().countWaitingSupplyingTasks() - managed_peer.strategyConfig().PEER_Q_FILTERING_THRESHOLD();
		// Only the excess is removed, most recent first. A count of zero or less leaves the queue
		// untouched.
		if (preempt_count > 0) managed_peer.qms().dequeueMostRecentWaitingSupplyingTasks(true, preempt_count);
	}
}
