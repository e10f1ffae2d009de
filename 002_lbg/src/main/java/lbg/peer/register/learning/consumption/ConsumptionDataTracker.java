/*
 * Declares a tracker that records which supplier Peer handled a Task, ranks Peers for a Task as
 * long keys mapped to sets of Peer ids, counts its records and lists suppliers per submitter.
 */
package lbg.peer.register.learning.consumption;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lbg.common.exception.GridException;
import lbg.task.Task;

public abstract interface ConsumptionDataTracker {
	
	
	public abstract void trackData (String supplier_peer_id, Task t) throws GridException;
	
	
	public abstract Map<Long, Set<String>> rankPeers (Task t) throws GridException;
	
	public abstract int countTrackedData ();
	
	
	public abstract Iterator<String> trackedSuppliers (String submitter_peer_id) throws GridException;
	
}
