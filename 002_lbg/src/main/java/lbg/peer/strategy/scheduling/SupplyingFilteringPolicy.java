package lbg.peer.strategy.scheduling;

import lbg.common.exception.GridException;
import lbg.task.Task;

/**
 * This interface defines the supplying filtering policy, i.e. the policy in 
 * charge to filter incoming supplying tasks on resources usage management.
 * All the policy adopted in a peer must implement this interface.
 */
public interface SupplyingFilteringPolicy {
	/**
	 * This method is invoked when there is an added supplying task to the peer,
	 * i.e. an incoming supporting request through the overlay, depending on the
	 * policy.
	 * 
	 * @param supplying_task Supplying task incoming to the peer
	 * @return If TRUE the task must be removed from the supplying scheduling inputs
	 * @throws GridException The method might cause the raise of exceptions
	 */
	public boolean filterOutSupplyingTask(Task supplying_task) throws GridException;
}
