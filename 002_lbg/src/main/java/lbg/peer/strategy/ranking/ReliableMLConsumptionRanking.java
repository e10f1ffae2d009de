package lbg.peer.strategy.ranking;

import java.io.Serializable;
import java.util.Comparator;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.peer.register.PeerProfile;
import lbg.peer.register.learning.db.TaskSchedulingContext;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;
import lbg.task.Task;
import lbg.task.TaskOutcome;

/**
 * Orders all pending grantors so that those predicted to succeed come first, then by descending
 * favors balance. Each grantor's TaskSchedulingContext for the task is kept alongside its index.
 */
public class ReliableMLConsumptionRanking extends CommonRanking {

	//
	// Data members
	//

	private final TaskSchedulingContext[] peers_prediction; // mapping : ranking -> TSC
	/**
	 * Parallel to peers_prediction: entry k of each refers to the same grantor.
	 */
	private final int[] peers_ranking;	// mapping : ranking -> peer index
	private final int ranked_peers;
	private final int unranked_peers;
	private final int blacklisted_peers;


	//
	// Constructor
	//

	/**
	 * Rank Remote Peers according to the TSC of the Learning/DB, taking into account
	 * reliability only
	 * 
	 * @param c_g The target Consumption grants container
	 * @param t The target Task
	 * 
	 * @throws GridException
	 */
	public ReliableMLConsumptionRanking(ConsumptionGrantsContainer c_g, Task t)
	throws GridException {
		this(c_g, t, false);
	}

	/**
	 * Rank Remote Peers according to the TSC of the Learning/DB, taking into account
	 * reliability only
	 * 
	 * @param c_g The target Consumption grants container
	 * @param t The target Task
	 * 
	 * @param keep_only_best_tsc if true only the best TSC will be returned along with its Peer
	 * 
	 * @throws GridException
	 */
	public ReliableMLConsumptionRanking(ConsumptionGrantsContainer c_g, Task t, boolean keep_only_best_tsc) 
	throws GridException {
		if (c_g == null) {
			throw new GridException("ReliableMLConsumptionRanking(): illegal Consumption Grants Container");
		}
		if (t == null) {
			throw new GridException("ReliableMLConsumptionRanking(): illegal Task");
		}

		TreeSet<ReliabilityKey> peers_ranking_set = new TreeSet<ReliabilityKey>(new DecreasingReliabilityComparator());
		for (Integer idx : c_g.pendingGrantorsIndex()) {
			PeerProfile peer_profile = c_g.grantorProfile(idx);
			// A fresh TaskSchedulingContext is built per grantor for t. ReliabilityKey reads its
			// predicted outcome once, at construction.
			TaskSchedulingContext tsc = peer_profile.createConsumptionTaskSchedulingContext(t);
			double favors_balance = peer_profile.getBarteringProfile().getFavorsBalance();
			ReliabilityKey key = new ReliabilityKey(tsc, favors_balance, idx);
			peers_ranking_set.add(key);
		}
		int s = peers_ranking_set.size();
		// The comparator returns 0 only for the same index, so a size mismatch means
		// pendingGrantorsIndex held a repeated index.
		if (s != c_g.pendingGrantorsIndex().size()) {
			throw new GridException("ReliableMLConsumptionRanking(): corrupted data");
		}

		
		// Requires at least one pending grantor, because TreeSet.first() throws
		// NoSuchElementException on an empty set.
		if (keep_only_best_tsc) {
			// keep only the most reliable Peer
			ranked_peers = 1;
			unranked_peers = s - 1;
			blacklisted_peers = 0;
			peers_ranking = new int[1];
			peers_prediction = new TaskSchedulingContext[1];
			ReliabilityKey best_key = peers_ranking_set.first();
			peers_ranking[0] = best_key.i;
			peers_prediction[0] = best_key.tsc;
		} else {
			// rank all pending grantors
			ranked_peers = s;
			unranked_peers = 0;
			blacklisted_peers = 0;
			peers_ranking = new int[s];
			peers_prediction = new TaskSchedulingContext[s];
			int idx = 0;
			for (ReliabilityKey key : peers_ranking_set) {
				peers_ranking[idx] = key.i;
				peers_prediction[idx] = key.tsc;
				idx++;
			}
		}
	}


	//
	// Operations
	//

	/*
	 * (non-Javadoc)
	 * @see lbg.peer.strategy.ranking.Ranking#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("[ReliableMLConsumptionRanking]");

		return sb.toString();
	}
	
	/**
	 * Aligned with peersRanking(): entry k is the prediction for the grantor at rank k.
	 */
	public TaskSchedulingContext[] peersPrediction() {
		return peers_prediction;
	}

	/*
	 * (non-Javadoc)
	 * @see lbg.peer.strategy.ranking.Ranking#peersRanking()
	 */
	@Override
	public int[] peersRanking() {
		return peers_ranking;
	}

	/*
	 * (non-Javadoc)
	 * @see lbg.peer.strategy.ranking.Ranking#getRankedPeerCount()
	 */
	@Override
	public int getRankedPeerCount() {
		return ranked_peers;
	}

	/*
	 * (non-Javadoc)
	 * @see lbg.peer.strategy.ranking.Ranking#getUnrankedPeerCount()
	 */
	@Override
	public int getUnrankedPeerCount() {
		return unranked_peers;
	}

	/*
	 * (non-Javadoc)
	 * @see lbg.peer.strategy.ranking.Ranking#getBlacklistedPeerCount()
	 */
	public int getBlacklistedPeerCount() {
		return blacklisted_peers;
	}


	//
	// Non-Public Data Types
	//

	private static class ReliabilityKey {
		public TaskSchedulingContext tsc;
		public TaskOutcome predicted_task_outcome;
		public double fb;
		public int i;

		public ReliabilityKey(TaskSchedulingContext tsc, double fb, int i) {
			this.tsc = tsc;
			this.predicted_task_outcome = tsc.predictedTaskOutcome();
			this.fb = fb;
			this.i = i;
		}
	} // ReliabilityKey

	private static class DecreasingReliabilityComparator implements Comparator<ReliabilityKey>, Serializable {

		static final long serialVersionUID = 7958425965755637398L;

		//
		// Constructor
		//

		public DecreasingReliabilityComparator() {

		}

		//
		// Comparator interface
		//

		public int compare(ReliabilityKey k1, ReliabilityKey k2) {
			if (k1.predicted_task_outcome == k2.predicted_task_outcome) {
				// predicted outcomes are the same

				if (k1.fb < k2.fb) { // <, not <=
					return 1;
				} else if (k1.fb > k2.fb) {
					return -1;
				}
				// Distinct indexes never compare equal, which keeps every grantor in the TreeSet.
				return k1.i == k2.i ? 0 : -1;
			}
			// A predicted TASK_SUCCESS sorts ahead of any other outcome.
			return (k1.predicted_task_outcome == TaskOutcome.TASK_SUCCESS) ? -1 : 1;
		} // compare()

	} //DecreasingReliabilityComparator

} // ReliableMLConsumptionRanking
