package lbg.peer.strategy.ranking;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.register.PeerProfile;

/**
 * Supplier-side ranking of requesting Peers by favors balance, highest first, ties to the lower
 * index. Every requestor is ranked: nobody is blacklisted or left unranked.
 */
public class FavorsSupplyingRanking extends CommonRanking {
	
	/**
	 * Indexes into the input array, best first. Null rather than empty when the input is empty.
	 */
	private final int peers_ranking[];
	/**
	 * The profiles in ranking order; empty, not null, when the input is empty.
	 */
	private final PeerProfile ranked_profiles[];
	private final int ranked_peers;
	private final int unranked_peers;
	private final int blacklisted_peers;
	
	public FavorsSupplyingRanking( final PeerProfile[] peers ) throws GridException {
		super();
		
		if( peers == (PeerProfile[])null )
			throw new GridException("FavorsSupplyingRanking(): illegal Peers");
		
		final Set<FavorsKey> peers_favors_set = new TreeSet<FavorsKey>(FavorsSupplyingRanking.default_cmp);
		
		for(int peer_idx=0; peer_idx<peers.length; peer_idx++) {
			
			if( peers[peer_idx] == (PeerProfile)null )
				throw new GridException("FavorsSupplyingRanking(): illegal Peer profile");
			
			// favors balance of the requestor, as seen by the managed Peer
			final double favors = peers[peer_idx].getBarteringProfile().getFavorsBalance();
			
			if( !peers_favors_set.add(new FavorsKey(favors,peer_idx)) )
				throw new GridException("FavorsSupplyingRanking(): corrupted data");
		}
		
		this.ranked_peers = peers_favors_set.size();
		this.unranked_peers = 0;
		this.blacklisted_peers = 0;
		
		this.ranked_profiles = new PeerProfile[this.ranked_peers];
		
		if( this.ranked_peers == 0 ) {
			this.peers_ranking = (int[])null;
			return;
		}
		
		this.peers_ranking = new int[this.ranked_peers];
		
		int i=0;
		for(FavorsKey favors_key : peers_favors_set) {
			this.peers_ranking[i] = favors_key.peer_idx;
			this.ranked_profiles[i] = peers[favors_key.peer_idx];
			i++;
		}
	}
	
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[FavorsSupplyingRanking]"));
		
		return sb.toString();
	}
	
	/**
	 * Returns the internal array itself, or null when nothing was ranked.
	 */
	public int[] peersRanking() {
		return this.peers_ranking;
	}
	
	/**
	 * The ranked profiles, best first, as many as getRankedPeerCount().
	 */
	public PeerProfile[] getRankedPeers() {
		return this.ranked_profiles;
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
		public final int peer_idx;
		
		public FavorsKey(double favors, int peer_idx) {
			super();
			this.favors = favors;
			this.peer_idx = peer_idx;
		}
	}
	
	private static final FavorsComparator default_cmp = new FavorsComparator();
	
	private static class FavorsComparator implements Comparator<FavorsKey>, Serializable {
		
		static final long serialVersionUID = -2870614551623093548L;
		
		public FavorsComparator() {
			super();
		}
		
		public int compare(FavorsKey k1, FavorsKey k2) {
			
			// Peers with the HIGHEST favors balance are preferred
			if( k1.favors < k2.favors ) return 1; else if( k1.favors > k2.favors ) return -1;
			
			// peers with the LOWEST index are preferred (in case of parity of the above criteria)
			if( k1.peer_idx < k2.peer_idx ) return -1; else if( k1.peer_idx > k2.peer_idx ) return 1;
			
			return 0;
		}
	}
}
