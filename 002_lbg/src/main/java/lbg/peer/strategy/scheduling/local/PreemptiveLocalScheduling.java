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
 * PreemptiveLocalScheduling: runs waiting local Tasks on idle Resources first, 
 *  otherwise preempts supplying Tasks to free Resources for them
 */

public class PreemptiveLocalScheduling implements LocalSchedulingPolicy {

	///////////////
	
	// Peer container to use
	private Peer managed_peer;
	
	// Scheduler to use
	private Scheduler scheduler;
	
	///////////////

	/**
	 * PreemptiveLocalScheduling(): creates based on the local 
	 *  queue info
	 *  
	 * @throws GridException
	 */
	
	public PreemptiveLocalScheduling(Peer managed_peer, Scheduler scheduler)
	throws GridException {
		
		if (managed_peer == null) {
			throw new GridException("PreemptiveLocalScheduling(): illegal Peer");
		}
		if (scheduler == null) {
			throw new GridException("PreemptiveLocalScheduling(): illegal Scheduler");
		}
		
		this.managed_peer = managed_peer;
		this.scheduler = scheduler;
	}

	/**
	 * scheduleLocalTasks(): uses, in turn, Task [if WAITING], trying to execute 
	 *  Task at an IDLE Resource, preempting supplying Tasks when no Resource 
	 *  is idle; a Task that cannot be placed or run is requeued and scheduling stops.
	 *  
     * @throws GridException 
	 */

	public synchronized void scheduleLocalTasks()
	throws GridException {
		
		// Preempt by local Tasks, if clearance of Resources
		
		while ( managed_peer.qms().hasWaitingLocalTasks() ) {

			// rh and t are set in both placing branches; the remaining branch returns before
			// either is used.
			ResourceHandle rh = null;
			
			Task t = null;
			// Both flags are read before a task is taken, so the branch reflects Resource state at
			// the start of each pass.
			boolean has_idle_resource = managed_peer.rms().hasIdleResource();
			boolean has_busy_supplying_resource = managed_peer.rms().hasBusySupplyingResource();
			// idle Resources present
			if (has_idle_resource) {
				
				// get ctx info for selected top RequestContainer 
				t = selectLocalTask();
				rh = managed_peer.rms().locateResource(ResourceState.IDLE, t);
				if (rh == null) {
					managed_peer.qms().requeueUnqueuedLocalTask(t);
					return;
				}
			}
			// no idle Resources, but supplying tasks present
			else if (has_busy_supplying_resource) {
				
				// get ctx info for selected top RequestContainer 
				t = selectLocalTask();
	
				// preempt supplying tasks to clear Resources for local entities
				scheduler.preemptLocalResources(t);
				
				// now can place for run local task
				rh = managed_peer.rms().locateResource(ResourceState.IDLE, t);
				// Even after preemption no suitable idle Resource may exist for this task; it is
				// requeued and scheduling stops.
				if (rh == null) {
					managed_peer.qms().requeueUnqueuedLocalTask(t);
					return;
				}
			}
			// else on to next activity
			else {
				// With no idle and no preemptable Resource the waiting local tasks stay queued for
				// a later call.
				return;
			}
			
			// run on the located Resource
			boolean native_return = 
				managed_peer.xms().runLocalTaskOnLocalResource(t, rh);
			
			// false means the task was not run natively; it is requeued and the loop ends without
			// accounting a local decision.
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
