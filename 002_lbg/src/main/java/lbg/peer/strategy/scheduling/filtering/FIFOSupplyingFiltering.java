package lbg.peer.strategy.scheduling.filtering;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.scheduling.SupplyingFilteringPolicy;
import lbg.task.Task;

/**
 * FIFOSupplyingFiltering: refuses incoming Supplying tasks only when the 
 *  waiting queue threshold is exceeded
 */

public class FIFOSupplyingFiltering  extends CommonSupplyingFiltering 
									 implements SupplyingFilteringPolicy 
{

	///////////////

	// Peer container to use
	private final Peer managed_peer;
	
	///////////////

	public FIFOSupplyingFiltering(Peer managed_peer)
	throws GridException
	{
		super(managed_peer);
		
		if (managed_peer == null) {
			throw new GridException("FIFOSupplyingFiltering(): illegal Peer");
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

		// A null Task is rejected before any queue or Resource state is read.
		if (t == null) {
			throw new GridException("filterOutSupplyingTask(): illegal Supplying Task");
		}

		// The Task itself plays no part in the decision; at a given moment every incoming task
		// gets the same answer.
		return 
			this.isThresholdExceeded();
	}

}
