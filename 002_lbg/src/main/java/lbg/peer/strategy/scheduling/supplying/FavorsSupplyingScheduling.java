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
 * The FavorsSupplyingScheduling implementation of SupplyingSchedulingPolicy.
 *
 * This implementation takes as many supplying tasks as possible, 
 * and schedules them using a Favors-aware policy.
 * This implementation does not take local task into account when doing scheduling,
 * thus favoring supplying tasks.
 * <br />
 * Everytime it removes a supplying task it takes the one with the best rank.
 * <br />
 * It is not thread safe, caller must ensure consistency in a multi-thread environment.
 */
public class FavorsSupplyingScheduling implements SupplyingSchedulingPolicy {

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
	public FavorsSupplyingScheduling(Peer p, Scheduler sched) throws GridException {
		if (p == null)
			throw new GridException("FavorsSupplyingScheduling(): illegal Peer");
		if (sched == null)
			throw new GridException("FavorsSupplyingScheduling(): illegal Scheduler");
		
		managed_peer = p;
		scheduler = sched;
	}
	
	/**
	 * Provide a short String description.
	 */
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[FavorsSupplyingScheduling]");
		return sb.toString();
	}
	
	/** {@inheritDoc} */
	public synchronized void scheduleSupplyingTasks() throws GridException {
		// Each pass starts at most one supplying task, the best ranked one. The loop ends when no
		// supplying task waits or no resource is idle.
		while (managed_peer.qms().hasWaitingSupplyingTasks() && managed_peer.rms().hasIdleResource()) {
			
			// dequeue a waiting supplying task
			RequestContainer rc = managed_peer.qms().scheduleBestRankedSupplyingTask();
			// The loop condition just reported a waiting supplying task, so a null here means the
			// queue state disagrees with itself.
			if (rc == null)
				throw new GridException("scheduleSupplyingTasks(): corrupted QueueManager data");
			Task t = rc.getTask();
			
			// find an Idle resource that matches the request
			ResourceHandle rh = managed_peer.rms().locateResource(ResourceState.IDLE, t);
			// No idle resource matches this task. The whole pass ends, so lower ranked tasks wait
			// for the next call even if they would fit.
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
