/*
 * Gives a peer a profile whose identity is only the profiled peer id, compared without regard to
 * case, for ordering, equality and hashing. The constructor rejects null ids, builds a test handle
 * from the profiled id and leaves the negotiation and bartering profiles unset. compareTo, equals
 * and hashCode all use that one id, so profiles stay consistent in sorted and hashed collections.
 */
package lbg.peer.register;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.peer.register.bartering.PeerBarteringProfile;
import lbg.peer.register.bartering.TestPeerBarteringProfile;
import lbg.peer.register.learning.db.PeerInteractionsDataBase;
import lbg.peer.register.learning.db.TaskSchedulingContext;
import lbg.peer.register.negotiation.PeerNegotiationProfile;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.service.TestPeerHandle;
import lbg.task.Task;

public class TestPeerProfile extends PeerProfile {

	private final TestPeerHandle profiled_peer_handle;
	private final String profiled_peer_id;
	private final String managed_peer_id;
	
	private final PeerNegotiationProfile negotiation_profile;
	private final TestPeerBarteringProfile bartering_profile;

	
	//cached hashcode
	private int hashcode;
	
	
	public TestPeerProfile(
			final String profiled_peer_id,
			final String managed_peer_id)
	throws GridException {
		if (profiled_peer_id==null) {
			throw new GridException(
					"TestPeerProfile(): illegal profiled Peer id");
		} else if (managed_peer_id==null) {
			throw new GridException(
					"TestPeerProfile(): illegal managed Peer id");
		}
		
		// The handle is built from the same id, so getHandle() and id() always describe the same
		// peer.
		this.profiled_peer_handle = new TestPeerHandle(profiled_peer_id);
		this.managed_peer_id = managed_peer_id;
		this.profiled_peer_id = profiled_peer_id;
		// Both profiles are null here, so their getters return null and callers must allow for it.
		this.negotiation_profile = null;
		this.bartering_profile = null;
		// Integer.MIN_VALUE means the hash has not been computed yet; hashCode() fills it in on
		// first use.
		hashcode = Integer.MIN_VALUE;
	}
	
	
	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("[TestPeerProfile of ");
		sb.append(this.profiled_peer_id);
		sb.append(",  by ");
		sb.append(this.managed_peer_id);
		sb.append("]");
		return sb.toString();
	}
	
	
	@Override
	public int compareTo(final PeerProfile other) {
		final String self_id = this.profiled_peer_id;
		final String other_id = other.id();
		// The comparison ignores case, so "PeerA" and "peera" give 0; a null other throws
		// NullPointerException when id() is called.
		return self_id.compareToIgnoreCase(other_id);
	}
	
	
	@Override
	public boolean equals(final Object obj) {
		// Any PeerProfile subtype can be equal to this one, judged only by its id with case
		// ignored.
		if (!(obj instanceof PeerProfile)) {
			return false;
		} else {
			return (compareTo((PeerProfile)obj)==0);
		}
	}
	
	
	@Override
	public int hashCode() {
		if (this.hashcode==Integer.MIN_VALUE) {
			// Case is folded before hashing so that ids differing only in case hash alike, which
			// matches equals(). If the generated value is itself Integer.MIN_VALUE, it is
			// recomputed on every call.
			this.hashcode = CommonMath.generateHashCode(CommonStringHandling.foldCase(profiled_peer_id));
		}
		return this.hashcode;
	}
	
	
	@Override
	public synchronized String id() {
		return this.profiled_peer_id;
	}

	
	@Override
	public synchronized ExternalPeerHandle getHandle() {
		return this.profiled_peer_handle;
	}

	
	@Override
	public synchronized PeerNegotiationProfile getNegotiationProfile() {
		return this.negotiation_profile;
	}

	
	@Override
	public synchronized PeerBarteringProfile getBarteringProfile() {
		return this.bartering_profile;
	}

	
	@Override
	public synchronized PeerInteractionsDataBase getInteractionsDataBase()
	throws GridException {
		throw new GridException("not implemented");
	}

	@Override
	public synchronized int getWaitingJobsCount()
	throws GridException {
		throw new GridException("not implemented");
	}


	@Override
	public synchronized int increaseWaitingJobsCount()
	throws GridException {
		throw new GridException("not implemented");
	}


	@Override
	public synchronized int decreaseWaitingJobsCount()
	throws GridException {
		throw new GridException("not implemented");
	}

	
	@Override
	public synchronized TaskSchedulingContext createConsumptionTaskSchedulingContext(
			final Task t)
	throws GridException {
		throw new GridException("not implemented");
	}


	@Override
	public synchronized TaskSchedulingContext createSupplyingTaskSchedulingContext(
			final Task t)
	throws GridException {
		throw new GridException("not implemented");
	}
	

}
