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
 * Ranks pending grantors by mean consumption completion stride, higher first. The normalized
 * stride distance breaks ties, then the lower index.
 */
public class MCoSConsumptionRanking extends CommonRanking {

	private final int peers_ranking[];
	private final int ranked_peers;
	private final int unranked_peers;
	private final int blacklisted_peers;

	/**
	 * Null arguments throw GridException. jcot is required even when do_blacklist is false.
	 */
	public MCoSConsumptionRanking( final ConsumptionGrantsContainer c_g, final JobConsumptionOutcomeTracker jcot, final boolean do_blacklist ) throws GridException {
		super();
		
		if( c_g == (ConsumptionGrantsContainer)null )
			throw new GridException("MCoSConsumptionRanking(): illegal Consumption Grants Container");
		
		if( jcot == (JobConsumptionOutcomeTracker)null )
			throw new GridException("MCoSConsumptionRanking(): illegal Job Consumption outcome tracker");
		
		final Collection<Integer> pending_grantors_index = c_g.pendingGrantorsIndex();
		final Set<StrideKey> pending_grantors_stride_set = new TreeSet<StrideKey>(MCoSConsumptionRanking.default_cmp);
		
		int tmp_ranked_peers = 0;
		int tmp_blacklisted_peers = 0;
		for(Integer grantor_idx : pending_grantors_index) {
			
			// profile of the grantor which issued the consumption grant
			final PeerProfile grantor_profile = c_g.grantorProfile(grantor_idx);
			
			// bartering profile of the grantor
			final PeerBarteringProfile peer_bp = grantor_profile.getBarteringProfile();
			
			// normalized distance of the peer's completion stride from the mean value
			final double stride_distance = normalizedStrideDistance(peer_bp);
			
			// mean completion stride
			final double mean_stride = peer_bp.getMeanConsumptionCompletionStride();
			
			// number of recently completed Consumption tasks (the value is not used)
			peer_bp.getRecentlyCompletedConsumptionTasksCount();
			
			// Stride values are computed before this check. A null bartering profile therefore
			// throws from normalizedStrideDistance even for a peer that would be blacklisted.
			if( do_blacklist ) {
				// check job consumption outcomes
				final boolean should_blacklist_job_level = jcot.shouldBlackListPeer(grantor_profile.id());
				
				if( should_blacklist_job_level ) {
					
					// blacklisted peers are left out of the ranking
					tmp_blacklisted_peers++;
					continue;
				}
			}
			
			final StrideKey stride_key = new StrideKey(stride_distance,mean_stride,grantor_idx);
			// A failed add means the same grantor index appeared twice among the pending grantors.
			if( !pending_grantors_stride_set.add(stride_key) )
				throw new GridException("MCoSConsumptionRanking(): corrupted data");
			
			tmp_ranked_peers++;
		}

		this.ranked_peers = tmp_ranked_peers;
		// Every grantor not ranked was blacklisted, so this equals blacklisted_peers.
		this.unranked_peers = pending_grantors_index.size() - this.ranked_peers;
		this.blacklisted_peers = tmp_blacklisted_peers;
		
		// Null rather than an empty array when every grantor was blacklisted or none was pending.
		if( tmp_ranked_peers == 0 ) {
			peers_ranking = (int[])null;
			return;
		}
		
		this.peers_ranking = new int[this.ranked_peers];
		
		int i=0;
		// E.g. idx 9 with mean 6.0, idx 5 with mean 4.0 and distance 0.3, idx 2 with mean 4.0 and
		// distance 0.1 gives [9, 5, 2].
		for(StrideKey stride_key : pending_grantors_stride_set) {
			peers_ranking[i++] = stride_key.grantor_idx;
		}
	}
	
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[MCoSConsumptionRanking]"));
		
		return sb.toString();
	}
	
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
	
	/*
	 *  normalized distance of the peer's completion stride from the mean value
	 */
	public static double normalizedStrideDistance(PeerBarteringProfile peer_bp) throws GridException {
		// Public and static, so it is also usable outside this ranking. A null profile throws
		// GridException.
		if( peer_bp == (PeerBarteringProfile)null )
			throw new GridException("normalizedStrideDistance(): illegal Peer Bartering Profile");
		
		// mean completion stride
		final double mean_stride = peer_bp.getMeanConsumptionCompletionStride();
		
		// The number of recently completed Consumption tasks by the peer
		final long current_stride = peer_bp.getRecentlyCompletedConsumptionTasksCount();
		
		// Relates the recently completed task count to the mean stride. The result is the
		// secondary sort key.
		return CommonMath.normalizeValue(current_stride, mean_stride);
	}
	
	private static class StrideKey {
		
		public final double stride_distance;
		public final double mean_stride;
		public final int grantor_idx;
		
		public StrideKey(double stride_distance, double mean_stride, int grantor_idx) {
			super();
			this.stride_distance = stride_distance;
			this.mean_stride = mean_stride;
			this.grantor_idx = grantor_idx;
		}
	}

	private static final StrideComparator default_cmp = new StrideComparator();

	private static class StrideComparator implements Comparator<StrideKey>, Serializable {
		
		static final long serialVersionUID = -4660043055462230343L;

		public StrideComparator() {
			super();
		}
		
		/**
		 * The mean stride dominates. Distance matters only when the mean strides are exactly
		 * equal.
		 */
		public int compare(StrideKey k1, StrideKey k2) {
			
			// Mean of the Consumption Completion Stride (higher first)
			if( k1.mean_stride < k2.mean_stride ) return 1; else if( k1.mean_stride > k2.mean_stride ) return -1;
			
			// Normalized distance of the Completion Stride from its mean value (higher first)
			if( k1.stride_distance < k2.stride_distance ) return 1; else if( k1.stride_distance > k2.stride_distance ) return -1;
			
			// peers with the LOWEST index are preferred (in case of parity of the above criteria)
			if( k1.grantor_idx < k2.grantor_idx ) return -1; else if( k1.grantor_idx > k2.grantor_idx ) return 1;
			
			return 0;
		}
	}
}
