/*
 * Holds the managed peer's table of external-peer profiles keyed by peer id, together with two
 * neighborhood-wide profiles built with a reference back to this register. Profiles enter through
 * createProfile, either directly or on demand from checkProfile via the managed peer's search
 * engine. They are read through getProfile or getProfiles and dropped by removeProfile. Lookups of
 * unknown ids throw rather than return null.
 */
package lbg.peer.register;

import java.util.Iterator;
import java.util.TreeMap;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.peer.Peer;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.strategy.StrategyDescriptor;
import lbg.peer.strategy.accounting.BarteringAccountantPolicy;

public class PeerRegister {
	
	private Peer managed_peer; // Managed Peer
	private StrategyDescriptor strategy; // Strategy descriptor
	/**
	 * A TreeMap keyed by String, so getProfiles walks profiles in case-sensitive ascending id
	 * order.
	 */
	private TreeMap<String, PeerProfile> register; // Register of stored Peers
	private NeighborhoodNegotiationProfile negotiation_profile; // "Cooperation negotiation" overall network profile
	private NeighborhoodBarteringProfile bartering_profile; // "Cooperation bartering" overall network profile
	
	
	public PeerRegister(Peer managed_peer, StrategyDescriptor strategy, PeerStrategyConfiguration peer_strategy_config) throws GridException {
		
		if ( managed_peer == null )
			throw new GridException("PeerRegister(): illegal Peer");
		if ( strategy == null )
			throw new GridException("PeerRegister(): illegal Strategy");
		if ( peer_strategy_config == null )
			throw new GridException("PeerRegister(): illegal Peer Strategy configuration");
				
		this.managed_peer = managed_peer;
		this.strategy = strategy;
		register = new TreeMap<String, PeerProfile>();
		// Passing this before construction finishes works because NeighborhoodNegotiationProfile's
		// constructor only stores the reference and uses it in later calls.
		negotiation_profile = new NeighborhoodNegotiationProfile(managed_peer, this, peer_strategy_config);
		bartering_profile = new NeighborhoodBarteringProfile(managed_peer, this);
	}
	
	
	public synchronized String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("[PeerRegister ");
		sb.append(managed_peer.id());
		sb.append("]");
		
		sb.append("\n  ->  ");
		sb.append(bartering_profile);
		sb.append("\n  ->  ");
		sb.append(negotiation_profile);
		
		// Summed over all profiles for the mean printed below; with an empty register the plain
		// division yields NaN.
		double total_favors_balance = 0;
		// Invoke the 'toString()' method on each PeerProfile
		Iterator<PeerProfile> it = getProfiles();
		while ( it.hasNext() ) {
			PeerProfile peer_profile = it.next();
			
			total_favors_balance += peer_profile.getBarteringProfile().getFavorsBalance();
						
			sb.append("\n  ->  ");
			sb.append("\n  ->  ");
			sb.append(peer_profile);
		}
		
		sb.append("\n  ->  ");
		sb.append("\n  ->  [All PeerProfiles]");
		sb.append("\n  ->  mean Favors balance=");
		sb.append(CommonMath.div_label(total_favors_balance, register.size()));
		sb.append("\n  ~>  ");
		sb.append(managed_peer.id());
		sb.append(".favors_balance.mean = ");
		sb.append(total_favors_balance / register.size());

		return sb.toString();
	}
	
	
	public synchronized int size() {
		
		return register.size();
	}
	
	
	///*///*///*///*///*///*
	///		SERVICES	///
	///*///*///*///*///*///*
	
	public synchronized void createProfile(ExternalPeerHandle peer_handle) throws GridException {
		
		if ( peer_handle == null )
			throw new GridException("createProfile(): illegal Peer");
		
		// Create Bartering policy
		BarteringAccountantPolicy accountant = strategy.createDefaultAccountant();
		// Create Peer Profile
		PeerProfile peer_profile = new PeerProfile(managed_peer, peer_handle, accountant);
		
		// Store new profile with new key
		if ( register.put(peer_handle.id(), peer_profile) != null )
			throw new GridException("createProfile(): Profile already stored");
	}
	
	
	public synchronized void removeProfile(String peer_id) throws GridException {
		
		if ( peer_id == null )
			throw new GridException("removeProfile(): illegal Peer id");
		
		// The entry is removed before the checks, so an id mismatch still leaves it removed.
		PeerProfile peer_profile = register.remove(peer_id);
		if ( peer_profile == null )
			throw new GridException("removeProfile(): Peer not stored");
		if ( peer_id.equals(peer_profile.getHandle().id()) == false )
			throw new GridException("removeProfile(): id mismatch");
	}
	
	
	public synchronized boolean checkProfile(String peer_id) throws GridException {
		
		// Managed Peer
		if ( peer_id.equals(managed_peer.id()) == true )
			return false;
		
		if ( register.get(peer_id) == null ) {
			// "On-the-fly" local register update by Search operation
			ExternalPeerHandle peer_handle = managed_peer.searchEngine().search(peer_id);
			// Create Peer Profile
			createProfile(peer_handle);			
		}
		
		return true;
	}
	
	
	public synchronized PeerProfile getProfile(String peer_id) throws GridException {
		
		if ( peer_id == null )
			throw new GridException("getProfile(): illegal Peer id");
		
		PeerProfile peer_profile = register.get(peer_id);
		if ( peer_profile == null ) {
			throw new GridException("getProfile(): unknown Peer " + peer_id);
		}
		
		return peer_profile;
	}
	
	
	public synchronized Iterator<PeerProfile> getProfiles() {
		
		// Iterates the map's live values view in id order; the lock covers only creating the
		// iterator.
		return register.values().iterator();
	}
	
	
	public synchronized ExternalPeerHandle getHandle(String peer_id) throws GridException {
		
		// Throws for an unknown id, since getProfile does.
		return getProfile(peer_id).getHandle();
	}
	
	public NeighborhoodNegotiationProfile getNeighborhoodNegotiationProfile() {
		
		return negotiation_profile;
	}
	
	
	public NeighborhoodBarteringProfile getNeighborhoodBarteringProfile() {
		
		return bartering_profile;
	}

}
