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
 * Indexes the pending Grantors by favors balance, highest first (the Grantors that received the
 * least favor back from the managed Peer), with ties in ascending index order. Blacklisting is
 * job-level only.
 */
public class FavorsConsumptionRanking extends CommonRanking {
	
	private final int peers_ranking[];
	private final int ranked_peers;
	private final int unranked_peers;
	private final int blacklisted_peers;
	
	/**
	 * Null arguments throw GridException. jcot is required even when do_blacklist is false.
	 */
	public FavorsConsumptionRanking( final ConsumptionGrantsContainer c_g, final JobConsumptionOutcomeTracker jcot, final boolean do_blacklist ) throws GridException {
		super();
		
		if( c_g == (ConsumptionGrantsContainer)null )
			throw new GridException("FavorsConsumptionRanking(): illegal Consumption Grants Container");
		
		if( jcot == (JobConsumptionOutcomeTracker)null )
			throw new GridException("FavorsConsumptionRanking(): illegal Job Consumption outcome tracker");
		
		final Collection<Integer> pending_grantors_index = c_g.pendingGrantorsIndex();
		final Set<FavorsKey> pending_grantors_favors_set = new TreeSet<FavorsKey>(FavorsConsumptionRanking.default_cmp);
		
		int tmp_ranked_peers = 0;
		int tmp_blacklisted_peers = 0;
		for(Integer grantor_idx : pending_grantors_index) {
			
			// profile of the grantor which issued the consumption grant
			final PeerProfile grantor_profile = c_g.grantorProfile(grantor_idx);
			
			// bartering profile of the grantor
			final PeerBarteringProfile peer_bp = grantor_profile.getBarteringProfile();
			
			// favors balance of the grantor
			final double favors = peer_bp.getFavorsBalance();
			
			if( do_blacklist ) {
				// check job consumption outcomes
				final boolean should_blacklist_job_level = jcot.shouldBlackListPeer(grantor_profile.id());
				
				if( should_blacklist_job_level ) {
					
					// blacklisted peers are left out of the ranking
					tmp_blacklisted_peers++;
					continue;
				}
			}
			
			final FavorsKey favors_key = new FavorsKey(favors,grantor_idx);
			if( !pending_grantors_favors_set.add(favors_key) )
				throw new GridException("FavorsConsumptionRanking(): corrupted data");
			
			tmp_ranked_peers++;
		}
		
		this.ranked_peers = tmp_ranked_peers;
		this.unranked_peers = pending_grantors_index.size() - this.ranked_peers;
		this.blacklisted_peers = tmp_blacklisted_peers;
		
		if( tmp_ranked_peers == 0 ) {
			peers_ranking = (int[])null;
			return;
		}
		
		this.peers_ranking = new int[this.ranked_peers];
		
		int i=0;
		for(FavorsKey favors_key : pending_grantors_favors_set) {
			peers_ranking[i++] = favors_key.grantor_idx;
		}
	}
	
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[FavorsConsumptionRanking]"));
		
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
	
	private static class FavorsKey {
		
		public final double favors;
		public final int grantor_idx;
		
		public FavorsKey(double favors, int grantor_idx) {
			super();
			this.favors = favors;
			this.grantor_idx = grantor_idx;
		}
	}
	
	private static final FavorsComparator default_cmp = new FavorsComparator();
	
	private static class FavorsComparator implements Comparator<FavorsKey>, Serializable {
		
		static final long serialVersionUID = 3265471038254896133L;
		
		public FavorsComparator() {
			super();
		}
		
		public int compare(FavorsKey k1, FavorsKey k2) {
			
			// Grantors with the HIGHEST favors balance are preferred
			if( k1.favors < k2.favors ) return 1; else if( k1.favors > k2.favors ) return -1;
			
			// peers with the LOWEST index are preferred (in case of parity of the above criteria)
			if( k1.grantor_idx < k2.grantor_idx ) return -1; else if( k1.grantor_idx > k2.grantor_idx ) return 1;
			
			return 0;
		}
	}
}
