package lbg.peer.strategy.scheduling.supplying;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.strategy.scheduling.SupplyingSchedulingPolicy;

/**
 * The NoSupplyingScheduling implementation 
 * of SupplyingSchedulingPolicy.
 *
 * This implementation does not schedule any supplying tasks.
 * <br />
 * This implementation is really empty, it has not private members since
 * there is never need to protect anything in this class even in case something
 * in between phases changes since this implementation does nothing when doing
 * scheduling...
 * <br />
 * This implementation is thus thread safe.
 */
public class NoSupplyingScheduling implements SupplyingSchedulingPolicy {
	
	/**
	 * The arguments are checked only so this policy fails on the same inputs as the others;
	 * neither is kept, and scheduling never touches the queue.
	 */
	public NoSupplyingScheduling(Peer p, Scheduler sched) throws GridException {
		if (p == null)
			throw new GridException("NoSupplyingScheduling(): illegal Peer");
		if (sched == null)
			throw new GridException("NoSupplyingScheduling(): illegal Scheduler");
	}
	
	/** {@inheritDoc} */
	public synchronized void scheduleSupplyingTasks() throws GridException { }
}
