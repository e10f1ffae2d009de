package lbg.peer.strategy.scheduling.local;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.qms.RequestContainer;
import lbg.peer.core.rms.ResourceState;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.strategy.scheduling.LocalSchedulingPolicy;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;

/**
 * NonpreemptiveLocalScheduling: runs waiting local Tasks on idle Resources only
 */

public class NonpreemptiveLocalScheduling implements LocalSchedulingPolicy {

	///////////////
	
	// Peer container to use
	private Peer managed_peer;
	
	// Scheduler to use
	private Scheduler scheduler;

	///////////////

	/**
	 * NonpreemptiveLocalScheduling(): creates based on the local 
	 *  queue info
	 *  
	 * @throws GridException
	 */
	
	public NonpreemptiveLocalScheduling(Peer managed_peer, Scheduler scheduler)
	throws GridException {
		
		if (managed_peer == null) {
			throw new GridException("NonpreemptiveLocalScheduling(): illegal Peer");
		}
		if (scheduler == null) {
			throw new GridException("NonpreemptiveLocalScheduling(): illegal Scheduler");
		}
	
		this.managed_peer = managed_peer;
		this.scheduler = scheduler;
	}
	
	/**
	 * scheduleLocalTasks(): uses, in turn, Task [if WAITING and target Resource IDLE], 
	 *  trying to execute Task at target Resource; a Task that cannot be placed 
	 *  or run is requeued and scheduling stops.
	 *  
     * @throws GridException
	 */

	public synchronized void scheduleLocalTasks()
	throws GridException {
		
		// Each pass places at most one task and stops once either waiting local tasks or idle
		// Resources run out.
		while ( (managed_peer.qms().hasWaitingLocalTasks()) &&
				(managed_peer.rms().hasIdleResource())
			   ) 
			{			
			// get ctx info for selected top RequestContainer 
			Task t = selectLocalTask();
			// The task has already been taken from the queue, so a failed placement must hand it
			// back before returning.
			ResourceHandle rh = 
				managed_peer.rms().locateResource(ResourceState.IDLE, t);
			if (rh == null) {
				// Requeueing keeps the task from being lost; returning avoids retrying the same
				// unplaceable task in an endless loop.
				managed_peer.qms().requeueUnqueuedLocalTask(t);
				return;
			}
			
			// run on the located Resource
			boolean native_return = 
					managed_peer.xms().runLocalTaskOnLocalResource(t, rh);
			
			// false means the task was not run natively; it is requeued, scheduling stops, and no
			// local decision is accounted.
			if (!native_return) { // local resource-offloaded
				// else, backoff
				managed_peer.qms().requeueUnqueuedLocalTask(t);					
				return;
			}
			// natively run
			scheduler.accountSchedulerLocalDecision();
		} 
	}

	/**
	 * selectLocalTask(): takes the first waiting local Task from the queue
	 *
     * @return a Task 
     * 
     * @throws GridException
     */
	
	private Task selectLocalTask()
	throws GridException {

		// read peek Task
		RequestContainer rc = managed_peer.qms().scheduleFirstLocalTask(
				managed_peer.basicConfig().SCHEDULE_HEAD_JOB_ONLY);
		// A null container right after hasWaitingLocalTasks returned true means the queue data is
		// inconsistent.
		if (rc == null) { 
			// treat QueueManager corruption condition
			throw new GridException("selectLocalTask(): corrupted QueueManager data");
		}
		return rc.getTask();
	}
	
}
