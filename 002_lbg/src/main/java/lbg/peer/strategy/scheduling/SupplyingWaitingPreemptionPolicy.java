package lbg.peer.strategy.scheduling;

import lbg.common.exception.GridException;

/**
 * This interface defines the supplying preemption policy from the waiting
 * list, i.e. the policy acting on supplying tasks waiting for in execution (or
 * currently being executed), such to cancel all the supporting tasks waiting 
 * for/in execution violating the quota. All the policy adopted in a peer must 
 * implement this interface. 
 */
public interface SupplyingWaitingPreemptionPolicy {
	/**
	 * This method is invoked to discard all the supporting tasks waiting for in
	 * execution that overcome the quota, depending on the given policy.
	 * 
	 * @throws GridException The method might cause the raise of exceptions
	 */
	public void preemptWaitingSupplyingTasks() throws GridException;
}
