/*
 * Live-mode negotiator controller that runs negotiations on the thread pool created with this
 * object as its task. awakeNegotiator puts a token on a blocking queue. run loops forever taking
 * tokens, and when the inherited pending flags show work, it moves them into ctrl_flags and calls
 * Negotiator.negotiate under the peer's rms() lock. The queue is capped at threshold tokens, so
 * many wake-ups merge into a few runs while the flags carry what each run must do. startService
 * starts that pool.
 */
package lbg.peer.core.negotiator;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;

public class LiveNegotiatorController extends NegotiatorController implements Runnable {
	//--> constants/data
	private final Peer managed_peer;
	private final Negotiator negotiator;
	private final NegotiatorControlFlags ctrl_flags;
	private final LinkedBlockingQueue<Boolean> q;
	private final ThreadPool thread_pool;
	/**
	 * Cap on waiting tokens: with threshold 2, a third wake-up while two tokens wait adds nothing,
	 * because the pending flags already record the work.
	 */
	private static final int threshold = 2;
	private AtomicInteger max_size;
	//<-- constants/data

	//--> access entries

	//constructors
	public LiveNegotiatorController(Peer managed_peer,
			Negotiator negotiator) throws GridException {
		super(managed_peer);
		if(LightweightBarteringGrid.getMode() == VirtualizationLevel.SIM_MODE)
			throw new GridException("LiveNegotiatorController(): unsupported mode");
		if(managed_peer == null)
			throw new GridException("LiveNegotiatorController(): illegap Peer");
		if(negotiator == null)
			throw new GridException("LiveNegotiatorController(): illegal Negotiator");
		this.managed_peer = managed_peer;
		this.negotiator = negotiator;
		ctrl_flags = new NegotiatorControlFlags();
		q = new LinkedBlockingQueue<Boolean> ();
		thread_pool = new ThreadPool(this, 1, true, false,
				"Negotiator-daemon");
		max_size = new AtomicInteger(0);
	}

	//toString() method
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[NegotiatorController]", "[LiveNegotiatorController]"));
		return sb.toString();
	}

	//data handlers
	@Override
	public void run() {
		while(true) {
			try {
				//consume for any awake event, we are a daemon
				q.take();
				// A token can arrive after an earlier run has already taken the flags; this check
				// skips such empty runs, which negotiate would reject with an exception.
				if(couldNegotiate()) {
					getAndResetControlFlags(ctrl_flags);
					synchronized(managed_peer.rms()) {
						negotiator.negotiate(ctrl_flags);
					}
					ctrl_flags.clear();
				}
			}
			catch(Throwable thr) {
				// Any failure, including an Error, is logged and the flags are cleared, so the
				// loop keeps serving later wake-ups.
				managed_peer.logger().info("Negotiator.negotiate(): " + CommonStringHandling.getStackTrace(thr));
				if(ctrl_flags != null) ctrl_flags.clear();
			}
		}
	}

	public synchronized void startService() throws GridException {
		thread_pool.startService();
	}

	@Override
	public synchronized void awakeNegotiator() throws GridException {
		//note: could replace with a counter
		try {
			int current_q_size = q.size();
			if(current_q_size < threshold) q.put(Boolean.TRUE);
			// The count rises even when no token was added, so max_size records the length the
			// call would have produced: with two tokens waiting it records 3. That is the highest
			// value it can reach, since only this synchronized method adds tokens.
			current_q_size++;
			if(current_q_size > max_size.get())
				max_size.set(current_q_size);
		}
		catch(InterruptedException e) {
			throw new GridException(e);
		}
	}

	public int maxSize() {
		return max_size.get();
	}

	//<-- access entries
}
