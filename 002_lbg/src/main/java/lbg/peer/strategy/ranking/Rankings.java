/*
 * Merges several peer Rankings into one ordering by averaging where each peer stands in each
 * input. merge gathers every peer index, builds one PeerRankingsMetaData per peer holding one
 * PeerRankingData per input ranking, fills in 1-based positions, then orders peers by the mean of
 * position divided by that ranking's peer count. Ties on that mean go to the peer ranked in more
 * inputs, then to the lower index. isRankingValid is also used by PeerRankingData, so every input
 * must hold a non-empty, duplicate-free peer array.
 */
package lbg.peer.strategy.ranking;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import lbg.common.Tank;
import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public class Rankings {	
	
	//
	// Private constructor
	//
	
	private Rankings() {
		
	}
	
	
	//
	// Public interface
	//
	
	/**
	 * Merge n Rankings into a single MergedRanking, taking into account intra-Ranking
	 * normalized position for each (common) index
	 * 
	 * @param rankings The Rankings to be merged
	 * @return The merged Ranking
	 * @throws GridException
	 */
	public static Ranking merge(Ranking... rankings)
	throws GridException {
		// A null or empty argument list is rejected before any work, so every later loop sees at
		// least one ranking.
		if (rankings == null || rankings.length == 0) {
			throw new GridException("merge(): illegal rankings");
		}

		//
		// 1. Put all Peers into a TreeMap and record their Rankings' metadata
		//

		// Populate the Peers set
		TreeSet<Integer> all_peers_idx = new TreeSet<Integer>();
		// The sorted set removes duplicates across inputs, so a peer listed in several rankings
		// gets a single metadata entry.
		for (Ranking ranking : rankings) {
			int[] peers_idx = ranking.peersRanking();
			if (peers_idx != null) {
				for (int i=0; i<peers_idx.length; i++) {
					all_peers_idx.add(Tank.newInteger(peers_idx[i]));
				}
			}
		}

		// Populate the output mapping of Peer to their Data
		int absolute_max_rank = all_peers_idx.size();
		// Taking the largest of the distinct peer count and each ranking's own peer count keeps
		// the PeerRankingData check that max rank does not exceed absolute max rank from failing.
		for (Ranking ranking : rankings) {
			absolute_max_rank = Math.max(absolute_max_rank, ranking.getPeerCount());
		}
		TreeMap<Integer,PeerRankingsMetaData> all_peers = new TreeMap<Integer,PeerRankingsMetaData>();
		for (Integer peer_idx : all_peers_idx) {
			PeerRankingsMetaData peer_data = new PeerRankingsMetaData(peer_idx, rankings, absolute_max_rank);
			if (all_peers.put(peer_idx, peer_data) != null) {
				throw new GridException("merge(): corrupted data");
			}
		}

		// setup Peers data
		int r = 0;
		// Positions are written only after every metadata object exists, because the lookup in the
		// next loop must find an entry for each listed peer.
		for (Ranking ranking : rankings) {
			int[] peers_idx = ranking.peersRanking();
			if (peers_idx != null) {
				for (int i=0; i<peers_idx.length; i++) {
					PeerRankingsMetaData peer_md = all_peers.get(Tank.newInteger(peers_idx[i]));
					// For a ranking {8, 6}, peer 8 gets rank 1 and peer 6 gets rank 2 in slot r of
					// its ranking data.
					peer_md.setRank(r, i+1); // ordinal ranks are 1-based
				}
			}
			// r advances for every ranking, including one with a null array, so slot r stays
			// aligned with the argument order used to build ranking_data.
			r++;
		}

		
		//
		// 2. Merging Rankings
		//
		
		// Organize the Data with respect to their merged normalized Rankings
		TreeMap<Float,TreeSet<PeerRankingsMetaData>> normalized_merged_ranking = new TreeMap<Float,TreeSet<PeerRankingsMetaData>>();
		// Runs only after all setRank calls are done: the tie comparator reads ranked_count, and
		// changing it after insertion would break the TreeSet ordering.
		for (PeerRankingsMetaData peer_md : all_peers.values()) {
			float normalized_merged_rank = 0.0F;
			for (PeerRankingData peer_rd : peer_md.ranking_data) {
				// If a peer has not been ranked in a given ranking, give it the worst possible rank
				float value = peer_rd.isRanked() ? peer_rd.getNormalizedRank(): 1.0F;
				normalized_merged_rank += value;
			}
			// The divisor is the number of input rankings, not the number of rankings that list
			// this peer.
			normalized_merged_rank /= peer_md.ranking_data.length;

			Float key = new Float(normalized_merged_rank);
			TreeSet<PeerRankingsMetaData> peers_with_same_mnr = normalized_merged_ranking.get(key);
			if (peers_with_same_mnr == null) {
				// Peers sharing the same mean are ordered by peers_md_cmp, so a peer listed in
				// more rankings comes before one listed in fewer.
				peers_with_same_mnr = new TreeSet<PeerRankingsMetaData>(peers_md_cmp);
				normalized_merged_ranking.put(key, peers_with_same_mnr);
			}
			// A false result would mean the same peer was inserted twice, which the unique keys of
			// all_peers should rule out.
			if (!peers_with_same_mnr.add(peer_md)) {
				throw new GridException("merge(): corrupted data");
			}
		}

		//
		// 3. Build the output Merged Ranking
		//

		int[] merged_ranking = new int[all_peers_idx.size()];
		int i = 0;
		// The TreeMap iterates by ascending mean, so the best average position fills index 0 and
		// the output length equals the distinct peer count.
		for (TreeSet<PeerRankingsMetaData> peers_with_same_mnr : normalized_merged_ranking.values()) {
			for (PeerRankingsMetaData peer_md : peers_with_same_mnr) {
				merged_ranking[i++] = peer_md.idx;
			}
		}
		
		return new MergedRanking(merged_ranking);
	} // merge()
	
	/**
	 * Check the validity of the peers ranking of a Ranking.
	 * 
	 * @param ranking
	 * @return true if, and only if, the peers ranking is valid
	 */
	public static boolean isRankingValid(Ranking ranking) {
		// Valid means a non-null array with at least one entry and no repeated peer index; the
		// peer count reported by the ranking is not checked here.
		int[] peers_idx = ranking.peersRanking();
		if (peers_idx == null || peers_idx.length < 1) {
			return false;
		}
		
		TreeSet<Integer> ts_peers_idx = new TreeSet<Integer>();
		for (int i=0; i<peers_idx.length; i++) {
			// The set's add returns false on a repeated index, ending the check at the first
			// duplicate.
			if (!ts_peers_idx.add(Tank.newInteger(peers_idx[i]))) {
				return false;
			}
		}
		
		return true;
	} // isRankingValid()

	
	//
	// Entry point
	//
	
	/**
	 * For testing
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// Three hand-built rankings, each checked for validity, then merged; peers such as 1,
			// 2 and 9 appear in only one input, so they take 1.0 for the other two.
			MergedRanking mr1 = new MergedRanking(new int[] {5, 6, 7, 8, 4, 1, 2});
			if (isRankingValid(mr1)) {
				System.out.println(mr1 + "\n");
			} else 
				throw new GridException("Test: illegal ranking " + mr1);
			
			MergedRanking mr2 = new MergedRanking(new int[] {6, 5, 7, 9, 4});
			if (isRankingValid(mr2)) {
				System.out.println(mr2 + "\n");
			} else
				throw new GridException("Test: illegal ranking " + mr2);
			
			MergedRanking mr3 = new MergedRanking(new int[] {8, 6});
			if (isRankingValid(mr3)) {
				System.out.println(mr3 + "\n");
			} else
				throw new GridException("Test: illegal ranking " + mr3);
			
			Ranking mrm = Rankings.merge(mr1, mr2, mr3);
			if (isRankingValid(mrm)) {
				System.out.println("\n" + mrm);
			} else 
				throw new GridException("Test: illegal ranking " + mrm);
			
		} catch (GridException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Debug printer: lists each peer's per-ranking data, then each mean with the peer indexes that
	 * share it; either argument may be null to skip its section.
	 */
	private static void dumpData(
			TreeMap<Integer,PeerRankingsMetaData> all_peers, 
			TreeMap<Float,TreeSet<PeerRankingsMetaData>> normalized_merged_ranking) 
	throws GridException {
		
		if (all_peers != null) {
			for (PeerRankingsMetaData peer_md : all_peers.values()) {
				System.out.println(peer_md);
			}
		}
		
		if (normalized_merged_ranking != null) {
			System.out.print("\nMerged normalized ranking:\n");
			Iterator<Map.Entry<Float,TreeSet<PeerRankingsMetaData>>> normalized_merged_ranking_it = normalized_merged_ranking.entrySet().iterator();
			while (normalized_merged_ranking_it.hasNext()) {
				Map.Entry<Float,TreeSet<PeerRankingsMetaData>> nmr_val = normalized_merged_ranking_it.next();
				Float merged_normalized_ranking = nmr_val.getKey();
				TreeSet<PeerRankingsMetaData> peers_with_same_mnr = nmr_val.getValue();
				// The mean is passed to div_label_2dd with a divisor of 1.0, so the value is
				// labelled as it is.
				System.out.print(CommonMath.div_label_2dd(merged_normalized_ranking.floatValue(), 1.0));
				System.out.print(" => { ");
				for (PeerRankingsMetaData peer_md : peers_with_same_mnr) {
					System.out.print("[" + peer_md.idx + "] ");
				}
				System.out.print("}\n");
			}
		}
	}
	
	
	//
	// Non-Public Data Types
	//
	
	private static final PeerRankingsMetaDataComparator peers_md_cmp = new PeerRankingsMetaDataComparator();
	
	/**
	 * A PeerRankingsMetaData represents what
	 * <Pei,<rank,max_rank,normalized_rank>* >
	 */
	private static class PeerRankingsMetaData implements Comparable<PeerRankingsMetaData> {
	
		//
		// Data members
		//
		
		public final int idx;
		/**
		 * One entry per input ranking, in argument order; the slot for a ranking that does not
		 * list this peer stays unranked.
		 */
		public final PeerRankingData[] ranking_data;
		private int ranked_count;
		/**
		 * Lazily computed hash; Integer.MIN_VALUE marks that it has not been computed yet.
		 */
		private int hashcode;
		
		
		//
		// Constructor
		//
		
		/**
		 * Builds this instance.
		 * 
		 * @param idx
		 * @param rankings
		 * @param absolute_max_rank
		 * @throws GridException
		 */
		public PeerRankingsMetaData(int idx, Ranking[] rankings, int absolute_max_rank) throws GridException {
			if (idx < 0) {
				throw new GridException("PeerRankingsMetaData(): illegal Peer index");
			}
			
			if (rankings == null || rankings.length < 1) {
				throw new GridException("PeerRankingsMetaData(): illegal rankings");
			}
			
			if (absolute_max_rank < 1) {
				throw new GridException("PeerRankingsMetaData(): illegal absolute max rank");
			}
			
			// The constructor validates each ranking through PeerRankingData, so an invalid
			// ranking aborts construction of any peer's metadata.
			this.idx = idx;
			this.ranking_data = new PeerRankingData[rankings.length];
			int i = 0;
			for (Ranking ranking : rankings) {
				this.ranking_data[i++] = new PeerRankingData(ranking, absolute_max_rank);
			}
			this.ranked_count = 0;
			this.hashcode = Integer.MIN_VALUE;
		}
		
		
		//
		// Operations
		//
		
		public synchronized String toString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("[PeerRankingsMetaData]");
			sb.append("\n  ->  "); sb.append("Peer [");sb.append(idx);sb.append("], ranked ");sb.append(ranked_count);sb.append(" times");
			for (PeerRankingData peer_rd : ranking_data) {
				sb.append("\n  ->  "); sb.append(peer_rd);
			}

			return sb.toString();
		}
		
		/**
		 * Identity and natural order depend only on idx, matching equals and hashCode; the ranked
		 * count is compared only by the separate comparator.
		 */
		public int compareTo(PeerRankingsMetaData other) {
			if (this.idx < other.idx) return -1;
			else if (this.idx > other.idx) return 1;
			return 0;
		}
		
		public boolean equals(Object obj) {
			if (!(obj instanceof PeerRankingsMetaData)) {
				return false;
			}
			return this.compareTo((PeerRankingsMetaData)obj) == 0;
		}
		
		public int hashCode() {
			if (this.hashcode == Integer.MIN_VALUE) {
				this.hashcode = CommonMath.generateHashCode(idx);
			}
			return this.hashcode;
		}
		
		/**
		 * Each input may set this peer's slot once; a second call on the same slot throws from
		 * PeerRankingData before ranked_count changes.
		 */
		public synchronized void setRank(int ranking_index, int rank) throws GridException {
			if (ranking_index < 0 || ranking_index >= ranking_data.length) {
				throw new GridException("setRank(): illegal ranking");
			}
			
			ranking_data[ranking_index].setRank(rank);
			ranked_count++;
		} // setRank()
		
		public synchronized int getRankedCount() {
			return this.ranked_count;
		}
		
	} // PeerRankingsMetaData

	/**
	 * A PeerRankingData represents what <rank, max_rank, normalized_rank>
	 */
	private static class PeerRankingData {
		
		//
		// Data members
		//
		
		private final int max_rank;
		/**
		 * Shared upper bound across all inputs, kept only to check that this ranking's peer count
		 * does not exceed it.
		 */
		private final int absolute_max_rank;
		private int rank;
		private float normalized_rank;
		private boolean is_ranked;


		//
		// Constructor
		//

		/**
		 * Builds this instance.
		 * 
		 * @param ranking
		 * @param absolute_max_rank
		 * @throws GridException
		 */
		public PeerRankingData(Ranking ranking, int absolute_max_rank) throws GridException {
			if (ranking == null) {
				throw new GridException("PeerRankingData(): illegal Ranking");
			}
			if (absolute_max_rank < 1) {
				throw new GridException("PeerRankingData(): illegal absolute max rank");
			}
			if (!isRankingValid(ranking)) {
				throw new GridException("PeerRankingData(): illegal ranking");
			}

			// max_rank is the peer count the ranking reports, not its array length, so unranked
			// peers counted by the ranking still widen the scale.
			this.max_rank = ranking.getPeerCount();
			this.absolute_max_rank = absolute_max_rank;
			this.rank = -1;
			this.normalized_rank = -1.0F;
			this.is_ranked = false;
			
			// double check for illogical data
			if (this.max_rank > this.absolute_max_rank) {
				// Guards the absolute_max_rank invariant that merge sets up from the largest peer
				// count.
				throw new GridException("PeerRankingData(): incompatible max rank and absolute max rank");
			}
		}


		//
		// Operations
		//

		public synchronized String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("[PeerRankingData]");
			if (is_ranked) {
				sb.append(" ranked "); sb.append(rank); sb.append("/"); sb.append(max_rank);
				sb.append(" ("); sb.append(CommonMath.div_label_2dd(this.normalized_rank, 1.0)); sb.append(" normalized)");
			} else {
				sb.append(" unranked");
			}

			return sb.toString();
		}

		public synchronized boolean isRanked() {
			return is_ranked;
		}

		public synchronized int getMaxRank() {
			return max_rank;
		}

		/**
		 * Both getters throw for an unranked slot; merge checks isRanked first and substitutes 1.0
		 * instead.
		 */
		public synchronized int getRank() throws GridException {
			if (!is_ranked) {
				throw new GridException("getRank(): Peer not ranked in target ranking");
			}
			return rank;
		}

		public synchronized float getNormalizedRank() throws GridException {
			if (!is_ranked) {
				throw new GridException("getRank(): Peer not ranked in target ranking");
			}
			return normalized_rank;
		}

		public synchronized void setRank(int rank) throws GridException {
			if (is_ranked) {
				throw new GridException("setRank(): already ranked");
			}
			// Rank must be 1..max_rank, so a ranking whose array is longer than its reported peer
			// count fails here.
			if (rank < 1 || rank > max_rank) {
				throw new GridException("setRank(): illegal rank");
			}

			this.rank = rank;
			// Cast before dividing so the result is fractional: rank 3 of max 5 gives 0.6, while
			// the last position always gives 1.0.
			this.normalized_rank = (float) this.rank / max_rank;
			this.is_ranked = true;
		} // setRank()

	} // PeerRankingData
	
	/**
	 * Breaks ties between peers with equal merged means; returns 0 only for the same index, so
	 * distinct peers never collapse in a TreeSet.
	 */
	private static class PeerRankingsMetaDataComparator implements Comparator<PeerRankingsMetaData>, Serializable {
		
		static final long serialVersionUID = 3332351255776416503L;
		
		//
		// Constructor
		//
		
		protected PeerRankingsMetaDataComparator() {

		}
		
		//
		// Comparator interface
		//
		
		/*
		 * Orders by descending ranked count, then by ascending peer index.
		 * <0: <
		 * >0: >
		 * 0:  ==
		 * 
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(PeerRankingsMetaData peer_md1, PeerRankingsMetaData peer_md2) {
			// CRITERION 1: peers ranked more often come first
			if (peer_md1.getRankedCount() < peer_md2.getRankedCount())
				return 1;
			else if (peer_md1.getRankedCount() > peer_md2.getRankedCount())
				return -1;

			// CRITERION 2: lower peer index comes first
			if (peer_md1.idx < peer_md2.idx)
				return -1;
			else if (peer_md1.idx > peer_md2.idx)
				return 1;
			
			// Reached only when both ranked count and index match, which within one merge means
			// the same peer.
			return 0;
		} // compare()
		
	} // PeerRankingsMetaDataComparator

} // Rankings
