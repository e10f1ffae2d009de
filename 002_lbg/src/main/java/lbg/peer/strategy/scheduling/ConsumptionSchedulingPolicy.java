package lbg.peer.strategy.scheduling;

import lbg.common.exception.GridException;

/**
 * This interface defines a consumption scheduling policy, i.e. a policy 
 * performing the sending of out-granted supporting requests to other peers in 
 * the selected granting mode (hard- or soft-grant). All the policies adopted 
 * in a peer must implement this interface.   
 */
public interface ConsumptionSchedulingPolicy {
	/**
	 * This method is invoked to sending out-granted supporting requests
	 * to other peers depending on the given policy.
	 * 
	 * @return Number of pending consumption tasks at the end of the call
	 * @throws GridException The method might cause the raise of exceptions
	 */
	public int scheduleConsumptionTasks() throws GridException;
}
