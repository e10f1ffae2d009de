package lbg.peer.core.qms.prequeue;

import java.util.concurrent.LinkedBlockingQueue;

import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;

/**
 * Implements a queue data structure with filtering capabilities
 * for the incoming Supplying Tasks at the Peer level as part of its QMS and
 * Scheduler structures. Note that it is called 'prequeue' as the Peer 
 * employs a filtering policy prior to selecting a Supplying Task. Implemented
 * as a separate daemon thread. The thread is blocked on a queue. Once a new
 * Job is available, it is dispensed into the underlying QMS according to a
 * FIFO policy.
 */
public class LiveJobPreQueue extends JobPreQueue implements Runnable {
	
	/**
	 * Peer itself
	 */
	private final Peer managed_peer;

	/**
	 * The thread pool associated with that very queue
	 * (daemon thread that directly talks to the final QMS)
	 */
	private final ThreadPool thread_pool;
	
	/**
	 * The embedded queue containing the filtered in requests
	 */
	private final LinkedBlockingQueue<RequestHolder> q;
		
	/**
	 * Constructor
	 * 
	 * @param managed_peer the Peer whose JobPreQueue this is
	 * @param scheduler the associated Scheduler
	 */
	public LiveJobPreQueue (final Peer managed_peer, final Scheduler scheduler, final boolean enable_ttg)
	throws GridException {
		super(managed_peer,scheduler,enable_ttg);
		
		// The parent's Peer field is private, so the Peer is kept here as well for logging in
		// run().
		if (managed_peer == null)
			throw new GridException("LiveJobPreQueue(): illegal Peer");
		this.managed_peer = managed_peer;
		
		// Instantiates the thread pool to roll out the daemon thread
		this.thread_pool = new ThreadPool(this,1,true,true,"JobPreQueue-daemon");

		// Instantiates the embedded queue
		this.q = new LinkedBlockingQueue<RequestHolder>();
		
	}

	/**
	 * @return a string describing this LiveJobPreQueue object
	 */
	public synchronized String toString () {
		
		// Prepare a string descriptor
		StringBuilder sb = new StringBuilder();
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[JobPreQueue", "[LiveJobPreQueue"));
	   	sb.append("\n   ->  ");
	   	sb.append("prequeue size = "); sb.append(this.q.size());
		return sb.toString();
	}
	
	/**
	 * Starts the daemon thread dispensing queued Jobs
	 * into the underlying QMS.
	 */
	public synchronized void startService()
	throws GridException {
		// Until this runs, transferJob still accepts requests, but they stay in the queue and
		// never reach the QMS.
		this.thread_pool.startService();
	}

	/**
	 * The daemon thread dispensing in a loop queued Jobs
	 * into the underlying QMS
	 */
	@Override
	public void run () {		
		// The loop never exits, and take() blocks while the queue is empty. Any failure, including
		// an interrupt, is only logged. A request that failed to transfer is lost.
		while(true) {
			try {
				/*
				 * Call actuallyTransferJob of the parent class,
				 * which synchronizes on the Peer's RMS.
				 */
				super.actuallyTransferJob(q.take());
			} catch (final Throwable thr) {
				this.managed_peer.logger().info("JobPreQueue.transferJob(): " + CommonStringHandling.getStackTrace(thr));
			}
		}
	} // end run()

	/**
	 * @see lbg.peer.core.qms.prequeue.JobPreQueue#size()
	 */
	public int size() {
		// Counts requests accepted but not yet taken by the daemon. A request currently being
		// transferred is no longer counted.
		return this.q.size();
	}
	
	/**
	 * @see lbg.peer.core.qms.prequeue.JobPreQueue#transferJob(lbg.peer.core.qms.prequeue.JobPreQueue.RequestHolder)
	 */
	protected void transferJob(final RequestHolder req)
	throws GridException {
		
		if (req == null)
			throw new GridException("transferJob(): illegal request");
		try {
			// The queue is unbounded, so put() never waits for space. Only an interrupt makes it
			// fail, and that is rethrown as a GridException.
			this.q.put(req);
		} catch (InterruptedException e) {
			throw new GridException(e);
		}
	}

}
