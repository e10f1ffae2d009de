/*
 * Ranks the pending grantors of a consumption grants container by the MC4 value in each grantor's
 * bartering profile, lowest first. The constructor does all the work: each pending grantor is
 * either skipped as blacklisted or added as an MC4Key to a TreeSet ordered by MC4Comparator. The
 * set's iteration order then fills an index array. Unlike the grant-count ranking, no grantor is
 * dropped for lacking grants.
 */
package lbg.peer.strategy.ranking;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.register.PeerProfile;
import lbg.peer.register.bartering.PeerBarteringProfile;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;

/**
 * A ranking of Peers based on the MC4 metric for the consumption resources
 *
 */
public class MC4Ranking extends CommonRanking {
	
	private final int peers_ranking[];
	private final int ranked_peers;
	private final int unranked_peers;
	private final int blacklisted_peers;
	
	public MC4Ranking( final ConsumptionGrantsContainer c_g, final JobConsumptionOutcomeTracker jcot, final boolean do_blacklist ) throws GridException {
		super();
		
		if( c_g == (ConsumptionGrantsContainer)null )
			throw new GridException("MC4Ranking(): illegal Consumption Grants Container");
		
		if( jcot == (JobConsumptionOutcomeTracker)null )
			throw new GridException("MC4Ranking(): illegal Job Consumption outcome tracker");
		
		final Collection<Integer> pending_grantors_index = c_g.pendingGrantorsIndex();
		final Set<MC4Key> pending_grantors_mc4_set = new TreeSet<MC4Key>(MC4Ranking.default_cmp);
		
		int tmp_ranked_peers = 0;
		int tmp_blacklisted_peers = 0;
		for(Integer grantor_idx : pending_grantors_index) {
			
			// profile of the grantor which issued the consumption grant
			final PeerProfile grantor_profile = c_g.grantorProfile(grantor_idx);
			
			// bartering profile of the grantor
			final PeerBarteringProfile peer_bp = grantor_profile.getBarteringProfile();
			
			// MC4 metric
			final double mc4 = peer_bp.getConsumptionMC4();
			
			// The profile and MC4 value have already been read at this point, so this happens for
			// every pending grantor, including those then skipped here.
			if( do_blacklist ) {
				// check job consumption outcomes
				final boolean should_blacklist_job_level = jcot.shouldBlackListPeer(grantor_profile.id());
				
				if( should_blacklist_job_level ) {
					
					// blacklisted peers are left out of the ranking
					tmp_blacklisted_peers++;
					continue;
				}
			}
			
			final MC4Key mc4_key = new MC4Key(mc4,grantor_idx);
			// Two keys compare equal only when both MC4 and index match; such a repeat makes add
			// fail and construction throws.
			if( !pending_grantors_mc4_set.add(mc4_key) )
				throw new GridException("MC4Ranking(): corrupted data");
			
			tmp_ranked_peers++;
		}
		
		this.ranked_peers = tmp_ranked_peers;
		// Each pending grantor is either ranked or blacklisted, so when construction completes
		// this equals blacklisted_peers.
		this.unranked_peers = pending_grantors_index.size() - this.ranked_peers;
		this.blacklisted_peers = tmp_blacklisted_peers;
		
		// Reached when no grantor is pending or every one was blacklisted; the ranking is then
		// null, not an empty array.
		if( tmp_ranked_peers == 0 ) {
			peers_ranking = (int[])null;
			return;
		}
		
		this.peers_ranking = new int[this.ranked_peers];
		
		int i=0;
		// Iteration follows ascending MC4, so the grantor with the lowest value lands at position
		// 0.
		for(MC4Key mc4_key : pending_grantors_mc4_set) {
			peers_ranking[i++] = mc4_key.grantor_idx;
		}
	}
	
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[MC4Ranking]"));
		
		return sb.toString();
	}
	
	/**
	 * Hands out the stored array, or null when nothing was ranked.
	 */
	public int[] peersRanking() {
		return this.peers_ranking;
	}
	
	public int getRankedPeerCount() {
		return this.ranked_peers;
	}
	
	public int getUnrankedPeerCount() {
		return this.unranked_peers;
	}
	
	public int getBlacklistedPeerCount() {
		return this.blacklisted_peers;
	}
	
	private static class MC4Key {
		public final double mc4;
		public final int grantor_idx;
		
		public MC4Key(double mc4, int grantor_idx) {
			super();
			this.mc4 = mc4;
			this.grantor_idx = grantor_idx;
		}
	}
	
	private static final MC4Comparator default_cmp = new MC4Comparator();
	
	private static class MC4Comparator implements Comparator<MC4Key>, Serializable {
		
		static final long serialVersionUID = 8630173185887145247L;

		public MC4Comparator() {
			super();
		}
		
		/**
		 * Lower MC4 first, then lower index. For example, keys (0.4, 5), (0.2, 9) and (0.4, 2)
		 * sort as 9, 2, 5.
		 */
		public int compare(MC4Key k1, MC4Key k2) {
			
			// peers with the LOWEST MC4 values are preferred
			if( k1.mc4 < k2.mc4 ) return -1; else if( k1.mc4 > k2.mc4 ) return 1;

			// peers with the LOWEST index are preferred (in case of parity of the above criteria)
			if( k1.grantor_idx < k2.grantor_idx ) return -1; else if( k1.grantor_idx > k2.grantor_idx ) return 1;

			return 0;
		}
	}
}
