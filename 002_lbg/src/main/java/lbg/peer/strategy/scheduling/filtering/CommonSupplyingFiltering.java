package lbg.peer.strategy.scheduling.filtering;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.scheduling.SupplyingFilteringPolicy;
import lbg.task.Task;

/**
 * Common base for Supplying filtering policies, providing the
 *  waiting queue threshold check.
 */

public abstract class CommonSupplyingFiltering implements SupplyingFilteringPolicy {

	///////////////	
	
	// Grid member starting this Policy
	private final Peer managed_peer;
	
	///////////////
		
	/**
	 * CommonSupplyingFiltering(): creates based on the Supplying queue info
	 * 
	 * @throws GridException
	 */

	public CommonSupplyingFiltering(Peer managed_peer)
	throws GridException
	{
		// A null Peer is rejected here, so isThresholdExceeded can use managed_peer without
		// checking it.
		if (managed_peer == null) {
			throw new GridException("CommonSupplyingFiltering(): illegal Peer");
		}
		this.managed_peer = managed_peer;
	}

	/**
	 * filterOutSupplyingTask(): decides whether to refuse to enqueue 
	 *  Supplying task to arrive from outside, even if the Supplying queue 
	 *  is not overloaded.
	 *  
	 * @return boolean flag to filter out or not filter out Supplying task
	 *      
	 * @throws GridException
	 */

	public abstract boolean filterOutSupplyingTask(Task t)
	throws GridException;
	
	/**
	 * isThresholdExceeded(): true iff there are no Resources, or the WAITING 
	 *  tasks not covered by idle Resources reach the configured threshold
	 * 
	 * @return boolean flag
	 * @throws GridException 
	 */
	
	boolean isThresholdExceeded()
	throws GridException {
	
		boolean retval;
		
		// With no Resources at all nothing can absorb a task, so the threshold counts as exceeded
		// whatever the queue length.
		if (managed_peer.rms().countTotalResources() < 1) {
			retval = true;
		}
		else {
			// Waiting local plus waiting supplying tasks minus idle Resources; e.g. 3 + 4 - 2 = 5
			// outstanding.
			int outstanding_tasks = 
				managed_peer.qms().countWaitingLocalTasks() + 
				managed_peer.qms().countWaitingSupplyingTasks() -
				managed_peer.rms().countIdleResources();			
			
			// Idle Resources cover every waiting task, so the threshold is not consulted.
			if (outstanding_tasks <= 0) { 
				retval = false;
			}
			else { 
				// Reaching the threshold counts: with threshold 5 and 5 outstanding this is true.
				retval = 
					(outstanding_tasks >= 
						managed_peer.strategyConfig().PEER_Q_FILTERING_THRESHOLD());
			}
		}
		
		return retval;
	}
	
}
