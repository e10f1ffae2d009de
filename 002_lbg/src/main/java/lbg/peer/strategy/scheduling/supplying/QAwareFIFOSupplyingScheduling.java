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
 * The QAwareFIFOSupplyingScheduling implementation of SupplyingSchedulingPolicy.
 *
 * Supplying tasks are re-scheduled if there is no locally submitted task 
 * waiting in the queue. If so, the execution of supplying tasks is postponed.
 * Otherwise the same supplying policy than FIFOSupplyingScheduling is applied.
 * <br />
 * This implementation does not protect supplying tasks between phases. What can happen
 * is that some supplying tasks are running but others are in the Queue and may be re-scheduled
 * by another supplying task. If this happens that won't be detected and the scheduler may
 * oversupply.
 * <br />
 * It is not thread safe, caller must ensure consistency in a multi-thread environment.
 */
public class QAwareFIFOSupplyingScheduling implements SupplyingSchedulingPolicy {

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
	public QAwareFIFOSupplyingScheduling(Peer p, Scheduler sched) throws GridException {
		if (p == null)
			throw new GridException("QAwareFIFOSupplyingScheduling(): illegal Peer");
		if (sched == null)
			throw new GridException("QAwareFIFOSupplyingScheduling(): illegal Scheduler");
		
		managed_peer = p;
		scheduler = sched;
	}
	
	/**
	 * Provide a short String description.
	 */
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[QAwareFIFOSupplyingScheduling]");
		return sb.toString();
	}
	
	/** {@inheritDoc} */
	public synchronized void scheduleSupplyingTasks() throws GridException {
		
		// if the queue is not empty of local tasks we just ignore
		// the supplying tasks and let them wait in the queue
		if (managed_peer.qms().hasWaitingLocalTasks())
			return;
			
		// Reached only when no local task waits. Local tasks are checked once per call, not per
		// iteration, so one arriving while this loop runs does not stop it. Each pass starts at
		// most one supplying task.
		while (managed_peer.qms().hasWaitingSupplyingTasks() && managed_peer.rms().hasIdleResource()) {
			
			// dequeue a waiting supplying task
			RequestContainer rc = managed_peer.qms().scheduleFirstSupplyingTask();
			// The loop condition just reported a waiting supplying task, so a null here means the
			// queue state disagrees with itself.
			if (rc == null)
				throw new GridException("scheduleSupplyingTasks(): corrupted QueueManager data");
			Task t = rc.getTask();
			
			// find an Idle resource that matches the request
			ResourceHandle rh = managed_peer.rms().locateResource(ResourceState.IDLE, t);
			// No idle resource matches this task. The whole pass ends, so tasks behind it wait for
			// the next call even if they would fit.
			if (rh == null) {
				// Cannot execute the task, put it back into its queue
				managed_peer.qms().requeueUnqueuedSupplyingTask(t);
				// try again at next cycle
				return;
			}
			
			// run Task on ResourceHandle
			boolean started = managed_peer.xms().runSupplyingTaskOnLocalResource(t, rh);
			// Only a started task is counted below; a failed start requeues it and ends the pass.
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
