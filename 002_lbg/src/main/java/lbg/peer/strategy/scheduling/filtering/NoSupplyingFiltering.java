package lbg.peer.strategy.scheduling.filtering;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.scheduling.SupplyingFilteringPolicy;
import lbg.task.Task;

/**
 * NoSupplyingFiltering: refuses every incoming Supplying task
 */

public class NoSupplyingFiltering 
implements SupplyingFilteringPolicy {

	/**
	 * NoSupplyingFiltering(): creates 
	 * 
	 * @throws GridException
	 */

	public NoSupplyingFiltering(Peer managed_peer)
	throws GridException
	{
		// The Peer is only validated, not kept, since the decision needs no state.
		if (managed_peer == null) {
			throw new GridException("NoSupplyingFiltering(): illegal Peer");
		}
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
	
	public synchronized boolean filterOutSupplyingTask(Task t)
	throws GridException {

		if (t == null) {
			throw new GridException("filterOutSupplyingTask(): illegal Supplying Task");
		}

		// Every non-null task is refused, whatever the queue or Resource state.
		return true;
	}
	
}
