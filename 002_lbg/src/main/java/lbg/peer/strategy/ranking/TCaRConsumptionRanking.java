/*
 * Ranks the pending Grantors of a consumption grants container by their consumption tasks
 * cancellation ratio, lowest first, breaking ties by the smaller grantor index. The constructor
 * reads each Grantor's bartering profile. When blacklisting is on, it drops peers flagged by the
 * job outcome tracker and, on a random draw, peers whose ratio exceeds TCAR_THRESHOLD. The rest go
 * into a TreeSet ordered by TCaRComparator, which is flattened into the index array returned by
 * peersRanking.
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

/**
 * Indexes the pending-Grantors based on their TCaR (consumption tasks
 *       cancellation ratio), in ascending order
 *
 */
public class TCaRConsumptionRanking extends CommonRanking
{
	/* <public-constants> */
	
	public static final double TCAR_THRESHOLD = 0.8;
	
	/* </public-constants>*/
	
	/* <field> */
	
	private final int[] peers_ranking;
	/**
	 * Size of peers_ranking; zero exactly when it is null.
	 */
	private final int ranked_peers;
	/**
	 * Each pending Grantor is either blacklisted or ranked, so this always equals
	 * blacklisted_peers.
	 */
	private final int unranked_peers;
	private final int blacklisted_peers;
	
	/* </field> */
	
	/* <constructor> */
		
	public TCaRConsumptionRanking(
		ConsumptionGrantsContainer c_g, 
		JobConsumptionOutcomeTracker jcot,
		boolean do_blacklist, 
		float blacklist_proba		
	) 
		throws GridException
	{
		super();
		
		if (c_g == null)
			throw new GridException("TCaRConsumptionRanking(): illegal Consumption Grants Container");
		if (jcot == null)
			throw new GridException("TCaRConsumptionRanking(): illegal Job Consumption outcome tracker");
		
		Collection<Integer> pending_grantors_index = c_g.pendingGrantorsIndex();
		Set<TCaRKey> pending_grantors_tcar_set = new TreeSet<>(default_cmp);
		
		int tmp_ranked_peers = 0;
		int tmp_blacklisted_peers = 0;
		for (Integer grantor_idx : pending_grantors_index)
		{ // For each pending Grantor
			PeerProfile grantor_profile = c_g.grantorProfile(grantor_idx);
			PeerBarteringProfile peer_bp = grantor_profile.getBarteringProfile();
				
			double tcar = peer_bp.getConsumptionTasksCancellationRatio();
				
			// Both checks sit inside do_blacklist, so with it false every pending Grantor is
			// ranked.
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
				
				boolean should_blacklist_peer_level = (tcar > TCAR_THRESHOLD);
				
				// With blacklist_proba 0.5 and a ratio of 0.9, the peer is dropped only if the
				// draw is below 0.5.
				if(should_blacklist_peer_level && (CommonMath.sampleUniformDistWithinUnity() < blacklist_proba))
				{
					tmp_blacklisted_peers++;
					continue;
				}
			}
			
			TCaRKey tcar_key = new TCaRKey(tcar, grantor_idx);
			// A key is rejected only when both ratio and index match an earlier key, which means
			// the same index was pending twice; the whole ranking then fails.
			if (pending_grantors_tcar_set.add(tcar_key) == false)
				throw new GridException("TCaRConsumptionRanking(): corrupted data");
			
			tmp_ranked_peers++;
		}
		
		this.ranked_peers = tmp_ranked_peers;
		this.unranked_peers = pending_grantors_index.size() - ranked_peers;
		this.blacklisted_peers = tmp_blacklisted_peers;
		
		if (tmp_ranked_peers == 0)
		{
			this.peers_ranking = null;
			return;
		}
		
		this.peers_ranking = new int[ranked_peers];
		int i=0;
		for (TCaRKey tcar_key : pending_grantors_tcar_set)
			this.peers_ranking[i++] = tcar_key.grantor_idx;
	}
	
	/* </constructor> */
	
	/* <public-methods> */

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[TCaRConsumptionRanking]"));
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
	
	private static final TCaRComparator default_cmp = new TCaRComparator();
	
	/**
	 * Holds the ratio read once in the constructor, so sorting never re-reads the profile.
	 */
	private static class TCaRKey
	{
		public final double tcar;
		public final int grantor_idx;
		
		public TCaRKey(double tcar, int grantor_idx)
		{
			this.tcar = tcar;
			this.grantor_idx = grantor_idx;
		}
	}
	
	private static class TCaRComparator implements Comparator<TCaRKey>, Serializable
	{
		static final long serialVersionUID = 	8630173185887145247L;

		public TCaRComparator() 
		{ 
		}
		
		@Override
		public int compare(TCaRKey k1, TCaRKey k2)
		{
			// Plain < and > tests; if either ratio were NaN both fail and the order falls to the
			// index.
			if(k1.tcar < k2.tcar)
				return -1;
			if(k1.tcar > k2.tcar)
				return 1;
			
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
