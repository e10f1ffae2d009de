package lbg.peer.strategy.scheduling.filtering;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.scheduling.SupplyingFilteringPolicy;
import lbg.task.Task;

/**
 * UnlimitedSupplyingFiltering: accepts every incoming Supplying task
 */

public class UnlimitedSupplyingFiltering extends CommonSupplyingFiltering 
										 implements SupplyingFilteringPolicy {

	///////////////
		
	// Grid member starting this Policy
	private final Peer managed_peer;
	
	///////////////
		
	/**
	 * UnlimitedSupplyingFiltering(): creates based on the Supplying queue info
	 * 
	 * @throws GridException
	 */

	public UnlimitedSupplyingFiltering(Peer managed_peer)
	throws GridException
	{
		// The base constructor rejects a null Peer before this class's own check runs.
		super(managed_peer);
		
		if (managed_peer == null) {
			throw new GridException("UnlimitedSupplyingFiltering(): illegal Peer");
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
	
	public synchronized boolean filterOutSupplyingTask(Task t)
	throws GridException {
		
		// Even though every task is accepted, a null Task is still an error.
		if (t == null) {
			throw new GridException("filterOutSupplyingTask(): illegal Supplying Task");
		}
		
		// Every non-null task is accepted; the base-class threshold check is never consulted here.
		return false;
	}

}
