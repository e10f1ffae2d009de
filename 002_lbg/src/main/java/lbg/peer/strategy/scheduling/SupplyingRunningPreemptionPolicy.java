package lbg.peer.strategy.scheduling;

import lbg.common.exception.GridException;
import lbg.task.Task;

/**
 * This interface defines the supplying preemption policy from the running
 * list, i.e. the policy acting on supplying tasks currently being executed
 * locally, such to interrupt them. All the policy adopted in a peer must 
 * implement this interface. 
 */
public interface SupplyingRunningPreemptionPolicy {

	/**
	 * This method is invoked when the minimum CPU level in the running list is
	 * not enough to host the given task, such to find task that overcome the 
	 * running quota to preempt them depending on the given policy.
	 * 
	 * @param passive_task Passive task in the running list being preempted
	 * @throws GridException The method might cause the raise of exceptions
	 */
	public void preemptLocalResources(Task passive_task) throws GridException;
}
