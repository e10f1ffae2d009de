/*
 * Builds the order in which pending Consumption Grantors are tried, from each Grantor's task
 * completion ratio (TCoR) read off its bartering profile. With blacklisting on, each Grantor first
 * faces the outcome tracker's job-level test and then a random peer-level test. The Grantors that
 * pass go into a TreeSet ordered by TCoRConsumptionRanking's key and comparator, and the set's
 * iteration order becomes the ranking. All counts are fixed in the constructor, and CommonRanking
 * derives the ratios and the text form from them through the getters.
 */
package lbg.peer.strategy.ranking;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.peer.register.PeerProfile;
import lbg.peer.register.bartering.PeerBarteringProfile;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;

/**
 * Orders the pending Grantors like TCoRConsumptionRanking (TCoR descending, ties in ascending
 * index order). The peer-level blacklisting probability is not fixed but adapts to each Grantor:
 * below the TCoR threshold, a Grantor is blacklisted with probability 1 - TCoR, its own
 * cancellation ratio.
 */
public class AdaptiveTCoRConsumptionRanking extends CommonRanking
{
	
	private final int[] peers_ranking;
	private final int ranked_peers;
	private final int unranked_peers;
	private final int blacklisted_peers;
	
	/**
	 * Unlike AdaptiveMC4ConsumptionRanking, this takes no probability argument. A null c_g or jcot
	 * throws GridException, and jcot is checked even when do_blacklist is false.
	 */
	public AdaptiveTCoRConsumptionRanking(
		ConsumptionGrantsContainer c_g, 
		JobConsumptionOutcomeTracker jcot, 
		boolean do_blacklist
	) 
		throws GridException
	{
		super();
		if (c_g == null)
			throw new GridException("AdaptiveTCoRConsumptionRanking(): illegal Consumption Grants Container");
		if (jcot == null)
			throw new GridException("AdaptiveTCoRConsumptionRanking(): illegal Job Consumption outcome tracker");
		
		Collection<Integer> pending_grantors_index = c_g.pendingGrantorsIndex();
		Set<TCoRConsumptionRanking.TCoRKey> pending_grantors_tcor_set = 
			new TreeSet<TCoRConsumptionRanking.TCoRKey>(TCoRConsumptionRanking.default_cmp);
		
		int tmp_ranked_peers = 0;
		int tmp_blacklisted_peers = 0;
		for (Integer grantor_idx : pending_grantors_index)
		{
			PeerProfile grantor_profile = c_g.grantorProfile(grantor_idx);
			PeerBarteringProfile peer_bp = grantor_profile.getBarteringProfile();
				
			double tcor = peer_bp.getConsumptionTasksCompletionRatio();
			
			if (do_blacklist)
			{
				// job-level black-listing
				
				boolean should_blacklist_job_level = jcot.shouldBlackListPeer(grantor_profile.id());
				
				if(should_blacklist_job_level)
				{
					tmp_blacklisted_peers++;
					continue;
				}
				
				// blacklisting with the Grantor's own cancellation ratio as probability; a NaN
				// TCoR (no history) fails the threshold test
				
				boolean should_blacklist_peer_level = (tcor < TCoRConsumptionRanking.TCOR_THRESHOLD);
				
				// For example, a TCoR of 0.3 under the threshold gives 0.7, so the Grantor is
				// dropped when the uniform sample falls below 0.7. A Grantor with a TCoR of 1 is
				// never dropped here.
				double blacklist_proba = 1.0 - tcor;
				
				if(should_blacklist_peer_level && (CommonMath.sampleUniformDistWithinUnity() < blacklist_proba))
				{
					tmp_blacklisted_peers++;
					continue;
				}
			}		
			
			TCoRConsumptionRanking.TCoRKey tcor_key = new TCoRConsumptionRanking.TCoRKey(tcor, grantor_idx);			
			// A TreeSet rejects a key that its comparator finds equal to one already present, so a
			// failed add means the same grantor index was seen twice.
			if (pending_grantors_tcor_set.add(tcor_key) == false)
				throw new GridException("AdaptiveTCoRConsumptionRanking(): corrupted data");

			tmp_ranked_peers++;
		}
		
		this.ranked_peers = tmp_ranked_peers;
		// Unranked Grantors include the blacklisted ones; with do_blacklist false, this count is
		// 0.
		this.unranked_peers = pending_grantors_index.size() - ranked_peers;
		this.blacklisted_peers = tmp_blacklisted_peers;
		
		if(tmp_ranked_peers==0)
		{
			// The ranking is null rather than empty, which CommonRanking.toString prints as
			// "none"; callers must check for null.
			this.peers_ranking = null;
			return;
		}
		
		this.peers_ranking = new int[ranked_peers];
		int i=0;
		for (TCoRConsumptionRanking.TCoRKey tcor_key : pending_grantors_tcor_set)
			this.peers_ranking[i++] = tcor_key.grantor_idx;
	}
	
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[AdaptiveTCoRConsumptionRanking]"));
		return sb.toString();
	}
	
	/**
	 * @return the ranked pending-Grantor indexes, or null if no peer was ranked
	 */
	@Override
	public int[] peersRanking() {
		// Returns the internal array itself, so a caller that changes it changes this ranking.
		return peers_ranking;
	}
	
	@Override
	public int getRankedPeerCount()
	{
		return ranked_peers;
	}
	
	@Override
	public int getUnrankedPeerCount()
	{
		return unranked_peers;
	}
	
	@Override
	public int getBlacklistedPeerCount()
	{
		return blacklisted_peers;
	}
}
