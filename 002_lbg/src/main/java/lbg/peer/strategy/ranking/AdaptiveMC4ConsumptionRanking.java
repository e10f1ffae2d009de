package lbg.peer.strategy.ranking;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.peer.register.PeerProfile;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;

/**
 * Orders the pending Grantors like MC4Ranking (consumption MC4 ascending, ties in ascending index
 * order). With blacklisting on, besides the job-level test, a Grantor whose MC4 exceeds the mean
 * MC4 of the pending Grantors (an adaptive threshold, since MC4 has no fixed scale) is blacklisted
 * with the given probability.
 */
public class AdaptiveMC4ConsumptionRanking extends CommonRanking {
	
	private final int peers_ranking[];
	private final int ranked_peers;
	private final int unranked_peers;
	private final int blacklisted_peers;
	
	/**
	 * Null arguments throw GridException. jcot is required even when do_blacklist is false.
	 */
	public AdaptiveMC4ConsumptionRanking( final ConsumptionGrantsContainer c_g, final JobConsumptionOutcomeTracker jcot, final boolean do_blacklist, final float blacklist_proba ) throws GridException {
		super();
		
		if( c_g == (ConsumptionGrantsContainer)null )
			throw new GridException("AdaptiveMC4ConsumptionRanking(): illegal Consumption Grants Container");
		
		if( jcot == (JobConsumptionOutcomeTracker)null )
			throw new GridException("AdaptiveMC4ConsumptionRanking(): illegal Job Consumption outcome tracker");
		
		final Collection<Integer> pending_grantors_index = c_g.pendingGrantorsIndex();
		final Set<MC4Key> pending_grantors_mc4_set = new TreeSet<MC4Key>(AdaptiveMC4ConsumptionRanking.default_cmp);
		
		// MC4 of every pending grantor, and their mean as the adaptive threshold
		final double[] grantors_mc4 = new double[pending_grantors_index.size()];
		double mean_mc4 = 0.;
		int k=0;
		for(Integer grantor_idx : pending_grantors_index) {
			grantors_mc4[k] = c_g.grantorProfile(grantor_idx).getBarteringProfile().getConsumptionMC4();
			mean_mc4 += grantors_mc4[k];
			k++;
		}
		if( k > 0 )
			mean_mc4 /= k;
		
		int tmp_ranked_peers = 0;
		int tmp_blacklisted_peers = 0;
		k=0;
		for(Integer grantor_idx : pending_grantors_index) {
			
			// profile of the grantor which issued the consumption grant
			final PeerProfile grantor_profile = c_g.grantorProfile(grantor_idx);
			
			// MC4 metric
			final double mc4 = grantors_mc4[k++];
			
			if( do_blacklist ) {
				// check job consumption outcomes
				final boolean should_blacklist_job_level = jcot.shouldBlackListPeer(grantor_profile.id());
				
				if( should_blacklist_job_level ) {
					
					// blacklisted peers are left out of the ranking
					tmp_blacklisted_peers++;
					continue;
				}
				
				// blacklisting with parametrized probability above the adaptive threshold
				final boolean should_blacklist_peer_level = (mc4 > mean_mc4);
				
				if( should_blacklist_peer_level && (CommonMath.sampleUniformDistWithinUnity() < blacklist_proba) ) {
					tmp_blacklisted_peers++;
					continue;
				}
			}
			
			final MC4Key mc4_key = new MC4Key(mc4,grantor_idx);
			if( !pending_grantors_mc4_set.add(mc4_key) )
				throw new GridException("AdaptiveMC4ConsumptionRanking(): corrupted data");
			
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
		for(MC4Key mc4_key : pending_grantors_mc4_set) {
			peers_ranking[i++] = mc4_key.grantor_idx;
		}
	}
	
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[AdaptiveMC4ConsumptionRanking]"));
		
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
		
		static final long serialVersionUID = -6302719557104468815L;

		public MC4Comparator() {
			super();
		}
		
		public int compare(MC4Key k1, MC4Key k2) {
			
			// peers with the LOWEST MC4 values are preferred
			if( k1.mc4 < k2.mc4 ) return -1; else if( k1.mc4 > k2.mc4 ) return 1;

			// peers with the LOWEST index are preferred (in case of parity of the above criteria)
			if( k1.grantor_idx < k2.grantor_idx ) return -1; else if( k1.grantor_idx > k2.grantor_idx ) return 1;

			return 0;
		}
	}
}
