package lbg.peer.strategy.scheduling.preemption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.scheduling.SupplyingWaitingPreemptionPolicy;

/**
 * Full waiting preemption policy.
 * <p>
 * The supplying task waiting queue is emptied whenever waiting tasks are preempted.
 * </p>
 */
public class FullWaitingPreemption implements SupplyingWaitingPreemptionPolicy {

	private final Peer managed_peer;

	/**
	 * Full waiting preemption policy.
	 * @param managed_peer the Peer managed by this Scheduler
	 * @throws GridException if Peer is illegal
	 */
	public FullWaitingPreemption(Peer managed_peer) throws GridException {
		// A null peer is rejected here. The field is never null afterwards.
		if (managed_peer == null) throw new GridException("FullWaitingPreemption(): illegal Peer");
		this.managed_peer = managed_peer;
	}

	/**
	 * Empties the supplying task waiting queue.
	 */
	@Override
	public synchronized void preemptWaitingSupplyingTasks() throws GridException {
		// The whole waiting queue is emptied on every call, whatever its length and the filtering
		// threshold.
		managed_peer.qms().dequeueAllWaitingSupplyingTasks(true);
	}
}
