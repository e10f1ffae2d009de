/*
 * Ranks the pending grantors of a consumption grants container by how many consumption grants each
 * one issued, most first. The constructor does all the work. It skips grantors with no grants and,
 * when blacklisting is on, those the job outcome tracker flags. It feeds the rest into a TreeSet
 * ordered by GrantsComparator and copies the set's order into an index array. The getters only
 * return values fixed at construction.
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
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;

/**
 * A ranking of Peers based on the number of consumption grants for each peer
 *
 */
public class GrantsConsumptionRanking extends CommonRanking {
	
	/**
	 * Grantor indexes, best first; null when no grantor was ranked, so callers must check before
	 * use.
	 */
	private final int peers_ranking[];
	private final int ranked_peers;
	private final int unranked_peers;
	private final int blacklisted_peers;
	
	public GrantsConsumptionRanking( final ConsumptionGrantsContainer c_g, final JobConsumptionOutcomeTracker jcot, final boolean do_blacklist ) throws GridException {
		super();
		
		if( c_g == (ConsumptionGrantsContainer)null )
			throw new GridException("GrantsConsumptionRanking(): illegal Consumption Grants Container");
		
		if( jcot == (JobConsumptionOutcomeTracker)null )
			throw new GridException("GrantsConsumptionRanking(): illegal Job Consumption outcome tracker");
		
		final Collection<Integer> pending_grantors_index = c_g.pendingGrantorsIndex();
		final Set<GrantKey> pending_grantors_announced_availability = new TreeSet<GrantKey>(GrantsConsumptionRanking.default_cmp);
		
		int tmp_ranked_peers = 0;
		int tmp_blacklisted_peers = 0;
		for(Integer grantor_idx : pending_grantors_index) {
			
			// the number of consumption grants issued by the grantor
			int grants = c_g.initialConsumptionGrants(grantor_idx);
			
			// grantors without at least one grant are not ranked
			if( grants < 1 )
				continue;
			
			// profile of the grantor which issued the consumption grant
			final PeerProfile grantor_profile = c_g.grantorProfile(grantor_idx);
			
			// The grant check runs first, so a grantor with no grants that the tracker would also
			// flag counts as unranked but not as blacklisted.
			if( do_blacklist ) {
				// check job consumption outcomes
				final boolean should_blacklist_job_level = jcot.shouldBlackListPeer(grantor_profile.id());
				
				if( should_blacklist_job_level ) {
					
					// blacklisted peers are left out of the ranking
					tmp_blacklisted_peers++;
					continue;
				}
			}
			
			// A key equal to one already in the set (same grant count and same index) makes add
			// return false, which aborts construction with GridException.
			final GrantKey grant_key = new GrantKey(grants,grantor_idx);
			if( !pending_grantors_announced_availability.add(grant_key) )
				throw new GridException("GrantsConsumptionRanking(): corrupted data");
			
			tmp_ranked_peers++;
		}
		
		this.ranked_peers = tmp_ranked_peers;
		// Covers every pending grantor left out, whether for lacking grants or for being
		// blacklisted, so it is never below blacklisted_peers.
		this.unranked_peers = pending_grantors_index.size() - this.ranked_peers;
		this.blacklisted_peers = tmp_blacklisted_peers;
		
		// With nothing ranked the array stays null rather than empty; the three counters are
		// already set.
		if( tmp_ranked_peers == 0 ) {
			peers_ranking = (int[])null;
			return;
		}
		
		this.peers_ranking = new int[this.ranked_peers];
		
		int i=0;
		for(GrantKey grant_key : pending_grantors_announced_availability) {
			peers_ranking[i++] = grant_key.grantor_idx;
		}
		
		// Confirms the set yielded exactly one index per counted peer, so the array has no
		// unfilled slot.
		if( i != (this.ranked_peers) )
			throw new GridException("GrantsConsumptionRanking(): corrupted data");
	}
	
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[GrantsConsumptionRanking]"));
		
		return sb.toString();
	}
	
	/**
	 * Returns the stored array itself, so writes by the caller change this ranking.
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
	
	private static class GrantKey {
		
		public final int grants;
		public final int grantor_idx;
		
		public GrantKey(int grants, int grantor_idx) {
			super();
			this.grants = grants;
			this.grantor_idx = grantor_idx;
		}
	}
	
	private static final GrantsComparator default_cmp = new GrantsComparator();
	
	private static class GrantsComparator implements Comparator<GrantKey>, Serializable {

		static final long serialVersionUID = 8630173185887145247L;

		public GrantsComparator() {
			super();
		}
		
		/**
		 * Grant count descending, then index ascending. For example, grantor 3 with 2 grants, 1
		 * with 5 and 7 with 2 come out as 1, 3, 7. Zero is returned only for keys equal in both
		 * fields.
		 */
		public int compare(GrantKey k1, GrantKey k2) { 
			
			// Grantors with the most consumption grants are preferred
			if( k1.grants < k2.grants ) return 1; else if( k1.grants > k2.grants ) return -1;
			
			// Grantors with the lowest index are preferred (in case of parity of the above criteria)
			if( k1.grantor_idx < k2.grantor_idx ) return -1; else if( k1.grantor_idx > k2.grantor_idx ) return 1;
			
			return 0;
		}
	}
}
