/*
 * Ranks the pending grantors of a consumption grants container by the MTBC value in each grantor's
 * bartering profile, highest first. Construction walks the pending indexes, reads each MTBC value
 * and, when do_blacklist is set, drops grantors the job outcome tracker flags. The rest go into a
 * TreeSet ordered by MTBCComparator, whose order fills the index array that peersRanking returns.
 * The counts are fixed at the same time.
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

public class MTBCConsumptionRanking extends CommonRanking {

	private final int peers_ranking[];
	private final int ranked_peers;
	private final int unranked_peers;
	private final int blacklisted_peers;
	
	public MTBCConsumptionRanking( final ConsumptionGrantsContainer c_g, final JobConsumptionOutcomeTracker jcot, final boolean do_blacklist ) throws GridException {
		super();
		
		if( c_g == (ConsumptionGrantsContainer)null )
			throw new GridException("MTBCConsumptionRanking(): illegal Consumption Grants Container");
		
		if( jcot == (JobConsumptionOutcomeTracker)null )
			throw new GridException("MTBCConsumptionRanking(): illegal Job Consumption outcome tracker");
		
		final Collection<Integer> pending_grantors_index = c_g.pendingGrantorsIndex();
		final Set<MTBCKey> pending_grantors_mtbc_set = new TreeSet<MTBCKey>(MTBCConsumptionRanking.default_cmp);
		
		int tmp_ranked_peers = 0;
		int tmp_blacklisted_peers = 0;
		for(Integer grantor_idx : pending_grantors_index) {
			
			// profile of the grantor which issued the consumption grant
			final PeerProfile grantor_profile = c_g.grantorProfile(grantor_idx);
			
			// bartering profile of the grantor
			final PeerBarteringProfile peer_bp = grantor_profile.getBarteringProfile();
			
			// MTBC value
			final double mtbc = peer_bp.getConsumptionMTBC();
			
			// With do_blacklist false the tracker is never consulted here, so every pending
			// grantor is ranked and blacklisted_peers stays 0.
			if( do_blacklist ) {
				// check job consumption outcomes
				final boolean should_blacklist_job_level = jcot.shouldBlackListPeer(grantor_profile.id());
				
				if( should_blacklist_job_level ) {
					
					// blacklisted peers are left out of the ranking
					tmp_blacklisted_peers++;
					continue;
				}
			}
			
			final MTBCKey mtbc_key = new MTBCKey(mtbc,grantor_idx);
			// A false result means a key with the same MTBC and index is already present;
			// construction then throws instead of ranking the grantor twice.
			if( !pending_grantors_mtbc_set.add(mtbc_key) )
				throw new GridException("MTBCConsumptionRanking(): corrupted data");
			
			tmp_ranked_peers++;
		}
		
		this.ranked_peers = tmp_ranked_peers;
		// Since only blacklisting removes grantors here, this ends up equal to the blacklisted
		// count.
		this.unranked_peers = pending_grantors_index.size() - this.ranked_peers;
		this.blacklisted_peers = tmp_blacklisted_peers;
		
		// No ranked grantor leaves peers_ranking null; callers of peersRanking must handle that.
		if( tmp_ranked_peers == 0 ) {
			peers_ranking = (int[])null;
			return;
		}
		
		this.peers_ranking = new int[this.ranked_peers];
		
		int i=0;
		// Iteration yields keys in descending MTBC, so index 0 holds the grantor with the highest
		// value.
		for(MTBCKey mtbc_key : pending_grantors_mtbc_set) {
			peers_ranking[i++] = mtbc_key.grantor_idx;
		}
	}
	
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[MTBCConsumptionRanking]"));
		
		return sb.toString();
	}
	
	/**
	 * The stored array is returned directly, so changes made by the caller affect this object.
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

	private static class MTBCKey {
		public final double mtbc;
		public final int grantor_idx;
		
		public MTBCKey(double mtbc, int grantor_idx) {
			super();
			this.mtbc = mtbc;
			this.grantor_idx = grantor_idx;
		}
	}
	
	private static final MTBCComparator default_cmp = new MTBCComparator();
	
	private static class MTBCComparator implements Comparator<MTBCKey>, Serializable {
		
		static final long serialVersionUID = 8517115538083229584L;

		public MTBCComparator() {
			super();
		}
		
		/**
		 * Higher MTBC first, then lower index. For example, keys (1.5, 4), (3.0, 8) and (1.5, 0)
		 * sort as 8, 0, 4.
		 */
		public int compare(MTBCKey k1, MTBCKey k2) {
			
			// peers with the HIGHEST MTBC values are preferred
			if( k1.mtbc < k2.mtbc ) return 1; else if( k1.mtbc > k2.mtbc ) return -1;
			
			// peers with the LOWEST index are preferred if the above values are the same
			if( k1.grantor_idx < k2.grantor_idx ) return -1; else if( k1.grantor_idx > k2.grantor_idx ) return 1;

			return 0;
		}
	}
}
