/*
 * Sets up peer00 of the example scenario with profiles for three neighbours, then feeds
 * completions and cancellations through its neighbourhood bartering profile. It builds a grants
 * container from the three, and checks each ranking's index order and blacklist count. Trackers
 * built by jcot add blacklisting from cancelled Tasks on top of each ranking's own rule. The
 * Rankings demo is also run and its merged output matched.
 */
package lbg.peer.strategy.ranking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import lbg.LightweightBarteringGrid;
import lbg.peer.ExampleGrid;
import lbg.peer.Peer;
import lbg.peer.register.NeighborhoodBarteringProfile;
import lbg.peer.register.PeerProfile;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;

/**
 * The demo merge, and the order and blacklisting of each ranking the policies build over a grants
 * container of three grantors: peer01 (index 0), peer02 (1) and peer03 (2), as seen by peer00.
 */
public class RankingsTest {

	private Peer peer00;
	private NeighborhoodBarteringProfile nbp;
	/**
	 * Incremented for every accounted Task so ids never repeat; reset to 0 before each test.
	 */
	private int task_id;

	@Before
	public void threeNeighbours() throws Exception {
		peer00 = ExampleGrid.peers(ExampleGrid.scenario())[0];
		for (String id : new String[] { "peer01", "peer02", "peer03" }) {
			peer00.register().checkProfile(id);
		}
		nbp = peer00.register().getNeighborhoodBarteringProfile();
		task_id = 0;
	}

	@Test
	public void demoMergesTheThreeSampleRankings() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Rankings.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String s = buf.toString();
		assertTrue(s, s.contains("[MergedRanking] ranked=7, unranked=0, blacklisted=0, ranking={ 5 6 7 8 4 1 2 }"));
		// The trailing newline in endsWith requires this to be the demo's final line.
		assertTrue(s, s.endsWith("[MergedRanking] ranked=8, unranked=0, blacklisted=0, ranking={ 6 5 7 8 4 9 1 2 }\n"));
	}

	@Test
	public void favorsConsumptionRankingPutsTheHighestBalanceFirst() throws Exception {
		consume("peer02", 40);
		consume("peer03", 10);
		// Balances are peer02 40, peer03 10 and peer01 0; in the next line peer02 is blacklisted
		// by the tracker, leaving {2, 0}.
		assertRanking(new FavorsConsumptionRanking(grants(), jcot(), false), 0, 1, 2, 0);
		assertRanking(new FavorsConsumptionRanking(grants(), jcot("peer02"), true), 1, 2, 0);
	}

	@Test
	public void favorsSupplyingRankingRanksEveryRequestorByBalance() throws Exception {
		consume("peer02", 40);
		consume("peer03", 10);
		// This ranking takes the profiles directly, with no tracker, so nothing is blacklisted.
		PeerProfile[] requestors = grants().grantors();
		FavorsSupplyingRanking r = new FavorsSupplyingRanking(requestors);
		assertArrayEquals(new int[] { 1, 2, 0 }, r.peersRanking());
		assertArrayEquals(new PeerProfile[] { requestors[1], requestors[2], requestors[0] }, r.getRankedPeers());
		assertEquals(0, r.getBlacklistedPeerCount());
		// With no requestors the ranking is null and the blacklisted ratio is 0 rather than 0/0.
		FavorsSupplyingRanking none = new FavorsSupplyingRanking(new PeerProfile[0]);
		assertNull(none.peersRanking());
		assertEquals(0, none.getRankedPeers().length);
		assertEquals(0F, none.getBlacklistedPeerRatio(), 0F);
	}

	@Test
	public void adaptiveTCoRBlacklistsAnUnreliableGrantorWithItsOwnCancellationRatio() throws Exception {
		consume("peer01", 5);
		consume("peer01", 5);
		consume("peer02", 5);
		cancel("peer02", 100);
		cancel("peer03", 100);
		// TCoR 1.0, 0.5, 0.0
		assertRanking(new AdaptiveTCoRConsumptionRanking(grants(), jcot(), false), 0, 0, 1, 2);
		// peer03 is under the threshold with probability 1 - 0 = 1; peer02 is above it
		assertRanking(new AdaptiveTCoRConsumptionRanking(grants(), jcot(), true), 1, 0, 1);
		// peer01 is blacklisted by the tracker and peer03 by the threshold, leaving only peer02
		// (index 1).
		assertRanking(new AdaptiveTCoRConsumptionRanking(grants(), jcot("peer01"), true), 2, 1);
	}

	@Test
	public void adaptiveMC4BlacklistsGrantorsAboveTheMeanMC4() throws Exception {
		// bursts of cancellations close once the next one comes over 30 s later
		cancel("peer01", 100);
		// Cancelled at 100 and 110 then 200 for peer01, at 100 and 200 for peer02.
		cancel("peer01", 110);
		cancel("peer01", 200);
		cancel("peer02", 100);
		cancel("peer02", 200);
		// MC4: peer01 3, peer02 2, peer03 0
		assertRanking(new AdaptiveMC4ConsumptionRanking(grants(), jcot(), true, 0F), 0, 2, 1, 0);
		// With 1F, peer01 (3) and peer02 (2) lie above the mean of 5/3 and are blacklisted; with
		// 0F, none is, and lower MC4 ranks first.
		assertRanking(new AdaptiveMC4ConsumptionRanking(grants(), jcot(), true, 1F), 2, 2);
		// peer03 is blacklisted by the tracker, leaving peer02 before peer01.
		assertRanking(new AdaptiveMC4ConsumptionRanking(grants(), jcot("peer03"), true, 0F), 1, 1, 0);
	}

	@Test
	public void conservativeTimeStridePrefersTheMostTimeLeftBeforeTheNextCancellation() throws Exception {
		// peer01: MTBC 100, last at 200; peer02: MTBC 20, last at 120; peer03: never cancelled
		cancel("peer01", 100);
		cancel("peer01", 200);
		cancel("peer02", 100);
		cancel("peer02", 120);
		LightweightBarteringGrid.setTime(210);
		// At 210, peer01 expects its next cancellation at 300 (90 s left), while peer02's expected
		// 140 is already past; peer03 has none and leads.
		assertRanking(new ConservativeTimeStrideConsumptionRanking(grants(), jcot(), false), 0, 2, 0, 1);
		assertRanking(new ConservativeTimeStrideConsumptionRanking(grants(), jcot("peer03"), true), 1, 0, 1);
	}

	/**
	 * The first int is the blacklisted count and the rest is the expected order; every ranking
	 * here spans 3 peers, so the ratio is count / 3.
	 */
	private static void assertRanking(Ranking r, int blacklisted, int... expected) {
		assertArrayEquals(r.toString(), expected, r.peersRanking());
		assertEquals(blacklisted, r.getBlacklistedPeerCount());
		assertEquals(3, r.getPeerCount());
		assertEquals(blacklisted / 3F, r.getBlacklistedPeerRatio(), 1e-6F);
	}

	/** A completed Consumption Task run by the supplier: its favor is the runtime. */
	private void consume(String supplier, long runtime) throws Exception {
		// Start 1, end 1 + runtime and power 1, so the favor equals the runtime.
		nbp.accountConsumptionCompletion(ExampleGrid.completedTask("peer00", task_id++, 60, supplier, 1, 1 + runtime, 1), 1);
	}

	private void cancel(String supplier, long at) throws Exception {
		// The clock is moved first, so the profile records this call's time as the cancellation
		// time.
		LightweightBarteringGrid.setTime(at);
		nbp.accountConsumptionCancellation(supplier, ExampleGrid.task("peer00", task_id++, 60), at - 1);
	}

	private ConsumptionGrantsContainer grants() throws Exception {
		for (String id : new String[] { "peer01", "peer02", "peer03" }) {
			// Grants are added in the order peer01, peer02, peer03, which fixes grantor indexes 0,
			// 1, 2.
			peer00.register().getNeighborhoodNegotiationProfile().addReceivedConsumptionGrant(id, 1);
		}
		return peer00.register().getNeighborhoodNegotiationProfile().getReceivedConsumptionGrants();
	}

	/** A Job's tracker on which the given suppliers cancelled enough Tasks to be blacklisted. */
	private static JobConsumptionOutcomeTracker jcot(String... blacklisted) throws Exception {
		JobConsumptionOutcomeTracker jcot = new JobConsumptionOutcomeTracker("peer00", 0, 10);
		for (String id : blacklisted) {
			// Runs the factor plus one times, one cancellation over the limit, enough to
			// blacklist.
			for (int i = 0; i <= JobConsumptionOutcomeTracker.MAX_SUPPLIER_FAILURES_FACTOR; i++) {
				jcot.trackCancelledTask(id, 1);
			}
		}
		return jcot;
	}
}
