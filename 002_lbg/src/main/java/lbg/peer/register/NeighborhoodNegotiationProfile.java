/*
 * Tracks the managed peer's negotiation traffic with its neighbors in two roles. As supplier it
 * gathers incoming supplying requests into a candidate set, and as consumer it gathers incoming
 * consumption grants into another. Each accounting call looks the peer up in the register,
 * forwards the task count to that peer's PeerNegotiationProfile, and adds it to aggregate totals
 * here. A batch is released when a count or time threshold is met: callers poll couldEvaluate...,
 * then drain with getReceived..., which empties the set and resets its timestamp. Every method
 * except the constructor synchronizes on this object.
 */
package lbg.peer.register;

import java.util.Iterator;
import java.util.TreeMap;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.peer.Peer;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;
import lbg.peer.register.negotiation.PeerNegotiationProfile;
import lbg.peer.register.negotiation.SupplyingRequestsContainer;

public class NeighborhoodNegotiationProfile {
	// Neighborhood profiling thresholds
	private final int REQUESTORS_COUNT_THRESHOLD;
	/**
	 * Seconds, compared against LightweightBarteringGrid.getTime() plus requestors_set_timestamp
	 * to release a batch that never reaches the count threshold.
	 */
	private final int REQUESTORS_TIME_THRESHOLD;
	private final int GRANTORS_COUNT_THRESHOLD;
	private final int GRANTORS_TIME_THRESHOLD;
	/**
	 * Seconds that must pass after the last sent supplying request before
	 * couldGenerateSupplyingRequests returns true again.
	 */
	private final int REQUEST_SUPPLYING_TIME_THRESHOLD;
	
	private Peer managed_peer; // Managed Peer
	private PeerRegister grid_register; // Grid's register
	
	// Candidate Requestors for Supplying
	private TreeMap<String, PeerProfile> supplying_requestors;
	/**
	 * Time the first request of the current batch arrived, or -1 while the batch is empty; later
	 * requests in the same batch leave it unchanged.
	 */
	private long requestors_set_timestamp;
	/**
	 * Counts every addReceivedSupplyingRequest call, so a peer that requests twice counts twice
	 * even though the map keeps one entry for it.
	 */
	private long total_supplying_requestors;
	
	// Sum of Received Requests for Supplying
	private long total_received_supplying_requests;
	/**
	 * Incremented once per accountSentConsumptionGrants call, whatever the task count.
	 */
	private long total_consumption_grants_receivers;
	private long total_sent_consumption_grants;
	
	// Requests for Supplying issuing handling
	private long request_supplying_timestamp;
	/**
	 * Incremented once per accountSentSupplyingRequests call; request_supplying_timestamp is
	 * updated alongside it.
	 */
	private long total_potential_suppliers;
	
	// Sum of Sent Requests for Supplying
	private long total_sent_supplying_requests;
	
	// Candidate Grantors for Consumption
	private TreeMap<String, PeerProfile> consumption_grantors;
	/**
	 * Time the first grant of the current batch arrived, or -1 while consumption_grantors is
	 * empty.
	 */
	private long grantors_set_timestamp;
	private long total_consumption_grantors;
	
	// Sum of Received Consumption Grants
	private long total_received_consumption_grants;
	/**
	 * Grows by exactly one per accountUsedConsumptionGrant call.
	 */
	private long total_used_consumption_grants;
	
	
	/**
	 * The thresholds are read from the configuration once here and held as final ints for the life
	 * of the object.
	 */
	public NeighborhoodNegotiationProfile(Peer managed_peer, PeerRegister grid_register,
	 PeerStrategyConfiguration peer_strategy_config) throws GridException {		
		
		if ( managed_peer == null )
			throw new GridException("NeighborhoodNegotiationProfile(): illegal Peer");
		if ( grid_register == null )
			throw new GridException("NeighborhoodNegotiationProfile(): illegal PeerRegister");
		if ( peer_strategy_config == null )
			throw new GridException("NeighborhoodNegotiationProfile(): illegal Peer Strategy configuration");
		
		// Peer Strategy initialization
		REQUESTORS_COUNT_THRESHOLD = peer_strategy_config.REQUESTORS_COUNT_THRESHOLD(); // [#] 
		REQUESTORS_TIME_THRESHOLD = peer_strategy_config.REQUESTORS_TIME_THRESHOLD(); // [s]
		GRANTORS_COUNT_THRESHOLD = peer_strategy_config.GRANTORS_COUNT_THRESHOLD(); //[#]
		GRANTORS_TIME_THRESHOLD = peer_strategy_config.GRANTORS_TIME_THRESHOLD(); // [s]
		REQUEST_SUPPLYING_TIME_THRESHOLD = peer_strategy_config.REQUEST_SUPPLYING_TIME_THRESHOLD(); // [s]
		
		this.managed_peer = managed_peer;
		this.grid_register = grid_register;
		
		supplying_requestors = new TreeMap<String, PeerProfile>();
		// The value -1 is harmless in couldEvaluateSupplyingRequests because the time test there
		// also requires a non-empty set.
		requestors_set_timestamp = -1;
		total_supplying_requestors = 0;
		
		// [#]
		total_received_supplying_requests = 0;
		// [#]
		total_consumption_grants_receivers = 0;
		// [#]
		total_sent_consumption_grants = 0;
		
		// Requests for Supplying issuing handling
		request_supplying_timestamp = -1;
		// [#]
		total_potential_suppliers = 0;
		// [#]
		total_sent_supplying_requests = 0;
		
		consumption_grantors = new TreeMap<String, PeerProfile>();
		// Same convention as requestors_set_timestamp: -1 means no grant batch is pending.
		grantors_set_timestamp = -1;
		// [#]
		total_consumption_grantors = 0;
		
		// [#]
		total_received_consumption_grants = 0;
		// [#]
		total_used_consumption_grants = 0;
	}
	
	
	/**
	 * Besides building the text, sums the per-peer counters over the whole register and asserts
	 * they equal the aggregate totals here; those checks run only when the JVM has assertions
	 * enabled.
	 */
	public synchronized String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("[NeighborhoodNegotiationProfile ");
		sb.append(managed_peer.id());
		sb.append("]");
		
		sb.append("\n  ->  Requestors count threshold ");
		sb.append("(to evaluate Supplying Requests) = ");
		sb.append(REQUESTORS_COUNT_THRESHOLD);
		
		sb.append("\n  ->  Requestors time  threshold ");
		sb.append("(to evaluate Supplying Requests) = ");
		sb.append(REQUESTORS_TIME_THRESHOLD);
		sb.append(" s");
		
		sb.append("\n  ->  Grantors   count threshold ");
		sb.append("(to evaluate Consumption Grants) = ");
		sb.append(GRANTORS_COUNT_THRESHOLD);
		
		sb.append("\n  ->  Grantors   time  threshold ");
		sb.append("(to evaluate Consumption Grants) = ");
		sb.append(GRANTORS_TIME_THRESHOLD);
		sb.append(" s");
		
		sb.append("\n  ->  previous reception of Supplying Requests at t = ");
		sb.append(requestors_set_timestamp);
		sb.append(" s");
		sb.append(" (outstanding Peers: ");
		sb.append(supplying_requestors.size());
		sb.append(")");
		
		sb.append("\n  ->  previous reception of Consumption Grants at t = ");
		sb.append(grantors_set_timestamp);
		sb.append(" s");
		sb.append(" (outstanding Peers: ");
		sb.append(consumption_grantors.size());
		sb.append(")");
		
		sb.append("\n  ->  previous sending   of Supplying Requests at t = ");
		sb.append(request_supplying_timestamp);
		sb.append(" s");
		
		sb.append("\n  ->  ");
		sb.append("(Supplier role) granted Supplying Requests=");
		sb.append(total_sent_consumption_grants);
		sb.append("/");
		sb.append(total_received_supplying_requests);
		sb.append(" (");
		// CommonMath.div_label with factor 100.0 renders the grant ratio as a percentage label.
		sb.append(CommonMath.div_label(total_sent_consumption_grants, total_received_supplying_requests, 100.0));
		sb.append("%)");
		
		sb.append("\n  ->  ");
		sb.append("(Consumer role) used Consumption Grants=");
		sb.append(total_used_consumption_grants);
		sb.append("/");
		sb.append(total_received_consumption_grants);
		sb.append(" (");
		sb.append(CommonMath.div_label(total_used_consumption_grants, total_received_consumption_grants, 100.0));
		sb.append("%)");
		
		sb.append("\n  ->  ");
		sb.append("(Consumer role) received Consumption Grants=");
		sb.append(total_received_consumption_grants);
		sb.append("/");
		sb.append(total_sent_supplying_requests);
		sb.append(" (");
		sb.append(CommonMath.div_label(total_received_consumption_grants, total_sent_supplying_requests, 100.0));
		sb.append("%)");
		
		
		Iterator<PeerProfile> peer_profiles = grid_register.getProfiles();
		
		// Peers
		int peers_count = 0;
		// Temporary counters
		long tmp_total_sent_consumption_grants = 0;
		long tmp_total_received_supplying_requests = 0;
		long tmp_total_used_consumption_grants = 0;
		long tmp_total_sent_supplying_requests = 0;
		long tmp_total_received_consumption_grants = 0;
		while ( peer_profiles.hasNext() ) {
			PeerProfile peer_profile = peer_profiles.next();
			
			// Update working counters
			PeerNegotiationProfile negotiation_profile = peer_profile.getNegotiationProfile();
			tmp_total_sent_consumption_grants += negotiation_profile.getTotalSentConsumptionGrants();
			tmp_total_received_supplying_requests += negotiation_profile.getTotalReceivedSupplyingRequests();
			tmp_total_used_consumption_grants += negotiation_profile.getTotalUsedConsumptionGrants();
			tmp_total_sent_supplying_requests += negotiation_profile.getTotalSentSupplyingRequests();
			tmp_total_received_consumption_grants += negotiation_profile.getTotalReceivedConsumptionGrants();
			
			peers_count++;
		}
		// Confirms the iterator visited exactly as many profiles as the register reports.
		assert(peers_count == grid_register.size());
		// Consistence Assertions
		assert(tmp_total_sent_consumption_grants == total_sent_consumption_grants);
		assert(tmp_total_received_supplying_requests == total_received_supplying_requests);
		assert(tmp_total_used_consumption_grants == total_used_consumption_grants);
		assert(tmp_total_sent_supplying_requests == total_sent_supplying_requests);
		assert(tmp_total_received_consumption_grants == total_received_consumption_grants);
				
		return sb.toString();
	}
	
	
	///*///*///*///*///*///*
	///		SUPPLIER	///
	///*///*///*///*///*///*
	
	public synchronized void addReceivedSupplyingRequest(String peer_id, int tasks_count) throws GridException {
		
		// Peer Profiling
		PeerProfile peer_profile = grid_register.getProfile(peer_id);
		if ( peer_profile == null )
			throw new GridException("addReceivedSupplyingRequest(): illegal Peer " + peer_id);
		// Requested Tasks count
		if ( tasks_count <= 0 )
			throw new GridException("addReceivedSupplyingRequest(): illegal Tasks count");
		
		// Peer's Negotiation profiling
		PeerNegotiationProfile negotiation_profile = peer_profile.getNegotiationProfile();
		// The per-peer profile is updated before the candidate set, so it is recorded even for a
		// peer already pending in this batch.
		negotiation_profile.setReceivedSupplyingRequests(tasks_count);
		
		// Candidate Peers profiling
		if ( supplying_requestors.size() == 0 )
			// Request timestamp profiling
			requestors_set_timestamp = LightweightBarteringGrid.getTime();
		// Keyed by peer id, so a repeated request from the same peer within one batch replaces its
		// entry and does not raise the set size used by the count threshold.
		supplying_requestors.put(peer_id, peer_profile);
		
		// Aggregate profiling
		total_supplying_requestors++;
		total_received_supplying_requests += tasks_count;
	}
	
	
	/**
	 * Returns distinct pending peers in the current batch, not requested tasks.
	 */
	public synchronized int countReceivedSupplyingRequests() throws GridException {
		
		return supplying_requestors.size();
	}
	
	
	public synchronized boolean couldEvaluateSupplyingRequests() throws GridException {	
		int s = supplying_requestors.size();
		// Example with count threshold 3, time threshold 5, and the first request at t=10 from one
		// peer: false at t=14, true at t=15, or true as soon as a third distinct peer is added.
		return ( s >= REQUESTORS_COUNT_THRESHOLD ) ||  
				( (s > 0) && (LightweightBarteringGrid.getTime() >= requestors_set_timestamp + REQUESTORS_TIME_THRESHOLD) );
	}
	
	
	public synchronized SupplyingRequestsContainer getReceivedSupplyingRequests() throws GridException {
		
		if ( supplying_requestors.size() == 0 )
			return null;
		
		// Accumulated Supplying Requests
		SupplyingRequestsContainer src = new SupplyingRequestsContainer(supplying_requestors.values(), supplying_requestors.size());
		
		// Reinitialization of Candidate Peers profiling data structures
		requestors_set_timestamp = -1;
		// Clearing plus the timestamp reset starts a new batch; the next
		// addReceivedSupplyingRequest sets a fresh timestamp.
		supplying_requestors.clear();
		
		return src;
	}
	
	
	/**
	 * Only updates counters; the candidate set and its timestamp are untouched.
	 */
	public synchronized void accountSentConsumptionGrants(String peer_id, int tasks_count) throws GridException {
		
		// Peer Profiling
		PeerProfile peer_profile = grid_register.getProfile(peer_id);
		if ( peer_profile == null )
			throw new GridException("accountSentConsumptionGrants(): illegal Peer " + peer_id);
		// Requested Tasks count
		if ( tasks_count <= 0 )
			throw new GridException("accountSentConsumptionGrants(): illegal Tasks count");
		
		// Peer's Negotiation profiling
		PeerNegotiationProfile negotiation_profile = peer_profile.getNegotiationProfile();
		negotiation_profile.accountSentConsumptionGrants(tasks_count);
		
		// Aggregate profiling
		total_consumption_grants_receivers++;
		total_sent_consumption_grants += tasks_count;
	}
	
	
	///*///*///*///*///*///*
	///		CONSUMER	///
	///*///*///*///*///*///*
	
	public synchronized boolean couldGenerateSupplyingRequests() throws GridException {
		
		// With the initial -1 and a threshold of 10 this holds from t=9. After a send at t=100 it
		// stays false until t=110.
		return LightweightBarteringGrid.getTime() >= request_supplying_timestamp + REQUEST_SUPPLYING_TIME_THRESHOLD;
	}
	
	
	public synchronized void accountSentSupplyingRequests(String peer_id, int tasks_count) throws GridException {
		
		// Peer Profiling
		PeerProfile peer_profile = grid_register.getProfile(peer_id);
		if ( peer_profile == null )
			throw new GridException("accountSentSupplyingRequests(): illegal Peer " + peer_id);
		// Requested Tasks count
		if ( tasks_count <= 0 )
			throw new GridException("accountSentSupplyingRequests(): illegal Tasks count");
		
		// Peer's Negotiation profiling
		PeerNegotiationProfile negotiation_profile = peer_profile.getNegotiationProfile();
		// Tasks must be at least 1; the per-peer counter is bumped before the aggregates so both
		// stay in step for the toString assertions.
		negotiation_profile.accountSentSupplyingRequests(tasks_count);
		
		// Aggregate profiling
		total_potential_suppliers++;
		// The timestamp set just below records the latest send, so the threshold acts as a
		// cooldown from the most recent request rather than from the first.
		total_sent_supplying_requests += tasks_count;			
		// Request timestamp profiling
		request_supplying_timestamp = LightweightBarteringGrid.getTime();
	}
	
	
	/**
	 * Mirrors addReceivedSupplyingRequest for the consumer role, filling consumption_grantors
	 * instead of supplying_requestors.
	 */
	public synchronized void addReceivedConsumptionGrant(String peer_id, int tasks_count) throws GridException {
		
		// Peer Profiling
		PeerProfile peer_profile = grid_register.getProfile(peer_id);
		if ( peer_profile == null )
			throw new GridException("addReceivedConsumptionGrant(): illegal Peer " + peer_id);
		// Granted Tasks count
		if ( tasks_count <= 0 )
			throw new GridException("addReceivedConsumptionGrant(): illegal Tasks count");
		
		// Peer's Negotiation profiling
		PeerNegotiationProfile negotiation_profile = peer_profile.getNegotiationProfile();
		// Per-peer grant count is recorded before the peer joins the candidate set.
		negotiation_profile.setConsumptionGrantsCount(tasks_count);
		
		// Candidate Peers profiling
		if ( consumption_grantors.size() == 0 )
			// Grant timestamp profiling
			grantors_set_timestamp = LightweightBarteringGrid.getTime();
		// One entry per peer id; a second grant from the same peer in a batch replaces the entry,
		// while the totals still grow.
		consumption_grantors.put(peer_id, peer_profile);
		
		// Aggregate profiling
		total_received_consumption_grants += tasks_count;
		// Counts calls, not distinct grantors.
		total_consumption_grantors++;
	}

	
	public synchronized int countReceivedConsumptionGrants() throws GridException {
		
		return consumption_grantors.size();
	}

	
	public synchronized boolean couldEvaluateConsumptionGrants() throws GridException {
		
		int s = consumption_grantors.size();
		// Example with count threshold 2, time threshold 4, and one grant at t=20: true at t=24,
		// or immediately when a second distinct peer grants.
		return ( s >= GRANTORS_COUNT_THRESHOLD ) || 
				( (s > 0) && (LightweightBarteringGrid.getTime() >= grantors_set_timestamp + GRANTORS_TIME_THRESHOLD) );
	}
	
	
	public synchronized ConsumptionGrantsContainer getReceivedConsumptionGrants() throws GridException {
		
		// Returns null on an empty batch; otherwise the container is built before the set and
		// timestamp are reset.
		if ( consumption_grantors.size() == 0 )			
			return null;
		
		// Accumulated Consumption Grants
		ConsumptionGrantsContainer cgc = new ConsumptionGrantsContainer(
				consumption_grantors.values(), consumption_grantors.size()
				);
		
		// Reinitialization of Candidate Peers profiling data structures
		grantors_set_timestamp = -1;
		consumption_grantors.clear();
		
		return cgc;
	}
	
	
	/**
	 * Each call accounts exactly one used grant, both on the peer's profile and in
	 * total_used_consumption_grants.
	 */
	public synchronized void accountUsedConsumptionGrant(String peer_id) throws GridException {
		
		final int tasks_count = 1;
		
		// Peer Profiling
		PeerProfile peer_profile = grid_register.getProfile(peer_id);
		if ( peer_profile == null )
			throw new GridException("accountUsedConsumptionGrant(): illegal Peer " + peer_id);
		// Used Tasks count
		if ( tasks_count <= 0 )
			throw new GridException("accountUsedConsumptionGrant(): illegal Tasks count");
		
		// Peer's Negotiation profiling
		PeerNegotiationProfile negotiation_profile = peer_profile.getNegotiationProfile();
		negotiation_profile.accountUsedConsumptionGrants(tasks_count);
		
		// Aggregate profiling
		total_used_consumption_grants += tasks_count;
	}

}
