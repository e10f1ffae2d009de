package lbg.peer.core.qms.prequeue;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.workflow.Job;
import lbg.peer.workflow.JobDescriptor;
import lbg.peer.workflow.JobFactory;
import lbg.task.Task;
import lbg.user.service.UserHandle;

/**
 * JobPreQueue is an abstract container for filtering out Supplying Tasks prior
 * to their consideration by the Queue Management System (QMS). This class hosts
 * the methods and conditions for deciding whether or not to admit some 
 * Supplying Task within the QMS. JobPreQueue plays the role of a filtering 
 * layer wrt. QMS. By implementing another sub class of JobPreQueue,
 * one can modify the conditions for filtering and bring extra
 * combined operation. The choice of a particular JobPreQueue
 * (e.g. LiveJobPreQueue vs. SimulatedJobPreQueue) depends on the
 * underlying execution mode.
 */
public abstract class JobPreQueue {

	/**
	 * Peer itself
	 */
	private final Peer managed_peer;
	
	/**
	 * Peer Scheduler
	 */
	private final Scheduler scheduler;

	/**
	 * Shared Job factory
	 */
	private final JobFactory jf;
	
	/**
	 * Constructor
	 * 
	 * @param managed_peer the Peer whose JobPreQueue this is
	 * @param scheduler the corresponding Scheduler
	 * @param enable_ttg see JobFactory
	 * @throws GridException
	 */
	JobPreQueue (final Peer managed_peer, final Scheduler scheduler, final boolean enable_ttg)
	throws GridException {
		
		if (managed_peer == null)
			throw new GridException("JobPreQueue(): illegal Peer");
		if (scheduler == null)
			throw new GridException("JobPreQueue(): illegal Scheduler");
		
		this.managed_peer = managed_peer;
		this.scheduler = scheduler;
		// Each prequeue builds its own factory from the Peer id. Every Local and Supplying Job of
		// this Peer is created through it.
		this.jf = new JobFactory(this.managed_peer.id(),enable_ttg);
	}

	/**
	 * @return a string describing this JobPreQueue object
	 */
	public synchronized String toString () {
		
		// Prepare a string descriptor
		StringBuilder sb = new StringBuilder();
		sb.append("[JobPreQueue ");
		sb.append(this.managed_peer.id());
		sb.append(']');
	   	sb.append("\n  ->  ");
	   	sb.append("queue threshold = ").append(managed_peer.strategyConfig().PEER_Q_FILTERING_THRESHOLD());
		return sb.toString();
	}

	/**
	 * @return the current size of the pre priority queue
	 * @throws GridException 
	 */
	public abstract int size()
	throws GridException;
	
	/**
	 * Transfer a Local Task (--> Local Job) to the underlying QMS.
	 * 
	 * @param uh the User handle according to which the Local Job will be associated
	 * @param jd a Job Descriptor
	 * @return the id of the newly created Local Job
	 * @throws GridException 
	 */
	public int transferLocalJobToQMS (final UserHandle uh, final JobDescriptor jd)
	throws GridException {
		
		if (uh == null) 
			throw new GridException("transferLocalJobToQMS(): illegal User");					
		if (jd == null)
			throw new GridException("transferLocalJobToQMS(): illegal Job Descriptor");
		
		// Create a new Local Job 
		Job job = this.jf.createLocalJob(uh,jd);
		
		// Queue the job
		this.transferJob(new RequestHolder(job,null));
		
		// The id is returned once transferJob returns. In live mode the Job may still be waiting
		// in the prequeue and not yet be in the QMS.
		return job.id();
		
	} // end transferLocalJobToQMS()

	/**
	 * Transfer a Supplying Task (--> Supplying Job) to the underlying QMS.
	 * 
	 * @param t the Supplying Task to add as a job within the QMS
	 * @return the ConsumptionTaskID associated with this Supplying task 
	 * if it was filtered in or bare ConsumptionTaskID (not empty but with invalid entries) 
	 * if the task was filtered out
	 * @throws GridException
	 */
	public ConsumptionTaskID transferSupplyingTaskToQMS (final Task t)
	throws GridException {
		
		// A filtered-out Task gets the -1/-1 id and no Job is created. For a filtered-in Task the
		// id is built before queueing, so a negative supplying-space id throws and the created Job
		// is never queued.
		if (t == null)
			throw new GridException("transferSupplyingTaskToQMS(): illegal Task");

		// Step.1 - Filter the Supplying Task using the Scheduler, do not consider it if appropriate
		if (this.scheduler.filterOutSupplyingTask(t))
			// Filter creating an ConsumptionTaskID with just empty attributes 
			return new ConsumptionTaskID();
		
		// Step.2 - Create a new Supplying Job
		Job job = jf.createSupplyingJob(t);
		
		// Step.3 - Generate an ConsumptionTaskID
		ConsumptionTaskID id = new ConsumptionTaskID(t.getSupplyingSpaceJobID(),t.getSupplyingSpaceBoTID());
		
		// Queue the job
		this.transferJob(new RequestHolder(job,t.consumerID()));
		
		return id;
		
	} // end transferSupplyingTaskToQMS()
	
	/**
	 * Transfer a Supplier Request to the underlying QMS.
	 * 
	 * @param req a container for the Supplier Request
	 * @throws GridException
	 */
	protected abstract void transferJob(final RequestHolder req)
	throws GridException;
	
	/**
	 * Must be called by any child JobPrequeue class to finalize right add
	 * to the underlying QMS. Synchronizes on the Resource Management
	 * System of the Peer.
	 * 
	 * @param req a filtered in Supplying Task
	 * @throws GridException
	 */
	protected synchronized void actuallyTransferJob(final RequestHolder req)
	throws GridException {
		
		/*
		 *  Will go to the local queue
		 *  if the request consumer_id is null.
		 */
		if (req == null)
			throw new GridException("actuallyTransferJob(): illegal request");		
		// Locking the Peer's RMS makes the queue insert and the scheduler activation one step for
		// any code locking the same object. This method also holds the prequeue's own lock.
		synchronized (managed_peer.rms()) {
			// A null consumer id sends the Job to the local queue; any non-null id sends it to the
			// supplying queue.
			if (req.consumer_id == null) {
				managed_peer.qms().queueLocalJob(req.job);
				// The Job is queued before scheduling is activated, so the activated scheduler can
				// already see it.
				managed_peer.schedulerController().activateLocalScheduling();
			}
			else {
				managed_peer.qms().queueSupplyingJob(req.job,req.consumer_id);
				managed_peer.schedulerController().activateSupplyingScheduling();
			}
		}
	} // end actuallyTransferJob()

	/**
	 * Simple container for a Supplier Request, wraps up a Shareable Job
	 * together with an optional Consumer ID depending whether or not 
	 * if the Request was issued locally (null consumer id) or remotely.
	 */
	protected static class RequestHolder {
		
		/**
		 * Neither field is checked here. A null consumer_id is what marks a Local request.
		 */
		public final Job job;
		public final String consumer_id;
		
		public RequestHolder (final Job job, final String consumer_id) {
			this.job = job;
			this.consumer_id = consumer_id;
		}
	}
	
	
}
