package lbg.peer.strategy.scheduling.filtering;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.register.PeerProfile;
import lbg.peer.strategy.ranking.FavorsSupplyingRanking;
import lbg.peer.strategy.scheduling.SupplyingFilteringPolicy;
import lbg.task.Task;

/**
 * RelaxedFavorsSupplyingFiltering: when over threshold, accepts an incoming 
 *  consumer only if it has more favors than the lowest-ranked waiting consumer
 */

public class RelaxedFavorsSupplyingFiltering extends CommonSupplyingFiltering 
											 implements SupplyingFilteringPolicy 
{

	///////////////	
	
	// Grid member starting this Policy
	private final Peer managed_peer;
	
	///////////////

	public RelaxedFavorsSupplyingFiltering(Peer managed_peer)
	throws GridException
	{
		super(managed_peer);
		
		if (managed_peer == null) {
			throw new GridException("RelaxedFavorsSupplyingFiltering(): illegal Peer");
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
		
		if (t == null) {
			throw new GridException("filterOutSupplyingTask(): illegal Supplying Task");
		}
		
		// When over threshold, consider accepting for overflow only
		// an incoming user having favors higher than lo FAVOR_USERs 
		
		if (!this.isThresholdExceeded()) {
			// Below the threshold every task is accepted without consulting favors, and nothing is
			// dequeued.
			return false;
		} 
		else {
			// incoming at hand
			String consumer_id = t.consumerID();
			// The incoming consumer must have a registered profile; its favors balance is compared
			// with the lowest-ranked waiting consumer.
			PeerProfile in_consumer = 
				managed_peer.register().getProfile(consumer_id);
			double in_consumer_favors = 
				in_consumer.getBarteringProfile().getFavorsBalance();
			
			// waiting queue
			PeerProfile[] waiting_consumers = 
				managed_peer.qms().getWaitingConsumers();
			
			// no waiting consumer to displace: refuse incoming while over threshold
			if (waiting_consumers.length < 1) {
				return true;
			}
			// ranked queued consumers
			FavorsSupplyingRanking r = 
				new FavorsSupplyingRanking(waiting_consumers);
			// An empty ranking would make the index below -1, so it is reported as an error
			// instead.
			if (r.getRankedPeerCount() < 1) {
				throw new GridException("filterOutSupplyingTask(): inconsistent FavorsSupplyingRanking");
			}
			
			// lo-ranked consumer
			PeerProfile[] ranked_consumers = r.getRankedPeers();
			// The last ranked entry is the lowest-ranked consumer; with 3 ranked peers this is
			// index 2.
			PeerProfile lo_consumer = 
				ranked_consumers[r.getRankedPeerCount() - 1];
			String lo_consumer_id = lo_consumer.id();
			int[] rankings = r.peersRanking();
			assert( rankings != null );
			// The bar to beat is that consumer's favors balance; only a strictly greater
			// incoming balance evicts its oldest waiting task.
			double lo_consumer_favors = 
				lo_consumer.getBarteringProfile().getFavorsBalance();
			
			// incoming vs lo-ranked queued consumer
			if (in_consumer_favors > lo_consumer_favors) {
				
				// dequeue lowest
				managed_peer.qms().
							dequeueOldestWaitingSupplyingTaskOfConsumer(
									true, 
								   	lo_consumer_id);
				
				// accept incoming
				return false; 
			}
			// not-high enough favors, refuse incoming if Q over threshold 
			else {
				// On a tie or lower balance the task is refused and the waiting queue is left
				// unchanged.
				return true;
			}
		}		
	}
	
}
