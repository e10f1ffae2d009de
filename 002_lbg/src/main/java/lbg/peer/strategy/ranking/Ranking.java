package lbg.peer.strategy.ranking;

/**
 * A ranking is an array of peer indexes, best first. For Rankings.merge to accept a ranking,
 * peersRanking must be non-null, non-empty and free of duplicates. Its length must not exceed
 * getPeerCount, because each position becomes a 1-based rank checked against that count.
 */
public interface Ranking {
	
	//
	// To Be Implemented
	//
	
	/**
	 * Get the peers ranking.
	 * - The Ranking itself represents peer indexes
	 * - This method returns null when no ranking can be computed
	 * 
	 * @return the peers ranking
	 */
	int[] peersRanking();
	
	/**
	 * Get the number of peers considered in the Ranking, that is the sum of
	 * ranked and unranked peers.
	 * 
	 * @return The number of Peers considered in the Ranking
	 */
	int getPeerCount();
	
	/**
	 * Get the ratio of peers that could be ranked within a range of [0, 1]
	 * 
	 * @return The ratio of ranked peers
	 */
	float getRankedPeerRatio();
	
	/**
	 * Get the ratio of peers that could not be ranked within a range of [0, 1]
	 * 
	 * @return The ratio of unranked peers
	 */
	float getUnrankedPeerRatio();
	
	/**
	 * Get the ratio of blacklisted peers within a range of [0, 1]
	 * 
	 * @return The ratio of blacklisted peers
	 */
	float getBlacklistedPeerRatio();
	
	/**
	 * Get the number of peers that could be ranked successfully
	 * 
	 * @return The total number of ranked peers
	 */
	int getRankedPeerCount();
	
	/**
	 * Get the number of peers that could not be ranked
	 * 
	 * @return The total number of unranked peers
	 */
	int getUnrankedPeerCount();
	
	/**
	 * Get the number of blacklisted peers
	 * 
	 * @return The total number of blacklisted peers
	 */
	int getBlacklistedPeerCount();
	
	
	//
	// Superclass interface
	//
	
	/**
	 * Get this Ranking description inclusive of any additional information available.
	 * 
	 * @return The verbose representation of this Ranking 
	 */
	String toString();

} // Ranking
