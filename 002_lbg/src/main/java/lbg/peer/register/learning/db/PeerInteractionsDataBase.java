package lbg.peer.register.learning.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.qms.RequestType;
import lbg.peer.register.PeerProfile;
import lbg.peer.service.ExternalPeerHandle;
import lbg.task.TaskOutcome;

/**
 * The past Task interactions of a managed Peer with one profiled Peer: per Task, its features
 * (nominal runtime, input data size), the observed outcome and how long it ran. It predicts the
 * outcome of a new Task by a majority vote of the most similar past Tasks of the same type,
 * answering TASK_SUCCESS when there is no history or on a tie.
 */
public class PeerInteractionsDataBase {
	
	/**
	 * Most recent interactions kept per Request type.
	 */
	public static final int MAX_STORED_INTERACTIONS = 100;
	
	/**
	 * Number of nearest past Tasks that vote on a prediction.
	 */
	public static final int NEAREST_NEIGHBOURS = 5;
	
	private final Peer managed_peer;
	private final ExternalPeerHandle profiled_peer;
	
	private final LinkedList<Interaction> consumption_interactions;
	private final LinkedList<Interaction> supplying_interactions;
	
	public PeerInteractionsDataBase(Peer managed_peer, ExternalPeerHandle profiled_peer) throws GridException {
		
		if ( managed_peer == null )
			throw new GridException("PeerInteractionsDataBase(): illegal managed Peer");
		if ( profiled_peer == null )
			throw new GridException("PeerInteractionsDataBase(): illegal profiled Peer");
		
		this.managed_peer = managed_peer;
		this.profiled_peer = profiled_peer;
		
		consumption_interactions = new LinkedList<Interaction>();
		supplying_interactions = new LinkedList<Interaction>();
	}
	
	public synchronized String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("[PeerInteractionsDataBase of ");
		sb.append(profiled_peer.id());
		sb.append(",  by ");
		sb.append(managed_peer.id());
		sb.append("]");
		sb.append(" Consumption interactions=");
		sb.append(consumption_interactions.size());
		sb.append(" (failed ");
		sb.append(countFailures(consumption_interactions));
		sb.append("), Supplying interactions=");
		sb.append(supplying_interactions.size());
		sb.append(" (failed ");
		sb.append(countFailures(supplying_interactions));
		sb.append(")");
		
		return sb.toString();
	}
	
	/**
	 * The profile receives the factory while it is still being built: only its reference is kept.
	 */
	public TaskSchedulingContextFactory createTaskSchedulingContextFactory(PeerProfile profile) throws GridException {
		return new TaskSchedulingContextFactory(this, profile);
	}
	
	/*
	 * records one observed interaction, dropping the oldest one beyond the bound
	 */
	synchronized void storeInteraction(RequestType type, long nominal_runtime, long input_size, TaskOutcome outcome, long duration) throws GridException {
		
		if ( outcome == null )
			throw new GridException("storeInteraction(): illegal Task outcome");
		if ( duration < 0 )
			throw new GridException("storeInteraction(): illegal duration");
		
		LinkedList<Interaction> interactions = interactionsOf(type);
		interactions.addLast(new Interaction(nominal_runtime, input_size, outcome, duration));
		if ( interactions.size() > MAX_STORED_INTERACTIONS )
			interactions.removeFirst();
	}
	
	/*
	 * majority vote of the NEAREST_NEIGHBOURS past Tasks closest in nominal runtime and input
	 * size; success without history or on a tie
	 */
	synchronized TaskOutcome predictOutcome(RequestType type, final long nominal_runtime, final long input_size) throws GridException {
		
		ArrayList<Interaction> neighbours = new ArrayList<Interaction>(interactionsOf(type));
		if ( neighbours.isEmpty() )
			return TaskOutcome.TASK_SUCCESS;
		
		// stable sort: among equally distant Tasks the older ones come first, then the cut keeps
		// the most similar ones
		Collections.sort(neighbours, new Comparator<Interaction>() {
			public int compare(Interaction i1, Interaction i2) {
				return Double.compare(i1.distance(nominal_runtime, input_size), i2.distance(nominal_runtime, input_size));
			}
		});
		
		int failures = 0;
		int successes = 0;
		for ( int i = 0; i < neighbours.size() && i < NEAREST_NEIGHBOURS; i++ ) {
			if ( neighbours.get(i).outcome == TaskOutcome.TASK_FAILURE )
				failures++;
			else
				successes++;
		}
		
		return (failures > successes) ? TaskOutcome.TASK_FAILURE : TaskOutcome.TASK_SUCCESS;
	}
	
	private LinkedList<Interaction> interactionsOf(RequestType type) throws GridException {
		
		if ( type == RequestType.CONSUMPTION_TASK )
			return consumption_interactions;
		if ( type == RequestType.SUPPLYING_TASK )
			return supplying_interactions;
		throw new GridException("interactionsOf(): illegal Request type " + type);
	}
	
	private static int countFailures(LinkedList<Interaction> interactions) {
		
		int failures = 0;
		for ( Interaction i : interactions )
			if ( i.outcome == TaskOutcome.TASK_FAILURE )
				failures++;
		return failures;
	}
	
	private static class Interaction {
		
		public final long nominal_runtime;
		public final long input_size;
		public final TaskOutcome outcome;
		public final long duration;
		
		public Interaction(long nominal_runtime, long input_size, TaskOutcome outcome, long duration) {
			this.nominal_runtime = nominal_runtime;
			this.input_size = input_size;
			this.outcome = outcome;
			this.duration = duration;
		}
		
		/*
		 * sum of the relative differences of the two features, each in [0, 1]
		 */
		public double distance(long other_nominal_runtime, long other_input_size) {
			return relativeDifference(nominal_runtime, other_nominal_runtime) + relativeDifference(input_size, other_input_size);
		}
		
		private static double relativeDifference(long a, long b) {
			long m = Math.max(Math.abs(a), Math.abs(b));
			return (m == 0) ? 0. : ((double) Math.abs(a - b)) / m;
		}
	}
}
