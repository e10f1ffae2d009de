package lbg.peer.strategy.scheduling.supplying;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.qms.RequestContainer;
import lbg.peer.core.rms.ResourceState;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.strategy.scheduling.SupplyingSchedulingPolicy;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;

/**
 * The FIFOSupplyingScheduling implementation of SupplyingSchedulingPolicy.
 *
 * This implementation takes as many supplying tasks as possible, 
 * and schedules them using a FIFO policy.
 * This implementation does not take local task into account when doing scheduling,
 * thus favoring supplying tasks.
 * <br />
 * This implementation does NOT protect supplying tasks between phases. What can happen
 * is that some supplying tasks are running but others are in the Queue and may be re-scheduled
 * by another supplying task. If this happens that won't be detected and the scheduler may
 * oversupply.
 * <br />
 * It is not thread safe, caller must ensure consistency in a multi-thread environment.
 */
public class FIFOSupplyingScheduling implements SupplyingSchedulingPolicy {

	/**
	 * The Peer managed by this instance.
	 */
	private Peer managed_peer;

	/**
	 * A reference to the Scheduler instance this instance is part of.
	 */
	private Scheduler scheduler;
	
	/**
	 * Both references are required; a null for either fails construction before any field is set.
	 */
	public FIFOSupplyingScheduling(Peer p, Scheduler sched) throws GridException {
		if (p == null)
			throw new GridException("FIFOSupplyingScheduling(): illegal Peer");
		if (sched == null)
			throw new GridException("FIFOSupplyingScheduling(): illegal Scheduler");
		
		managed_peer = p;
		scheduler = sched;
	}
	
	/**
	 * Provide a short String description.
	 */
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[FIFOSupplyingScheduling]");
		return sb.toString();
	}
	
	/** {@inheritDoc} */
	public synchronized void scheduleSupplyingTasks() throws GridException {
		// Each pass starts at most one supplying task. The loop ends when no supplying task waits
		// or no resource is idle, so an empty queue or no idle resource makes the call do nothing.
		while (managed_peer.qms().hasWaitingSupplyingTasks() && managed_peer.rms().hasIdleResource()) {
			
			// dequeue a waiting supplying task
			RequestContainer rc = managed_peer.qms().scheduleFirstSupplyingTask();
			// The loop condition just reported a waiting supplying task, so a null here means the
			// queue state disagrees with itself and is raised rather than retried.
			if (rc == null)
				throw new GridException("scheduleSupplyingTasks(): corrupted QueueManager data");
			Task t = rc.getTask();
			
			// find an Idle resource that matches the request
			ResourceHandle rh = managed_peer.rms().locateResource(ResourceState.IDLE, t);
			// An idle resource exists but none matches this task. The whole pass ends here, so
			// tasks behind it wait for the next call even if they would fit.
			if (rh == null) {
				// Cannot execute the task, put it back into its queue
				managed_peer.qms().requeueUnqueuedSupplyingTask(t);
				// try again at next cycle
				return;
			}
			
			// run Task on ResourceHandle
			boolean started = managed_peer.xms().runSupplyingTaskOnLocalResource(t, rh);
			// Only a task that actually started is counted below; a failed start puts the task
			// back and ends the pass, like a missing resource.
			if (started == false) {
				// we always requeue the supplying tasks
				managed_peer.qms().requeueUnqueuedSupplyingTask(t);
				return;
			}

			// Supply plotter : Increase supplying count
			scheduler.accountSchedulerSupplyingDecision();
			
		}
	}
}
