package lbg.peer.strategy.ranking;

/**
 * Base of every Ranking: it derives the peer count and the three ratios from the counts each
 * subclass keeps, and describes them in a toString whose leading [CommonRanking] tag each
 * subclass replaces with its own.
 */
public abstract class CommonRanking implements Ranking {
	
	protected CommonRanking() {
		super();
	}
	
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append("[CommonRanking]");
		sb.append(" ranked=");
		sb.append(getRankedPeerCount());
		sb.append(", unranked=");
		sb.append(getUnrankedPeerCount());
		sb.append(", blacklisted=");
		sb.append(getBlacklistedPeerCount());
		sb.append(", ranking=");
		
		final int[] peers_ranking = peersRanking();
		if( peers_ranking == (int[])null ) {
			sb.append("none");
		}
		else {
			sb.append("{ ");
			for(int i=0; i<peers_ranking.length; i++) {
				sb.append(peers_ranking[i]);
				sb.append(" ");
			}
			sb.append("}");
		}
		
		return sb.toString();
	}
	
	/**
	 * Ranked plus unranked peers; the blacklisted peers are among the unranked ones.
	 */
	public int getPeerCount() {
		return getRankedPeerCount() + getUnrankedPeerCount();
	}
	
	public float getRankedPeerRatio() {
		return ratio(getRankedPeerCount());
	}
	
	public float getUnrankedPeerRatio() {
		return ratio(getUnrankedPeerCount());
	}
	
	public float getBlacklistedPeerRatio() {
		return ratio(getBlacklistedPeerCount());
	}
	
	/*
	 * count over the peer count, 0 rather than NaN when no peer was considered
	 */
	private float ratio(final int count) {
		final int peer_count = getPeerCount();
		if( peer_count < 1 )
			return 0F;
		return ((float)count) / peer_count;
	}
}
