package lbg.peer.web;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;

/**
 * PeerWebServer provides a web interface so that 
 * the state of the node can be remotely checked.
 */
public class PeerWebServer implements Runnable {
	
	/**
	 * The Peer this instance is part of.
	 */
	private final Peer p;
	
	/**
	 * The ThreadPool holding the daemon thread.
	 */
	private final ThreadPool thread_pool;
	
	/**
	 * The listening port.
	 */
	private final ServerSocket ss;
	
	/**
	 * A queue to hold incoming requests.
	 */
	private final LinkedBlockingQueue<Socket> q;
	
	/**
	 * The status provider.
	 */
	private final PeerWebStatusProvider status_provider;
	
	public PeerWebServer(Peer peer) throws GridException {
		if (peer == null)
			throw new GridException("PeerWebServer(): illegal Peer");
		
		p = peer;
		
		// One daemon thread runs run(), which only accepts connections; answering them is left to
		// the status provider's threads.
		thread_pool = new ThreadPool(this, 1, true, true, "WebServer-daemon");
		
		try {
			// The port is bound here, so a port already in use fails construction as a
			// GridException.
			ss = new ServerSocket(p.netConfig().webPort());
		} 
		catch (IOException e) {
			throw new GridException(e);
		}
		
		q = new LinkedBlockingQueue<Socket>();
		
		status_provider = new PeerWebStatusProvider(p, q);
	}
	
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[" + "PeerWebServer" + "]");
		return sb.toString();
	}

	public void run() {
		while (true) {
			try {
				Socket s = ss.accept();
				q.put(s);
			}
			catch (Throwable thr) {
				// Any failure is logged and the loop keeps accepting; this thread never leaves
				// run().
				p.logger().info("PeerWebServer: " + CommonStringHandling.getStackTrace(thr));
			}
		}
	}

	public void startService() throws GridException {
		// The consumers start before the acceptor, so queued sockets are served from the first
		// connection.
		status_provider.startService();
		thread_pool.startService();
	}
}
