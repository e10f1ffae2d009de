/*
 * Answers each client connection with a plain text snapshot of the peer's state. Sockets arrive on
 * a queue shared with the code that accepts connections, and a pool of daemon threads each run a
 * loop that takes one socket, writes the status built from the queue, resource and execution
 * managers, and closes it. Building the object starts no thread: startService must be called
 * before any queued socket is served.
 */
package lbg.peer.web;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;
import lbg.peer.core.negotiator.LiveNegotiatorController;
import lbg.peer.core.scheduler.LiveSchedulerController;
import lbg.task.Task;

/**
 * PeerWebStatusProvider is the service thread
 * returning a plain text status to clients contacting
 * the node on the status port.
 */
public class PeerWebStatusProvider implements Runnable {
	
	/**
	 * The Peer this instance is part of.
	 */
	private final Peer p;
	
	/**
	 * The ThreadPool holding the daemon thread.
	 */
	private final ThreadPool thread_pool;
	
	/**
	 * A queue to hold incoming requests.
	 */
	private final LinkedBlockingQueue<Socket> q;

	public PeerWebStatusProvider(Peer peer, LinkedBlockingQueue<Socket> q) throws GridException {
		if (peer == null)
			throw new GridException("PeerWebStatusProvider(): illegal Peer");
		if (q == null)
			throw new GridException("PeerWebStatusProvider(): illegal request queue");
		
		p = peer;
		
		// Six threads all run the same run loop against one queue, and take hands each socket to
		// exactly one of them, so up to six clients are served at once.
		thread_pool = new ThreadPool(this, 6, true, true, "WebServer-service-daemon");
		
		this.q = q;
	}
	
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[" + "PeerWebStatusProvider" + "]");
		return sb.toString();
	}

	/**
	 * Any Throwable from one request, including a failed cast or a closed socket, is logged and
	 * the loop goes on, so one bad client never ends a worker thread.
	 */
	public void run() {
		while (true) {
			try {
				Socket s = q.take();
				doRequest(s);
			}
			catch (Throwable thr) {
				p.logger().info("PeerWebStatusProvider: " + CommonStringHandling.getStackTrace(thr));
			}
		}
	}

	public void startService() throws GridException {
		thread_pool.startService();
	}

	/**
	 * Nothing is read from the client: the same status text is written whatever it sent, and the
	 * finally block closes the socket even when writing fails.
	 */
	private void doRequest(Socket s) throws GridException {
		if (s == null)
			throw new GridException("doRequest(): illegal socket");
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
			
			String status = status();
			bw.write(status);
			bw.flush();
				
			br.close();
			s.close();
		}
		catch (IOException e) {
			// The wrapped IOException propagates to run, where it is only logged.
			throw new GridException("Could not open connection to " + s.getInetAddress().toString(), e);
		}
		finally {
			try {
				s.close();
			}
			catch (IOException e) {
				// nothing more can be done with this socket
			}
		}
	}
	
	private String status() throws GridException {
		StringBuilder sb = new StringBuilder();

		int av_res = p.rms().countIdleResources();
		// Queue contains only WLT or WST, WCT are found in XMS
		int wlt = p.qms().countWaitingLocalTasks();
		int wst = p.qms().countWaitingSupplyingTasks();
		int preq_len = p.qms().prequeue().size();
		// If either controller is not the live type, these casts throw ClassCastException, which
		// run logs, and that client gets no status.
		int max_sched_req = ((LiveSchedulerController)p.schedulerController()).maxSize();
		int max_neg_req = ((LiveNegotiatorController)p.negotiatorController()).maxSize();
		int rlt = -1, rct = -1, rst = -1;
		Task[] running_supplying_tasks = null;
		// The three running counts and the supplier list are read under one lock on the rms
		// object, so they agree with each other against any code that also locks it.
		synchronized (p.rms()) {
			rlt = p.xms().countRunningLocalTasks();
			rct = p.xms().countRunningConsumptionTasks();
			rst = p.xms().countRunningSupplyingTasks();
			running_supplying_tasks = p.xms().listRunningSupplyingTasks();
		}
	
		sb.append("\t" ).append(wlt)				.append(" WLT, ").append(wst)				.append(" WST, ").append(preq_len)			.append(" PQT, ")
		  .append("\n\t").append(max_sched_req)		.append(" MAX SCHED REQ, ").append(max_neg_req)			.append(" MAX NEGOTIATION REQ, ")
		  .append("\n\t").append(av_res)			.append(" available Resources, ")
		  .append("\n\t").append(rlt)				.append(" RLT, ").append(rct)				.append(" RCT, ").append(rst)				.append(" RST (suppliers = ");
		  
		  // Each running supplying task adds its consumer ID and a space, so tasks for consumers 3
		  // and 7 print "(suppliers = 3 7 ), ".
		  for (int i = 0; i < running_supplying_tasks.length; i++)
			  sb.append(running_supplying_tasks[i].consumerID() + " ");
		  
		  sb.append("), ");
		  
		  sb.append("\n\t").append(p.qms().getCompletedLocalJobsCount()).append(" completed Lobal BoT").append("\n\t");
		
			// The cached value is scaled to a rounded percentage: 0.756 gives 75.6, printed as 76.
			double utilization = p.rms().getCachedUtilizationValue();
			long utilization_percent = java.lang.Math.round(utilization * 100);
		  
		  sb.append("utilization: ").append(utilization_percent).append("\n\t");
		return sb.toString();
	}
}
