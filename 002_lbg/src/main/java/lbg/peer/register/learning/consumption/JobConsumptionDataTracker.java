/*
 * Specializes the Peer-level consumption tracker for a single Job. The constructor passes the
 * parent a fixed size argument, checks the submitter id and the Job id, and keeps both. toString
 * takes the parent's description and swaps its Peer-level header for one that names the Job and
 * the submitter.
 */
package lbg.peer.register.learning.consumption;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;

public class JobConsumptionDataTracker extends PeerConsumptionDataTracker implements ConsumptionDataTracker {
	
	
	// strictly-private instance variables
	
	private final String owner_peer_id;
	
	private final int job_id;
	
	
	
	// constructors
	
	public JobConsumptionDataTracker (String owner_peer_id, int job_id) throws GridException {
		// The parent is built before the ids are checked, because Java requires the super() call
		// first.
		super(128);
		
		if (owner_peer_id == null) {
			throw new GridException("PeerConsumptionDataTracker(): illegal Peer id");
		}
		// Job ids from 0 upward are accepted.
		if (job_id < 0) {
			throw new GridException("JobConsumptionDataTracker(): illegal id");
		}
		
		this.owner_peer_id = owner_peer_id;
		this.job_id = job_id;
	}
	
	
	
	// object implementation
	
	// rewrites the Peer-level header of the inherited description into a Job-level one
	@Override
	public synchronized String toString () {
		String s = super.toString();
		
		String old_tag = "[PeerLevelDataTracker] submitter=";
		
		StringBuilder sb = new StringBuilder();
		sb.append("[JobConsumptionDataTracker] ");
		sb.append(" Job id=");
		sb.append(job_id);
		sb.append(", submitter=");
		sb.append(owner_peer_id);
		String new_tag = sb.toString();
		
		return CommonStringHandling.replaceTag(s, old_tag, new_tag);
	}
	
}
