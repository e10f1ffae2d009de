/*
 * Ranks the pending Grantors of a consumption grants container by their consumption tasks
 * completion ratio, highest first, with ties going to the smaller grantor index. Each Grantor's
 * ratio comes from its bartering profile. When blacklisting is on, peers flagged by the job
 * outcome tracker are skipped, as are, on a random draw, peers below TCOR_THRESHOLD. Survivors go
 * into a TreeSet ordered by TCoRComparator and are copied out as the index array returned by
 * peersRanking. The storage-affinity ranking also reads the threshold.
 */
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
import lbg.peer.register.bartering.PeerBarteringProfile;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;

public class TCoRConsumptionRanking extends CommonRanking
{
	
	/* <public-constants> */
	
	public static final double TCOR_THRESHOLD = 0.2;
	
	
	/* </public-constants> */

	/* <field> */
	
	private final int[] peers_ranking;
	/**
	 * Size of peers_ranking; zero exactly when it is null.
	 */
	private final int ranked_peers;
	/**
	 * Equals blacklisted_peers, since each pending Grantor is either skipped as blacklisted or
	 * ranked.
	 */
	private final int unranked_peers;
	private final int blacklisted_peers;
	
	/* </field> */
	
	/* <constructor> */
		
	public TCoRConsumptionRanking(
		ConsumptionGrantsContainer c_g, 
		JobConsumptionOutcomeTracker jcot, 
		boolean do_blacklist, 
		float blacklist_proba
	) 
		throws GridException
	{
		super();
		if (c_g == null)
			throw new GridException("TCoRConsumptionRanking(): illegal Consumption Grants Container");
		if (jcot == null)
			throw new GridException("TCoRConsumptionRanking(): illegal Job Consumption outcome tracker");
		
		Collection<Integer> pending_grantors_index = c_g.pendingGrantorsIndex();
		Set<TCoRKey> pending_grantors_tcor_set = new TreeSet<TCoRKey>(default_cmp);
		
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
				
				// blacklisting with parametrized probability
				
				boolean should_blacklist_peer_level = (tcor < TCOR_THRESHOLD);
				
				
				// A ratio of exactly 0.2 is not below the threshold and is kept; a ratio of 0.1
				// with blacklist_proba 0.5 is dropped when the draw is under 0.5.
				if(should_blacklist_peer_level && (CommonMath.sampleUniformDistWithinUnity() < blacklist_proba))
				{
					tmp_blacklisted_peers++;
					continue;
				}
			}		
			
			TCoRKey tcor_key = new TCoRKey(tcor, grantor_idx);			
			// A rejected add means an equal ratio and index were already inserted, so the same
			// index came twice; the constructor then fails.
			if (pending_grantors_tcor_set.add(tcor_key) == false)
				throw new GridException("TCoRConsumptionRanking(): corrupted data");

			tmp_ranked_peers++;
		}
		
		this.ranked_peers = tmp_ranked_peers;
		this.unranked_peers = pending_grantors_index.size() - ranked_peers;
		this.blacklisted_peers = tmp_blacklisted_peers;
		
		// Stored as null rather than empty, so callers of peersRanking must test for null.
		if(tmp_ranked_peers==0)
		{
			this.peers_ranking = null;
			return;
		}
		
		this.peers_ranking = new int[ranked_peers];
		int i=0;
		// Ratios 0.9 at index 3, 0.9 at index 1 and 0.4 at index 0 give [1, 3, 0].
		for (TCoRKey tcor_key : pending_grantors_tcor_set)
			this.peers_ranking[i++] = tcor_key.grantor_idx;
	}
	
	
	/* </constructor> */

	/* <public-methods> */

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[TCoRConsumptionRanking]"));
		return sb.toString();
	}
	
	/**
	 * @return the ranked pending-Grantor indexes, or null if no peer was ranked
	 */
	@Override
	public int[] peersRanking() {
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
	
	public int getBlacklistedPeerCount()
	{
		return blacklisted_peers;
	}
	
	/* </public-methods> */
	
	/* <helper-structures> */
	
	protected static final TCoRComparator default_cmp = new TCoRComparator();
	
	/**
	 * Protected, so subclasses and the package can reuse this key with default_cmp.
	 */
	protected static class TCoRKey
	{
		public final double tcor;
		public final int grantor_idx;
		
		public TCoRKey(double tcor, int grantor_idx)
		{
			this.tcor = tcor;
			this.grantor_idx = grantor_idx;
		}
	}
	
	
	protected static class TCoRComparator implements Comparator<TCoRKey>, Serializable
	{
		static final long serialVersionUID = 	8630173185887145247L;

		public TCoRComparator() 
		{ 
		}
		
		@Override
		public int compare(TCoRKey k1, TCoRKey k2)
		{
			// Returning 1 when k1 is smaller puts larger ratios first, while the index tie-break
			// stays ascending.
			if(k1.tcor < k2.tcor)
				return 1; // TCoR --> descending
			if(k1.tcor > k2.tcor)
				return -1;
			
			if(k1.grantor_idx < k2.grantor_idx)
				return -1;
			if(k1.grantor_idx > k2.grantor_idx)
				return 1;
			
			// k1.grantor_idx == k2.grantor_idx
			return 0;
		}
	}	
	
	/* </helper-structures> */
}
