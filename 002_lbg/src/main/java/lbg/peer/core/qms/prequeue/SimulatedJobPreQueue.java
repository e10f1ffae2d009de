package lbg.peer.core.qms.prequeue;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;

/**
 * Implements a Stub data structure for simulation only
 */
public class SimulatedJobPreQueue extends JobPreQueue {
	
	/**
	 * Peer itself
	 */
	private final Peer managed_peer;

	/**
	 * Constructor
	 * 
	 * @param managed_peer the Peer whose JobPreQueue this is
	 * @param scheduler the associated Scheduler
	 * @param enable_ttg see JobFactory
	 */
	public SimulatedJobPreQueue(final Peer managed_peer, final Scheduler scheduler, final boolean enable_ttg)
	throws GridException {
		// Nothing is buffered here. Each request goes straight to the QMS on the caller's thread,
		// holding this object's lock and then the Peer's RMS lock.
		super(managed_peer,scheduler,enable_ttg);
		
		// The parent's Peer field is private, so the Peer is kept here as well.
		if (managed_peer == null)
			throw new GridException("SimulatedJobPreQueue(): illegal Peer");
		this.managed_peer = managed_peer;
	}

	/**
	 * @return a string describing this SimulatedJobPreQueue object
	 */
	public synchronized String toString () {
		
		// Prepare a string descriptor
		StringBuilder sb = new StringBuilder();
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[JobPreQueue", "[SimulatedJobPreQueue"));
		return sb.toString();
	}

	/**
	 * @see lbg.peer.core.qms.prequeue.JobPreQueue#size()
	 */
	@Override
	public int size() 
	throws GridException {		
		// There is no holding queue, so size() always throws in simulation mode. Callers must not
		// rely on it there.
		throw new GridException("size(): unsupported operation");	
	}
	
	/**
	 * actual transfer to be called directly by the client methods
	 * 
	 * @see lbg.peer.core.qms.prequeue.JobPreQueue#transferJob(lbg.peer.core.qms.prequeue.JobPreQueue.RequestHolder)
	 */
	@Override
	protected synchronized void transferJob(final RequestHolder req)
	throws GridException {
		
		// Call actuallyTransferJob of the parent class
		super.actuallyTransferJob(req);
		
	}


}
