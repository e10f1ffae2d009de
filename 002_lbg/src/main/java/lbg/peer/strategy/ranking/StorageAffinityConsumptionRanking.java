/*
 * Builds a fixed ranking of the pending Grantors of a consumption grants container for one task,
 * following the order in which the consumption data tracker's storage-affinity groups are visited.
 * The constructor walks those groups and keeps only ids still pending. It drops peers flagged by
 * the job outcome tracker and, when asked, peers with a low completion ratio on a random draw,
 * then maps each kept id to its pending-Grantor index. The getters only return values fixed in the
 * constructor.
 */
package lbg.peer.strategy.ranking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.peer.register.PeerProfile;
import lbg.peer.register.bartering.PeerBarteringProfile;
import lbg.peer.register.learning.consumption.ConsumptionDataTracker;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;
import lbg.task.Task;

/**
 * Indexes the pending-Grantors based on their Storage Affinity, as defined
 *   in {@link ConsumptionDataTracker#rankPeers(lbg.task.Task)}
 *
 */
public class StorageAffinityConsumptionRanking extends CommonRanking
{
	/* <field> */
	
	private final int[] peers_ranking;
	/**
	 * Size of peers_ranking; zero exactly when peers_ranking is null.
	 */
	private final int ranked_peers;
	/**
	 * Pending Grantors left out, whether blacklisted or never returned by the affinity ranking.
	 */
	private final int unranked_peers;
	private final int blacklisted_peers;
	
	/* </field> */
	
	/* <constructor> */
	
	
	public StorageAffinityConsumptionRanking(
		ConsumptionGrantsContainer c_g, 
		ConsumptionDataTracker data_tracker, 
		Task t,
		JobConsumptionOutcomeTracker jcot,
		boolean do_blacklist, 
		float blacklist_proba	
	) 
		throws GridException
	{
		// Passes false for apply_tcor, so only job-level blacklisting can apply.
		this(c_g, data_tracker, t, jcot, do_blacklist, blacklist_proba, false);
	}
	
	public StorageAffinityConsumptionRanking(
		ConsumptionGrantsContainer c_g, 
		ConsumptionDataTracker data_tracker, 
		Task t,
		JobConsumptionOutcomeTracker jcot,
		boolean do_blacklist, 
		float blacklist_proba,
		boolean apply_tcor	
	) 
		throws GridException
	{
		super();
		
		if (c_g == null)
			throw new GridException("StorageAffinityConsumptionRanking(): illegal Consumption Grants Container");
		if (data_tracker == null)
			throw new GridException("StorageAffinityConsumptionRanking(): illegal Consumption data tracker");
		if (t == null)
			throw new GridException("StorageAffinityConsumptionRanking(): illegal Task");
		if (jcot == null)
			throw new GridException("StorageAffinityConsumptionRanking(): illegal Job Consumption outcome tracker");
		
		Map<Long, Set<String>> sa_ranking = data_tracker.rankPeers(t);
		Collection<String> pending_grantors_id_set = c_g.pendingGrantors();
		
		// Only a starting capacity: sa_ranking.size() counts affinity groups, not peers, and the
		// list grows as needed.
		ArrayList<String> dummy = new ArrayList<>(Math.min(pending_grantors_id_set.size(), sa_ranking.size()));		
		int tmp_blacklisted_peers = 0;
		for (Set<String> s : sa_ranking.values())
			for (String sa_ranked_peer_id : s)
			{
				// Ids ranked by the tracker but no longer pending are skipped and not counted as
				// blacklisted.
				if (pending_grantors_id_set.contains(sa_ranked_peer_id) == false)
					continue;
				
				if (do_blacklist)
				{
					// job-level black-listing
					
					boolean should_blacklist_job_level = jcot.shouldBlackListPeer(sa_ranked_peer_id);
					
					if(should_blacklist_job_level)
					{
						tmp_blacklisted_peers++;
						continue;
					}
				}
				
				// Depends only on apply_tcor, not on do_blacklist, so this check can run while
				// job-level blacklisting is off.
				if(apply_tcor)
				{
					int grantor_idx = c_g.pendingGrantorIndex(sa_ranked_peer_id);
					PeerProfile grantor_profile = c_g.grantorProfile(grantor_idx);
					PeerBarteringProfile peer_bp = grantor_profile.getBarteringProfile();
					
					double tcor = peer_bp.getConsumptionTasksCompletionRatio();
					
					// The same limit as TCoRConsumptionRanking. The test is strict, so a TCoR of
					// exactly 0.2 is kept.
					boolean should_blacklist_peer_level = (tcor < TCoRConsumptionRanking.TCOR_THRESHOLD);
					
					// A low-ratio peer is dropped only when the draw is below blacklist_proba;
					// with 0.3, a draw of 0.25 drops it and 0.4 keeps it.
					if(should_blacklist_peer_level && (CommonMath.sampleUniformDistWithinUnity() < blacklist_proba))
					{
						tmp_blacklisted_peers++;
						continue;
					}
				}
				
				dummy.add(sa_ranked_peer_id);
			}
		
		int s;
		s = dummy.size();
		
		this.ranked_peers = s;
		// Counts against all pending Grantors: with 5 pending, 1 blacklisted and 1 absent from the
		// affinity map, ranked is 3 and unranked is 2.
		this.unranked_peers = c_g.pendingGrantorsIndex().size() - ranked_peers;
		this.blacklisted_peers = tmp_blacklisted_peers;
		
		if (s == 0)
		{
			// An empty result is null, not a zero-length array, so callers of peersRanking must
			// test for null.
			this.peers_ranking = null;
			return;
		}
		
		int i=0;
		this.peers_ranking = new int[s];
		for (String sa_ranked_peer_id : dummy)
			this.peers_ranking[i++] = c_g.pendingGrantorIndex(sa_ranked_peer_id);
	}
	
	/* </constructor> */

	/* <public-methods> */

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[StorageAffinityConsumptionRanking]"));
		return sb.toString();
	}
	
	/**
	 * @return	the ranked pending-Grantor indexes, or null if no peer was ranked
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
}
