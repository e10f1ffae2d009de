package lbg.peer.strategy.scheduling;

import lbg.common.exception.GridException;

/**
 * This interface defines a supplying scheduling policy, i.e. the policy in 
 * charge to schedule added supporting requests on the supplying queue. All the
 * policy adopted in a peer must implement this interface.
 */
public interface SupplyingSchedulingPolicy {
	/**
	 * This method is invoked to schedule supporting tasks for the 
	 * execution on available local resources or preempting ones
	 * already granted.
	 * 
	 * @throws GridException The method might cause the raise of exceptions
	 */
	public void scheduleSupplyingTasks() throws GridException;
}
