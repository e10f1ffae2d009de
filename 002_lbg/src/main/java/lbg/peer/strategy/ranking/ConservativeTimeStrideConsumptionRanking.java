package lbg.peer.strategy.ranking;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.peer.register.PeerProfile;
import lbg.peer.register.bartering.PeerBarteringProfile;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;

/**
 * The time analogue of MCoSConsumptionRanking. It ranks the pending Grantors by the share of
 * their mean time between Consumption cancellations (MTBC) still ahead of them since their last
 * cancellation, higher first, so the Grantors least likely to cancel soon come first; then by
 * MTBC, higher first, then by the lower index. Blacklisting is job-level only.
 */
public class ConservativeTimeStrideConsumptionRanking extends CommonRanking {
	
	private final int peers_ranking[];
	private final int ranked_peers;
	private final int unranked_peers;
	private final int blacklisted_peers;
	
	/**
	 * Null arguments throw GridException. jcot is required even when do_blacklist is false.
	 */
	public ConservativeTimeStrideConsumptionRanking( final ConsumptionGrantsContainer c_g, final JobConsumptionOutcomeTracker jcot, final boolean do_blacklist ) throws GridException {
		super();
		
		if( c_g == (ConsumptionGrantsContainer)null )
			throw new GridException("ConservativeTimeStrideConsumptionRanking(): illegal Consumption Grants Container");
		
		if( jcot == (JobConsumptionOutcomeTracker)null )
			throw new GridException("ConservativeTimeStrideConsumptionRanking(): illegal Job Consumption outcome tracker");
		
		final long now = LightweightBarteringGrid.getTime();
		
		final Collection<Integer> pending_grantors_index = c_g.pendingGrantorsIndex();
		final Set<TimeStrideKey> pending_grantors_stride_set = new TreeSet<TimeStrideKey>(ConservativeTimeStrideConsumptionRanking.default_cmp);
		
		int tmp_ranked_peers = 0;
		int tmp_blacklisted_peers = 0;
		for(Integer grantor_idx : pending_grantors_index) {
			
			// profile of the grantor which issued the consumption grant
			final PeerProfile grantor_profile = c_g.grantorProfile(grantor_idx);
			
			// bartering profile of the grantor
			final PeerBarteringProfile peer_bp = grantor_profile.getBarteringProfile();
			
			// mean time between cancellations (Double.MAX_VALUE with fewer than 2 of them)
			final double mtbc = peer_bp.getConsumptionMTBC();
			
			// time elapsed since the most recent cancellation (-1 if none, that is since time 0)
			final long last_cancellation = peer_bp.getMostRecentConsumptionTaskCancellationTime();
			final long elapsed = (last_cancellation < 0) ? now : Math.max(0L, now - last_cancellation);
			
			// share of the mean time between cancellations still ahead of the grantor
			final double time_distance = CommonMath.normalizeValue(elapsed, mtbc);
			
			if( do_blacklist ) {
				// check job consumption outcomes
				final boolean should_blacklist_job_level = jcot.shouldBlackListPeer(grantor_profile.id());
				
				if( should_blacklist_job_level ) {
					
					// blacklisted peers are left out of the ranking
					tmp_blacklisted_peers++;
					continue;
				}
			}
			
			final TimeStrideKey stride_key = new TimeStrideKey(time_distance,mtbc,grantor_idx);
			if( !pending_grantors_stride_set.add(stride_key) )
				throw new GridException("ConservativeTimeStrideConsumptionRanking(): corrupted data");
			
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
		for(TimeStrideKey stride_key : pending_grantors_stride_set) {
			peers_ranking[i++] = stride_key.grantor_idx;
		}
	}
	
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[ConservativeTimeStrideConsumptionRanking]"));
		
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
	
	private static class TimeStrideKey {
		
		public final double time_distance;
		public final double mtbc;
		public final int grantor_idx;
		
		public TimeStrideKey(double time_distance, double mtbc, int grantor_idx) {
			super();
			this.time_distance = time_distance;
			this.mtbc = mtbc;
			this.grantor_idx = grantor_idx;
		}
	}
	
	private static final TimeStrideComparator default_cmp = new TimeStrideComparator();
	
	private static class TimeStrideComparator implements Comparator<TimeStrideKey>, Serializable {
		
		static final long serialVersionUID = 5018262379035511684L;
		
		public TimeStrideComparator() {
			super();
		}
		
		public int compare(TimeStrideKey k1, TimeStrideKey k2) {
			
			// Share of the MTBC still ahead (higher first)
			if( k1.time_distance < k2.time_distance ) return 1; else if( k1.time_distance > k2.time_distance ) return -1;
			
			// Mean time between cancellations (higher first)
			if( k1.mtbc < k2.mtbc ) return 1; else if( k1.mtbc > k2.mtbc ) return -1;
			
			// peers with the LOWEST index are preferred (in case of parity of the above criteria)
			if( k1.grantor_idx < k2.grantor_idx ) return -1; else if( k1.grantor_idx > k2.grantor_idx ) return 1;
			
			return 0;
		}
	}
}
