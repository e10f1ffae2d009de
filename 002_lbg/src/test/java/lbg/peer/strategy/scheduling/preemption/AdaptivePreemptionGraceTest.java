/*
 * Builds the base AdaptivePreemption and four grace variants on peer00 and its scheduler, then
 * checks that each getGracePeriod returns its own value.
 */
package lbg.peer.strategy.scheduling.preemption;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import lbg.peer.ExampleGrid;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;

/**
 * Each grace variant gives AdaptivePreemption its own grace period, which the policy reads
 * through its own getGracePeriod().
 */
public class AdaptivePreemptionGraceTest {

	@Test
	public void eachVariantHasItsOwnGracePeriod() throws Exception {
		Peer peer = ExampleGrid.peers(ExampleGrid.scenario())[0];
		Scheduler scheduler = (Scheduler) peer.scheduler();
		AdaptivePreemption[] policies = {
			new AdaptivePreemption(peer, scheduler),
			new AdaptivePreemptionGrace1(peer, scheduler),
			new AdaptivePreemptionGrace2(peer, scheduler),
			new AdaptivePreemptionGrace5(peer, scheduler),
			new AdaptivePreemptionGrace10(peer, scheduler)
		};
		// Given in the same order as the policies: the base gives 180, and each variant gives its
		// class-name number times 60 (1 → 60, 10 → 600).
		long[] seconds = { 180, 60, 120, 300, 600 };
		for (int i = 0; i < policies.length; i++) {
			assertEquals(policies[i].getClass().getSimpleName(), seconds[i], policies[i].getGracePeriod());
		}
	}
}
