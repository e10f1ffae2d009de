package lbg.peer.register;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.peer.Peer;
import lbg.peer.register.bartering.PeerBarteringProfile;
import lbg.peer.register.learning.db.PeerInteractionsDataBase;
import lbg.peer.register.learning.db.PeerInteractionsDataBaseFactory;
import lbg.peer.register.learning.db.TaskSchedulingContext;
import lbg.peer.register.learning.db.TaskSchedulingContextFactory;
import lbg.peer.register.negotiation.PeerNegotiationProfile;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.strategy.accounting.BarteringAccountantPolicy;
import lbg.task.Task;

/**
 * Profile containing informations about a single external Peer.
 */
public class PeerProfile implements Comparable<PeerProfile> {
	
	/**
	 * Profile of a single external Peer as seen by the managed Peer. Ordering and equality go by
	 * Peer id, ignoring case.
	 */
	private final Peer managed_peer; // Managed Peer
	private final ExternalPeerHandle profiled_peer; // Profiled external Peer
	private final String id; // Profiled external Peer identifier
	// Performance profiling
	private int waiting_jobs_count; // Waiting jobs
	private int running_jobs_count; // Running jobs
	// Sub-profiles
	private final PeerNegotiationProfile negotiation_profile; // Cooperation Negotiation
	private final PeerBarteringProfile bartering_profile; // Cooperation Bartering
	private final PeerInteractionsDataBase peer_interactions_db; // Interactions data base
	// Task Scheduling context factory
	private final TaskSchedulingContextFactory tscf; // Consumer/Supplier transfers
	
	// Lazily computed hash code (Integer.MIN_VALUE means not yet computed)
	private int hashcode;
	
	
	/**
	 * Instantiates a new Peer Profile.
	 * @param managed_peer Managed Peer
	 * @param profiled_peer Profiled external Peer
	 * @param accountant Bartering actions accountant
	 * @throws GridException if an argument is null
	 */
	public PeerProfile(Peer managed_peer, ExternalPeerHandle profiled_peer, BarteringAccountantPolicy accountant) 
		throws GridException {
		
		if ( managed_peer == null )
			throw new GridException("PeerProfile(): illegal managed Peer");
		if ( profiled_peer == null )
			throw new GridException("PeerProfile(): illegal profiled Peer");
		if ( accountant == null )
			throw new GridException("PeerProfile(): illegal Accountant");
		
		this.managed_peer = managed_peer;
		this.profiled_peer = profiled_peer;
		// The id is read once from the handle and kept for ordering, equality and hashing.
		id = this.profiled_peer.id();
		// Job execution profiling
		waiting_jobs_count = 0;
		running_jobs_count = 0;
		// Holistic Profiling
		negotiation_profile = new PeerNegotiationProfile(this.managed_peer, this.profiled_peer);
		bartering_profile = new PeerBarteringProfile(this.managed_peer, this.profiled_peer, accountant);
		// Instantiates the Peer Interactions DB
		PeerInteractionsDataBaseFactory peer_interactions_db_factory = new PeerInteractionsDataBaseFactory();
		peer_interactions_db = peer_interactions_db_factory.createPeerInteractionsDataBase(this.managed_peer, this.profiled_peer);
		// Needs peer_interactions_db from the line above. It receives this before the constructor
		// has finished.
		tscf = peer_interactions_db.createTaskSchedulingContextFactory(this);
	
		// Integer.MIN_VALUE marks the hash as not yet computed.
		hashcode = Integer.MIN_VALUE;
	}
	
	// Empty profile with no Peer attached
	PeerProfile() throws GridException {
		
		managed_peer = null;
		profiled_peer = null;
		id = null;
		// Job execution profiling
		waiting_jobs_count = 0;
		running_jobs_count = 0;
		// Holistic Profiling
		negotiation_profile = null;
		bartering_profile = null;
		peer_interactions_db = null;
		tscf = null;
	}
	
	
	public synchronized String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("[PeerProfile of ");
		sb.append(profiled_peer.id());
		sb.append(",  by ");
		sb.append(managed_peer.id());
		sb.append("]");
		sb.append("\n  ->  ");
		sb.append(bartering_profile);
		sb.append("\n  ->  ");
		sb.append(negotiation_profile);
		sb.append("\n  ->  ");
		sb.append(peer_interactions_db);

		return sb.toString();
	}
	
	// Profile identified by Peer id
	public int compareTo(PeerProfile other) {
		
		String self_id = id;
		String other_id = other.id();
		return self_id.compareToIgnoreCase(other_id);
	}
	
	
	public boolean equals(Object obj) {
		
		if ( !(obj instanceof PeerProfile) )
			return false;
		
		return this.compareTo((PeerProfile)obj) == 0;
	}
	
	
	public int hashCode() {
		
		// If the generated hash is itself Integer.MIN_VALUE, it is simply recomputed on each call.
		if ( hashcode == Integer.MIN_VALUE )
			hashcode = CommonMath.generateHashCode(CommonStringHandling.foldCase(id));
		return hashcode;
	}
	
	
	///*///*///*///*///*///*
	///		SERVICES	///
	///*///*///*///*///*///*
	
	// Profile identification
	public String id() {
		
		return id;
	}
	
	// Peer Handle getter
	public ExternalPeerHandle getHandle() {
		
		return profiled_peer;
	}
	
	// Holistic Profiling getters
	public PeerNegotiationProfile getNegotiationProfile() {
		
		return negotiation_profile;
	}
	
	public PeerBarteringProfile getBarteringProfile() {
		
		return bartering_profile;
	}
	
	// Peer Interactions DB
	public PeerInteractionsDataBase getInteractionsDataBase() throws GridException {

		return peer_interactions_db;
	}

	
	///*///*///*///*///*///*
	///	 STATE SERVICES		///
	///*///*///*///*///*///*
	
	// Remote waiting Job execution profiling
	public synchronized int getWaitingJobsCount() throws GridException {
		
		return waiting_jobs_count;
	}
	
	public synchronized int increaseWaitingJobsCount() throws GridException {
		
		return ++waiting_jobs_count;
	}
	
	public synchronized int decreaseWaitingJobsCount() throws GridException {
		
		// The count never goes below zero. A decrease at zero throws and leaves the count
		// unchanged.
		if ( waiting_jobs_count == 0 )
			throw new GridException("decreaseWaitingJobsCount(): illegal operation");
		
		return --waiting_jobs_count;
	}
	
	// Remote running Job execution profiling
	public synchronized int getRunningJobsCount() throws GridException {
		
		return running_jobs_count;
	}

	public synchronized int increaseRunningJobsCount() throws GridException {
		
		return ++running_jobs_count;
	}
	
	public synchronized int decreaseRunningJobsCount() throws GridException {
		
		// Same zero floor as the waiting jobs count.
		if ( running_jobs_count == 0 )
			throw new GridException("decreaseRunningJobsCount(): illegal operation");
		
		return --running_jobs_count;
	}

	
	///*///*///*///*//*///*///*
	///	Task Scheduling Service 	///
	///*///*///*///*//*///*///*
	
	public synchronized TaskSchedulingContext createConsumptionTaskSchedulingContext(Task t) throws GridException {
		
		// Synchronized on this profile, so context creation for one Peer is serialized.
		return tscf.createConsumptionTaskSchedulingContext(t);
	}
	
	public synchronized TaskSchedulingContext createSupplyingTaskSchedulingContext(Task t) throws GridException {
		
		return tscf.createSupplyingTaskSchedulingContext(t);
	}


}
