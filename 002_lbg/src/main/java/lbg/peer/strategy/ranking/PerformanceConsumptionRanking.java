package lbg.peer.strategy.ranking;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.register.PeerProfile;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;

/**
 * Ranks pending grantors by ascending mean consumption task runtime. Grantors above the runtime
 * threshold, and blacklisted grantors when do_blacklist is set, are left out of the ranking and
 * counted as unranked.
 */
public class PerformanceConsumptionRanking extends CommonRanking {

	//
	// Definitions
	//

	/**
	 * A Peer is ranked only if its mean consumption task runtime is not greater
	 * than PERF_FACTOR times the estimated mean task runtime of the Local Peer.
	 */
	public static final double PERF_FACTOR = 2.0;

	//
	// Data members
	//

	private final int[] peers_ranking;	// mapping : ranking -> peer index
	private final int ranked_peers;
	private final int unranked_peers;
	private final int blacklisted_peers;


	//
	// Constructor
	//

	/**
	 * Rank Remote Peers in terms of ascending mean consumption task runtime.
	 * 
	 * @param c_g The target Consumption grants container
	 * @param estimated_mean_self_runtime The estimated mean task runtime of Local Peer
	 * 
	 * @param jcot The Job Consumption outcome tracker used for blacklisting
	 * @param do_blacklist Whether blacklisted Peers are excluded from the Ranking
	 * 
	 * @throws GridException
	 */
	public PerformanceConsumptionRanking(ConsumptionGrantsContainer c_g, double estimated_mean_self_runtime, JobConsumptionOutcomeTracker jcot, boolean do_blacklist)
	throws GridException {
		if (c_g == null) {
			throw new GridException("PerformanceConsumptionRanking(): illegal Consumption Grants Container");
		}
		if (estimated_mean_self_runtime < 0.0) {
			throw new GridException("PerformanceConsumptionRanking(): illegal estimated mean self runtime");
		}
		if (jcot == null) {
			throw new GridException("PerformanceConsumptionRanking(): illegal Job Consumption outcome tracker");
		}
		
		Collection<Integer> pending_grantors_index = c_g.pendingGrantorsIndex();
		Map<Double,Set<Integer>> pending_grantors_performance = new TreeMap<Double,Set<Integer>>();

		// With an estimated self runtime of 10.0, the threshold is 20.0. A grantor at exactly 20.0
		// is still ranked and one at 20.1 is skipped. A self runtime of 0.0 admits only grantors
		// whose mean runtime is at most 0.0.
		double threshold = PERF_FACTOR * estimated_mean_self_runtime;

		int tmp_ranked_peers = 0;
		int tmp_blacklisted_peers = 0;
		for (Integer grantor_idx : pending_grantors_index) {
			PeerProfile grantor_profile = c_g.grantorProfile(grantor_idx);
			double mean_consumption_task_runtime = grantor_profile.getBarteringProfile().getMeanConsumptionTaskRuntime();
			
			if (mean_consumption_task_runtime > threshold) {
				continue;
			}
			
			//
			// blacklist peers
			//
			if (do_blacklist) {
				// The blacklist is consulted only for grantors that passed the threshold, so
				// blacklisted_peers never counts a grantor that was already too slow.
				boolean should_blacklist_job_level = jcot.shouldBlackListPeer(grantor_profile.id());
				if (should_blacklist_job_level) {
					tmp_blacklisted_peers++;
					continue;
				}
			}

			//
			// OK, this peer can be ranked
			//
			Set<Integer> grantors_with_given_performance = pending_grantors_performance.get(mean_consumption_task_runtime);
			// Grantors with identical runtimes share one TreeSet, so ties are ordered by ascending
			// grantor index.
			if (grantors_with_given_performance == null) {
				grantors_with_given_performance = new TreeSet<Integer>();
				pending_grantors_performance.put(mean_consumption_task_runtime, grantors_with_given_performance);
			}
			grantors_with_given_performance.add(grantor_idx);
			tmp_ranked_peers++;
		}

		// set instance fields
		ranked_peers = tmp_ranked_peers;
		// Unranked covers both over-threshold and blacklisted grantors. For example, 5 pending, 1
		// too slow and 1 blacklisted give ranked 3, unranked 2 and blacklisted 1.
		unranked_peers = pending_grantors_index.size() - ranked_peers;
		blacklisted_peers = tmp_blacklisted_peers;

		// With nothing ranked the ranking is null rather than an empty array, as the Ranking
		// contract requires.
		if (tmp_ranked_peers == 0) {
			peers_ranking = null;
			return;
		}

		// build the array
		peers_ranking = new int[ranked_peers];

		int i = 0;
		// TreeMap values come out in ascending runtime order, which is the rank order.
		for (Set<Integer> grantors_with_given_performance : pending_grantors_performance.values()) {
			for (Integer grantor_idx : grantors_with_given_performance) {
				peers_ranking[i++] = grantor_idx;
			}
		}

		// A grantor index repeated with the same runtime collapses in its TreeSet, leaving i short
		// of ranked_peers.
		if (i != ranked_peers) { // corrupted data
			throw new GridException("PerformanceConsumptionRanking(): corrupted data");
		}
	}


	//
	// Superclass interface
	//

	/*
	 * (non-Javadoc)
	 * @see lbg.peer.strategy.ranking.Ranking#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[PerformanceConsumptionRanking]"));
		
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see lbg.peer.strategy.ranking.Ranking#peersRanking()
	 */
	@Override
	public int[] peersRanking() {
		// Returns the field itself, or null when no grantor was ranked.
		return peers_ranking;
	}

	/*
	 * (non-Javadoc)
	 * @see lbg.peer.strategy.ranking.Ranking#getRankedPeerCount()
	 */
	@Override
	public int getRankedPeerCount() {
		return ranked_peers;
	}

	/*
	 * (non-Javadoc)
	 * @see lbg.peer.strategy.ranking.Ranking#getUnrankedPeerCount()
	 */
	@Override
	public int getUnrankedPeerCount() {
		return unranked_peers;
	}

	/*
	 * (non-Javadoc)
	 * @see lbg.peer.strategy.ranking.Ranking#getBlacklistedPeerCount()
	 */
	public int getBlacklistedPeerCount() {
		return blacklisted_peers;
	}

} // PerformanceConsumptionRanking
