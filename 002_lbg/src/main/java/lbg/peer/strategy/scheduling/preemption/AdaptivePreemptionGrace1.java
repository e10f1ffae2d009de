package lbg.peer.strategy.scheduling.preemption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;

/**
 * AdaptivePreemption policy with grace period 1 minute.
 */
public class AdaptivePreemptionGrace1 extends AdaptivePreemption {

	/**
	 * AdaptivePreemption's constructor rejects a null peer or scheduler with a GridException.
	 */
	public AdaptivePreemptionGrace1(Peer managed_peer, Scheduler scheduler) throws GridException {
		super(managed_peer, scheduler);
	}

	/**
	 * Specialized method for dynamic grace period.
	 * @return the (dynamic) grace period
	 */
	public long getGracePeriod() {
		// The grace period is in seconds: 60 seconds is 1 minute.
		return 60; // 1 minute
	}
}
