/*
 * Records how each supplier Peer handled one Job's consumption Tasks and ranks the suppliers by
 * that record. Every completion or cancellation goes through updatePeerPolicy. It fetches or
 * creates the supplier's SupplierReliabilityHistory, takes the Peer out of its ranking bucket,
 * updates the history and the Job totals, then files the Peer again under its changed history. Two
 * maps share this state and must agree: suppliers maps each Peer id to its history, and
 * suppliers_ranking maps history keys, in TreeMap order, to the ids holding them. rankPeers reads
 * the ranking in order and skips black-listed buckets, while toString checks the two maps against
 * each other.
 */
package lbg.peer.register.learning.consumption;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.common.math.Measurement;
import lbg.common.math.MeasurementFactory;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.service.TestPeerHandle;

public class JobConsumptionOutcomeTracker {
	
	
	// class constants
	
	// a Job is restricted to local execution once its cancelled Consumption Tasks exceed this factor times its Tasks count
	public static final float MAX_CONSUMPTION_FAILURES_FACTOR = 5F;  // multiplicative factor w.r.t. the Job Tasks count
	
	// a Supplier Peer is black-listed once its cancelled Tasks exceed this count
	public static final float MAX_SUPPLIER_FAILURES_FACTOR = 5F;
	
	
	
	// strictly-private instance variables
	
	private final String owner_peer_id;
	private final int job_id;
	
	private final int total_job_tasks;
	
	private final Map<String, SupplierReliabilityHistory> suppliers;  // reliability history of each Supplier Peer
	
	/**
	 * Inverse of suppliers, ordered by the history's natural ordering; a lookup with a live
	 * history finds the bucket whose key compares equal, not necessarily the same object.
	 */
	private final Map<SupplierReliabilityHistory, Set<String>> suppliers_ranking;
	
	/**
	 * Holds the runtimes of completed Tasks only, so its observation count follows
	 * total_completed_consumption_tasks.
	 */
	private final Measurement m_consumption_completion_runtime;
	private int total_completed_consumption_tasks;
	private int total_cancelled_consumption_tasks;
	
	
	
	// constructors
	
	public JobConsumptionOutcomeTracker (String owner_peer_id, int job_id, int total_job_tasks) throws GridException {
		super();
		
		if (owner_peer_id == null) {
			throw new GridException("JobConsumptionOutcomeTracker(): illegal Peer id");
		}
		if (job_id < 0) {
			throw new GridException("JobConsumptionOutcomeTracker(): illegal id");
		}
		// A Job needs at least one Task, which also keeps the local-execution threshold of five
		// times the Task count positive.
		if (total_job_tasks < 1) {
			throw new GridException("JobConsumptionOutcomeTracker(): illegal Job Tasks count");
		}
		
		this.owner_peer_id = owner_peer_id;
		this.job_id = job_id;
		
		this.total_job_tasks = total_job_tasks;
		
		// Both maps are TreeMaps, so every iteration below visits supplier ids and ranking keys in
		// sorted order.
		suppliers = new TreeMap<String, SupplierReliabilityHistory>();
		suppliers_ranking = new TreeMap<SupplierReliabilityHistory, Set<String>>();
		
		m_consumption_completion_runtime = MeasurementFactory.createSummarizedMeasurement("Job-level Consumption Tasks completion times");
		total_completed_consumption_tasks = 0;
		total_cancelled_consumption_tasks = 0;
	}
	
	
	
	@Override
	public synchronized String toString () {
		StringBuilder sb = new StringBuilder();
		
		sb.append("[JobConsumptionOutcomeTracker]");
		sb.append(" Job id=");
		sb.append(job_id);
		sb.append(", submitter=");
		sb.append(owner_peer_id);
		sb.append(", total Job Tasks=");
		sb.append(total_job_tasks);
		sb.append(", completed Consumption Tasks=");
		sb.append(total_completed_consumption_tasks);
		sb.append(", cancelled Consumption Tasks=");
		sb.append(total_cancelled_consumption_tasks);
		sb.append(", estimated completed Consumption Task runtime=");
		sb.append(estimateConsumptionTaskRuntime());
		
		// The description is still produced when the maps disagree; a marker is appended instead
		// of throwing.
		if (! trackerInvariant()) {
			sb.append(" (CORRUPTED JOB CONSUMPTION TRACKER)");
		}
		
		// Buckets print in ranking order, each followed by its ids.
		for (SupplierReliabilityHistory b: suppliers_ranking.keySet()) {

			sb.append("\n  ->  ");
			sb.append(b);
			sb.append("\n  ->                         { ");
			
			Set<String> peers_with_same_b = suppliers_ranking.get(b);
			
			int i = 0;
			Iterator<String> it = peers_with_same_b.iterator();
			while (it.hasNext()) {
				String supplier_peer = it.next();
				
				sb.append(supplier_peer);
				
				// The pre-increment counts the ids already written, so no separator follows the
				// last one.
				if (++i < peers_with_same_b.size()) {
					sb.append(", ");
				}
			}
			
			sb.append(" }");
		}
		
		return sb.toString();
	}
	
	
	public synchronized void trackCompletedTask (String supplier_peer, long runtime) throws GridException {
		
		// The history is updated first, so a null Peer or a negative runtime throws before the
		// runtime reaches the measurement.
		updatePeerPolicy(supplier_peer, true, runtime);
		
		m_consumption_completion_runtime.addObservation(runtime);
		// updatePeerPolicy has already raised the completed count, so the two counts match here;
		// this is checked only when assertions are enabled.
		assert (total_completed_consumption_tasks == m_consumption_completion_runtime.getObservations());
	}
	
	
	public synchronized void trackCancelledTask (String supplier_peer, long runtime) throws GridException {
		
		// Counts the cancellation against the supplier and the Job; the runtime measurement is
		// left unchanged.
		updatePeerPolicy(supplier_peer, false, runtime);
	}
	
	
	// mean plus standard deviation of the completed Consumption Tasks runtimes
	public synchronized double estimateConsumptionTaskRuntime () {
		
		// Without a completed Task there is no observation to summarize, so NaN is returned.
		if (total_completed_consumption_tasks > 0) {
			return (m_consumption_completion_runtime.getMean()+m_consumption_completion_runtime.getStandardDeviation());
		}
		else {
			return Double.NaN;
		}
	}
	
	
	public synchronized int getCompletedConsumptionTasksCount () {
		return total_completed_consumption_tasks;
	}
	
	
	public synchronized boolean shouldRestrictJobToLocalExecution () throws GridException {
		// E.g. a Job of 10 Tasks returns false at 50 cancellations and true from 51 onward, since
		// 50 > 50.0 is false.
		return (total_cancelled_consumption_tasks > MAX_CONSUMPTION_FAILURES_FACTOR*total_job_tasks);
	}
	
	
	public synchronized boolean shouldBlackListPeer (SupplierReliabilityHistory b) throws GridException {
		
		if (b == null) {
			throw new GridException("shouldBlackListPeer(): illegal behavior");
		}
		
		// A supplier with 5 cancellations passes and one with 6 is black-listed; only the
		// cancelled count is compared.
		return (b.getCancelledTasksCount() > MAX_SUPPLIER_FAILURES_FACTOR);
	}
	
	
	public synchronized boolean shouldBlackListPeer (String supplier_id) throws GridException {
		
		if (supplier_id == null) {
			throw new GridException("shouldBlackListPeer(): illegal supplier id");
		}
		
		SupplierReliabilityHistory b = suppliers.get(supplier_id);
		
		// A Peer never tracked for this Job has no history and is not black-listed.
		if (b == null) {
			return false;
		}
		else {
			return shouldBlackListPeer(b);
		}
	}


	public synchronized ArrayList<String> rankPeers () throws GridException {
		// Sized by bucket count, which is only a starting capacity because one bucket may hold
		// several ids.
		ArrayList<String> dummy = new ArrayList<String>(suppliers_ranking.size());
		
		for (SupplierReliabilityHistory b: suppliers_ranking.keySet()) {
			
			// The check uses the bucket's key, so every id in that bucket is kept or dropped
			// together.
			if (! shouldBlackListPeer(b)) {
				
				Set<String> peers_with_same_b = suppliers_ranking.get(b);
				
				Iterator<String> it = peers_with_same_b.iterator();
				// Ids within a bucket come from a TreeSet, so ties are returned in ascending id
				// order.
				while (it.hasNext()) {
					String supplier_peer = it.next();
					
					dummy.add(supplier_peer);
				}
			}
		}
		
		return dummy;
	}
	
	
	public synchronized Iterator<String> suppliers () {
		// The ids are copied into a new list, so callers iterate a snapshot that later updates do
		// not change and that iterator removals cannot alter.
		return new ArrayList<String>(suppliers.keySet()).iterator();
	}
	
	
	
	/**
	 * Runs a demo Job of 10 Tasks with five test supplier handles: three completions and one
	 * cancellation by Peer2, then 24 random events, printing the tracker before each one.
	 */
	public static void main (String[] args) {
		
		try {
			
			JobConsumptionOutcomeTracker consumption_tracker = new JobConsumptionOutcomeTracker("Consumer", 24, 10);
			
			int N = 5;
			ExternalPeerHandle[] suppliers = new ExternalPeerHandle[N];
			for (int i=0; i<N; ++i) {
				suppliers[i] = new TestPeerHandle("Peer"+i);
			}
			
			long runtime = 24;
			consumption_tracker.trackCompletedTask(suppliers[0].id(), runtime);
			consumption_tracker.trackCompletedTask(suppliers[1].id(), runtime);
			consumption_tracker.trackCompletedTask(suppliers[2].id(), runtime);
			consumption_tracker.trackCancelledTask(suppliers[2].id(), 3);
			
			for (int i=0; i<24; ++i) {
				System.out.println("*beat*");
				System.out.println(consumption_tracker);
				
				int p = CommonMath.sampleUniformDist(0, N-1);
				boolean has_completed_task = CommonMath.sampleRandomBoolean();
				System.out.println("\nPeer"+p+" "+(has_completed_task? "completed" : "cancelled")+" one Task");
				if (has_completed_task) {
					// Completion runtimes cycle through 14, 24 and 34 as i%3 goes 0, 1, 2.
					consumption_tracker.trackCompletedTask(suppliers[p].id(), runtime-10+(i%3)*10);
				}
				else {
					consumption_tracker.trackCancelledTask(suppliers[p].id(), 3);
				}
				System.out.println();
			}
			
			System.out.println(consumption_tracker);
			
		} catch(GridException e) {
			e.printStackTrace();
			System.exit(0);
		}
	}
	
	
	
	// strictly-private auxiliary methods
	
	private synchronized void updatePeerPolicy (String supplier_peer, boolean has_completed_task, long runtime) throws GridException {
		
		if (supplier_peer == null) {
			throw new GridException("updatePeerPolicy(): illegal Peer");
		}
		if (runtime < 0) {
			throw new GridException("updatePeerPolicy(): illegal runtime");
		}
		
		SupplierReliabilityHistory b = suppliers.get(supplier_peer);
		
		// On this Peer's first event a new history is created; it has no ranking entry yet, so
		// there is nothing to unrank.
		if (b == null) {
			b = new SupplierReliabilityHistory();
			
			// get has just returned null, so a non-null previous value means the map held a null
			// history for this id.
			if (suppliers.put(supplier_peer, b) != null) {
				throw new GridException("updatePeerPolicy(): corrupted data");
			}
		}
		else {
			// remove from the ranking before the history changes its ordering key
			unrankPeer(b, supplier_peer);
		}
		
		// Each event raises exactly one of the two Job totals.
		if (has_completed_task) {
			b.accountCompletedTask();
			++total_completed_consumption_tasks;
		}
		else {
			b.accountCancelledTask();
			++total_cancelled_consumption_tasks;
		}
		
		// Re-ranking after the update files the Peer under its new key; rankPeer fails if the Peer
		// is already in that bucket.
		rankPeer(b, supplier_peer);
	}
	
	
	// called only by updatePeerPolicy()
	private synchronized void rankPeer (SupplierReliabilityHistory b, String supplier_peer) throws GridException {
		
		if (b == null) {
			throw new GridException("rankPeer(): illegal behavior");
		}
		if (supplier_peer == null) {
			throw new GridException("rankPeer(): illegal Peer");
		}
		
		Set<String> peers_with_same_b = suppliers_ranking.get(b);
		
		if (peers_with_same_b == null) {
			peers_with_same_b = new TreeSet<String>();
			// The stored key is a separate object built from b, not b itself; later lookups find
			// it through TreeMap comparison.
			if (suppliers_ranking.put(new SupplierReliabilityHistory(b), peers_with_same_b) != null) {
				throw new GridException("rankPeer(): corrupted Peers ranking");
			}
		}
		
		// add returns false when the id is already present, which means an earlier unrank did not
		// happen.
		if (! peers_with_same_b.add(supplier_peer)) {
			throw new GridException("rankPeer(): corrupted Peers ranking");
		}
	}
	
	
	// called only by updatePeerPolicy()
	private synchronized void unrankPeer (SupplierReliabilityHistory b, String supplier_peer) throws GridException {
		
		if (b == null) {
			throw new GridException("unrankPeer(): illegal behavior");
		}
		if (supplier_peer == null) {
			throw new GridException("unrankPeer(): illegal Peer");
		}
		
		// This lookup compares b against the stored keys, so it must run before b changes.
		Set<String> peers_with_same_b = suppliers_ranking.get(b);
		
		if (peers_with_same_b == null) {
			throw new GridException("unrankPeer(): corrupted Peers ranking");
		}
		
		if (! peers_with_same_b.remove(supplier_peer)) {
			throw new GridException("unrankPeer(): corrupted Peers ranking");
		}
		
		// An emptied bucket is removed, so rankPeers and toString never meet a key without ids.
		if (peers_with_same_b.size() == 0) {
			if (suppliers_ranking.remove(b) == null) {
				throw new GridException("unrankPeer(): corrupted Peers ranking");
			}
		}
	}
	
	
	// called by toString()
	private synchronized boolean trackerInvariant () {
		
	// First direction: every tracked Peer has a bucket under its history, and that bucket lists
	// it.
	Iterator<String> it = suppliers.keySet().iterator();
	while (it.hasNext()) {
		String supplier_peer = it.next();
		
		SupplierReliabilityHistory b = suppliers.get(supplier_peer);
		if (b == null) {
			return false;
		}
		
		Set<String> peers_with_same_b = suppliers_ranking.get(b);
		if (peers_with_same_b == null) {
			return false;
		}
		
		if (! peers_with_same_b.contains(supplier_peer)) {
			return false;
		}
	}
	
	// Second direction: every id in a bucket has a history equal to that bucket's key, so no Peer
	// stays under a stale key.
	Iterator<SupplierReliabilityHistory> it2 = suppliers_ranking.keySet().iterator();
	while (it2.hasNext()) {
		SupplierReliabilityHistory b = it2.next();
		
		Set<String> peers_with_same_b = suppliers_ranking.get(b);
		if (peers_with_same_b == null) {
			return false;
		}
		
		Iterator<String> it3 = peers_with_same_b.iterator();
		while (it3.hasNext()) {
			String supplier_peer = it3.next();
			
			if (! suppliers.get(supplier_peer).equals(b)) {
				return false;
			}
		}
	}
	
	return true;
	}
}
