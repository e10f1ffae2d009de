/*
 * Wraps an already ordered array of peer indexes as a ranking without computing anything: every
 * entry counts as ranked, and none counts as unranked or blacklisted.
 */
package lbg.peer.strategy.ranking;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;

public class MergedRanking extends CommonRanking {
	
	private final int[] peers_ranking;
	private final int ranked_peers;
	private final int unranked_peers;
	private final int blacklisted_peers;
	
	public MergedRanking(final int[] peers_ranking ) throws GridException {
		
		super();
		
		// Rejects null or empty input, so peersRanking here never returns null.
		if( peers_ranking == (int[])null || peers_ranking.length < 1 )
			throw new GridException("MergedRanking(): illegal ranking");
		
		// The caller's array is kept as given, so later writes to it change this ranking.
		this.peers_ranking = peers_ranking;
		
		this.ranked_peers = peers_ranking.length;
		this.unranked_peers = 0;
		this.blacklisted_peers = 0;
	}
	
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[MergedRanking]"));
		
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
}
