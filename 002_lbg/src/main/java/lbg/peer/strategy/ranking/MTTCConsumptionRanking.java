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

public class MTTCConsumptionRanking extends CommonRanking {

	/**
	 * Holds grantor indexes, lowest consumption MTTC first. Null rather than empty when no grantor
	 * was ranked.
	 */
	private final int peers_ranking[];
	private final int ranked_peers;
	private final int unranked_peers;
	private final int blacklisted_peers;

	/**
	 * Every pending grantor is ranked unless blacklisted. Null arguments throw GridException. jcot
	 * is required even when do_blacklist is false.
	 */
	public MTTCConsumptionRanking( final ConsumptionGrantsContainer c_g, final JobConsumptionOutcomeTracker jcot, final boolean do_blacklist) throws GridException {
		super();
		
		if( c_g == (ConsumptionGrantsContainer)null )
			throw new GridException("MTTCConsumptionRanking(): illegal Consumption Grants Container");
		
		if( jcot == (JobConsumptionOutcomeTracker)null )
			throw new GridException("MTTCConsumptionRanking(): illegal Job Consumption outcome tracker");
		
		final Collection<Integer> pending_grantors_index = c_g.pendingGrantorsIndex();
		
		// The increasing comparator puts the lowest MTTC first. default_dec_cmp would reverse the
		// MTTC order but keep the lower index first on ties.
		final Set<MTTCKey> pending_grantors_mttc_set = new TreeSet<MTTCKey>(MTTCConsumptionRanking.default_inc_cmp);
		
		int tmp_ranked_peers = 0;
		int tmp_blacklisted_peers = 0;

		for(Integer grantor_idx : pending_grantors_index) {
			
			// profile of the grantor which issued the consumption grant
			final PeerProfile grantor_profile = c_g.grantorProfile(grantor_idx);
			
			// bartering profile of the grantor
			final PeerBarteringProfile peer_bp = grantor_profile.getBarteringProfile();
			
			// MTTC value of the grantor
			final double mttc = peer_bp.getConsumptionMTTC();
			
			// MTTC is read before this check, so the bartering profile is fetched even for peers
			// that end up blacklisted.
			if( do_blacklist ) {
				final boolean should_blacklist_job_level = jcot.shouldBlackListPeer(grantor_profile.id());
				
				if( should_blacklist_job_level ) {
					tmp_blacklisted_peers++;
					continue;
				}
			}
			
			final MTTCKey mttc_key = new MTTCKey(mttc,grantor_idx);
			// Keys compare equal only for the same MTTC and index, so a failed add means a
			// repeated grantor index.
			if( !pending_grantors_mttc_set.add(mttc_key) )
				throw new GridException("MTTCConsumptionRanking(): corrupted data");
			
			tmp_ranked_peers++;
		}
		
		this.ranked_peers = tmp_ranked_peers;
		// Every grantor not ranked was blacklisted, so this equals blacklisted_peers.
		this.unranked_peers = pending_grantors_index.size() - this.ranked_peers;
		this.blacklisted_peers = tmp_blacklisted_peers;
		
		if( tmp_ranked_peers == 0 ) {
			peers_ranking = (int[])null;
			return;
		}
		
		this.peers_ranking = new int[this.ranked_peers];
		
			int i=0;
			// E.g. idx 3 with MTTC 12.5, idx 6 with 8.0, idx 1 with 12.5 gives [6, 1, 3].
			for(MTTCKey mttc_key : pending_grantors_mttc_set) {
				peers_ranking[i++] = mttc_key.grantor_idx;
			}
	}
	
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[MTTCConsumptionRanking]"));
		
		return sb.toString();
	}

	/**
	 * Returns the internal array itself, or null when nothing was ranked.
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
	
	private static class MTTCKey {
		public final double MTTC;
		public final int grantor_idx;
		
		public MTTCKey(double MTTC, int grantor_idx) {
			super();
			this.MTTC = MTTC;
			this.grantor_idx = grantor_idx;
		}
	}
	
	private static final MTTCIncreasingComparator default_inc_cmp = new MTTCIncreasingComparator();
	/**
	 * Highest MTTC first. Ties still go to the lower index.
	 */
	private static final MTTCDecreasingComparator default_dec_cmp = new MTTCDecreasingComparator();
	
	/*
	 * Less than 0 if the left-hand side is less than the right-hand side. (e.g., -1)
	 * 0  if the two sides are equal.
	 * Greater than 0 if the left-hand side is greater than the right-hand side. (e.g.,  1)
	 */
	private static class MTTCIncreasingComparator implements Comparator<MTTCKey>, Serializable {
		
		static final long serialVersionUID = -1797099406692034152L;

		public MTTCIncreasingComparator() {
			super();
		}
		
		public int compare(MTTCKey k1, MTTCKey k2) {
			
			// peers with the LOWER MTTC values are preferred
			if( k1.MTTC < k2.MTTC ) return -1; else if( k1.MTTC > k2.MTTC ) return 1; 
			
			// peers with the LOWER index are preferred if the above values are the same
			if( k1.grantor_idx < k2.grantor_idx ) return -1; else if( k1.grantor_idx > k2.grantor_idx ) return 1;

			return 0;
		}
	}
	
	private static class MTTCDecreasingComparator implements Comparator<MTTCKey>, Serializable {
		
		static final long serialVersionUID = 1312875176103447021L;

		public MTTCDecreasingComparator() {
			super();
		}
		
		public int compare(MTTCKey k1, MTTCKey k2) {
			
			// peers with the HIGHER MTTC values are preferred
			if( k1.MTTC < k2.MTTC ) return 1; else if( k1.MTTC > k2.MTTC ) return -1; 
			
			// peers with the LOWER index are preferred if the above values are the same
			if( k1.grantor_idx < k2.grantor_idx ) return -1; else if( k1.grantor_idx > k2.grantor_idx ) return 1;

			return 0;
		}
	}
}
