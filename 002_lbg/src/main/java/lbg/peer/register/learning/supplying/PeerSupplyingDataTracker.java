package lbg.peer.register.learning.supplying;

import java.util.LinkedHashMap;
import java.util.Map;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.protocol.data.MetaGridData;

/**
 * Peer-level record of the input data the managed Peer supplied to other Peers' Tasks: the data
 * ids and their sizes, at most the given number, least recently supplied first out.
 */
public class PeerSupplyingDataTracker {
	
	
	// strictly-private instance variables
	
	private final Peer managed_peer;
	
	private final int capacity;
	
	// data id -> size, in access order
	private final LinkedHashMap<String, Long> supplied_data;
	
	private long total_supplied_data;
	
	
	
	// constructors
	
	// built while the managed Peer is still being set up: only the reference is stored
	public PeerSupplyingDataTracker (Peer managed_peer, int capacity) throws GridException {
		super();
		
		if (managed_peer == null) {
			throw new GridException("PeerSupplyingDataTracker(): illegal Peer");
		}
		if (capacity < 1) {
			throw new GridException("PeerSupplyingDataTracker(): illegal capacity");
		}
		
		this.managed_peer = managed_peer;
		this.capacity = capacity;
		this.supplied_data = new LinkedHashMap<String, Long>(capacity, 0.75F, true) {
			static final long serialVersionUID = 2447380251870398139L;
			
			@Override
			protected boolean removeEldestEntry (Map.Entry<String, Long> eldest) {
				return size() > PeerSupplyingDataTracker.this.capacity;
			}
		};
		this.total_supplied_data = 0;
	}
	
	
	
	// object implementation
	
	@Override
	public synchronized String toString () {
		StringBuilder sb = new StringBuilder();
		
		long tracked_size = 0;
		for (Long size : supplied_data.values()) {
			tracked_size += size.longValue();
		}
		
		sb.append("[PeerSupplyingDataTracker ");
		sb.append(managed_peer.id());
		sb.append("] tracked data=");
		sb.append(supplied_data.size());
		sb.append("/");
		sb.append(capacity);
		sb.append(" (");
		sb.append(tracked_size);
		sb.append(" bytes), supplied data=");
		sb.append(total_supplied_data);
		
		return sb.toString();
	}
	
	
	
	// services
	
	/**
	 * Records the input data of a supplied Task.
	 * 
	 * @return the number of data ids not tracked before
	 */
	public synchronized int add (MetaGridData[] data) throws GridException {
		
		if (data == null) {
			throw new GridException("add(): illegal data");
		}
		
		int added = 0;
		for (MetaGridData md : data) {
			if (md == null) {
				throw new GridException("add(): illegal data");
			}
			if (supplied_data.put(md.id, Long.valueOf(md.size)) == null) {
				++added;
			}
			++total_supplied_data;
		}
		
		return added;
	}
	
}
