package lbg.peer.strategy.scheduling;

import lbg.common.exception.GridException;

/**
 * This interface defines a resource scheduling policy for executing local 
 * tasks during idle (i.e. execution slots unused by remote supporting tasks) or
 * supporting time (i.e. execution slots acquired by granting remote tasks) of 
 * the peer. All the policies adopted in a peer must implement this interface.
 */
public interface LocalSchedulingPolicy {
	/**
	 * This method is invoked to schedule local tasks on available local
	 * resources depending on the given policy.
	 * 
	 * @throws GridException The method might cause the raise of exceptions
	 */
	public void scheduleLocalTasks() throws GridException;
}
