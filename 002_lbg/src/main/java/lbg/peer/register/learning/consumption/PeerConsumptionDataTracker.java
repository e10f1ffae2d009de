package lbg.peer.register.learning.consumption;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.protocol.data.MetaGridData;
import lbg.task.Task;

/**
 * Peer-level record of which Supplier Peers hold which input data, learnt from the completed
 * Consumption Tasks. At most the given number of data ids is kept, least recently used first out.
 * It ranks Supplier Peers for a Task by the bytes of its input they still lack.
 */
public class PeerConsumptionDataTracker implements ConsumptionDataTracker {
	
	
	// strictly-private instance variables
	
	private final int capacity;
	
	// data id -> Supplier Peers known to hold it, in access order
	private final LinkedHashMap<String, Set<String>> data_holders;
	
	
	
	// constructors
	
	public PeerConsumptionDataTracker (int capacity) throws GridException {
		super();
		
		if (capacity < 1) {
			throw new GridException("PeerConsumptionDataTracker(): illegal capacity");
		}
		
		this.capacity = capacity;
		this.data_holders = new LinkedHashMap<String, Set<String>>(capacity, 0.75F, true) {
			static final long serialVersionUID = -1786014522693027712L;
			
			@Override
			protected boolean removeEldestEntry (Map.Entry<String, Set<String>> eldest) {
				return size() > PeerConsumptionDataTracker.this.capacity;
			}
		};
	}
	
	
	
	// object implementation
	
	@Override
	public synchronized String toString () {
		StringBuilder sb = new StringBuilder();
		
		Set<String> suppliers = new TreeSet<String>();
		for (Set<String> holders : data_holders.values()) {
			suppliers.addAll(holders);
		}
		
		// the peer level has no submitter; the Job-level subclass writes its own after "submitter="
		sb.append("[PeerLevelDataTracker] submitter=");
		sb.append(", tracked data=");
		sb.append(data_holders.size());
		sb.append("/");
		sb.append(capacity);
		sb.append(", known Suppliers=");
		sb.append(suppliers.size());
		
		return sb.toString();
	}
	
	
	
	// ConsumptionDataTracker implementation
	
	public synchronized void trackData (String supplier_peer_id, Task t) throws GridException {
		
		if (supplier_peer_id == null) {
			throw new GridException("trackData(): illegal Supplier Peer id");
		}
		if (t == null) {
			throw new GridException("trackData(): illegal Task");
		}
		
		MetaGridData[] input = t.getInputMetaGridDataSet();
		if (input == null) {
			throw new GridException("trackData(): corrupted Task");
		}
		
		for (MetaGridData md : input) {
			Set<String> holders = data_holders.get(md.id);
			if (holders == null) {
				holders = new TreeSet<String>();
				data_holders.put(md.id, holders);
			}
			holders.add(supplier_peer_id);
		}
	}
	
	
	/**
	 * Keys are the bytes of t's input a Supplier lacks (its transfer cost), in ascending order;
	 * only Suppliers holding some of that input appear. The map is empty when none does.
	 */
	public synchronized Map<Long, Set<String>> rankPeers (Task t) throws GridException {
		
		if (t == null) {
			throw new GridException("rankPeers(): illegal Task");
		}
		
		MetaGridData[] input = t.getInputMetaGridDataSet();
		if (input == null) {
			throw new GridException("rankPeers(): corrupted Task");
		}
		
		long total_size = 0;
		Set<String> seen_data = new HashSet<String>();
		Map<String, Long> held_size = new HashMap<String, Long>();
		for (MetaGridData md : input) {
			// a data id listed twice counts once
			if (! seen_data.add(md.id)) {
				continue;
			}
			total_size += md.size;
			
			Set<String> holders = data_holders.get(md.id);
			if (holders == null) {
				continue;
			}
			for (String supplier_peer_id : holders) {
				Long held = held_size.get(supplier_peer_id);
				held_size.put(supplier_peer_id, (held == null ? 0L : held.longValue()) + md.size);
			}
		}
		
		TreeMap<Long, Set<String>> ranking = new TreeMap<Long, Set<String>>();
		for (Map.Entry<String, Long> e : held_size.entrySet()) {
			Long transfer_cost = Long.valueOf(total_size - e.getValue().longValue());
			
			Set<String> peers_with_same_cost = ranking.get(transfer_cost);
			if (peers_with_same_cost == null) {
				peers_with_same_cost = new TreeSet<String>();
				ranking.put(transfer_cost, peers_with_same_cost);
			}
			peers_with_same_cost.add(e.getKey());
		}
		
		return ranking;
	}
	
	
	public synchronized int countTrackedData () {
		return data_holders.size();
	}
	
	
	/**
	 * The Suppliers known to hold the given data id, or null if none.
	 */
	public synchronized Iterator<String> trackedSuppliers (String data_id) throws GridException {
		
		if (data_id == null) {
			throw new GridException("trackedSuppliers(): illegal data id");
		}
		
		Set<String> holders = data_holders.get(data_id);
		if (holders == null) {
			return null;
		}
		
		return new TreeSet<String>(holders).iterator();
	}
	
}
