package lbg.peer.core.qms.prequeue;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;

/**
 * Factory for the different construction of a JobPreQueue.
 */
public abstract class JobPreQueueFactory {
	
	/**
	 * Creates the appropriate Queue filtering data structure according to the underlying execution mode
	 * 
	 * @param managed_peer parent Peer
	 * @param scheduler parent Scheduler
	 * @param enable_ttg see JobFactory
	 * @return a proper JobPreQueue corresponding to the Task filtering 
	 * frontend of a Peer on the basis of: the underlying executions mode 
	 * (i.e., natural or simulated). 
	 * @throws GridException if the execution mode is not supported
	 */
	public static JobPreQueue createJobPreQueue(final Peer managed_peer, final Scheduler scheduler, final boolean enable_ttg)
	throws GridException {
		
		// Only LIVE_MODE and SIM_MODE are handled; any other mode falls through to the exception
		// below. A live prequeue dispenses nothing until its startService is called.
		switch (LightweightBarteringGrid.getMode()) {
		case LIVE_MODE: 
			return new LiveJobPreQueue(managed_peer,scheduler,enable_ttg);
		case SIM_MODE:  
			return new SimulatedJobPreQueue(managed_peer,scheduler,enable_ttg);
		}
		throw new GridException("createJobPreQueue(): unsupported mode");
	}

}
