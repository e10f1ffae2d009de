package lbg.peer.strategy.scheduling.preemption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;

/**
 * AdaptivePreemption policy with grace period 10 minutes.
 */
public class AdaptivePreemptionGrace10 extends AdaptivePreemption {

	/**
	 * AdaptivePreemption's constructor rejects a null peer or scheduler with a GridException.
	 */
	public AdaptivePreemptionGrace10(Peer managed_peer, Scheduler scheduler) throws GridException {
		super(managed_peer, scheduler);
	}

	/**
	 * Specialized method for dynamic grace period.
	 * @return the (dynamic) grace period
	 */
	public long getGracePeriod() {
		// The grace period is in seconds: 600 seconds is 10 minutes.
		return 600; // 10 minutes
	}
}
