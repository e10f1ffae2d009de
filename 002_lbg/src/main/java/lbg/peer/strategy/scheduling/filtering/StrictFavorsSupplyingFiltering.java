package lbg.peer.strategy.scheduling.filtering;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;
import lbg.peer.register.PeerProfile;
import lbg.peer.strategy.ranking.FavorsSupplyingRanking;
import lbg.peer.strategy.scheduling.SupplyingFilteringPolicy;
import lbg.task.Task;

/**
 * StrictFavorsSupplyingFiltering: accepts an incoming consumer with more favors 
 *  than the lowest-ranked consumer, evicting waiting and preempting running 
 *  tasks of lower-ranked consumers
 */

public class StrictFavorsSupplyingFiltering extends CommonSupplyingFiltering 
											implements SupplyingFilteringPolicy 
{

	///////////////	
	
	// Grid member starting this Policy
	private final Peer managed_peer;
	
	///////////////

	public StrictFavorsSupplyingFiltering(Peer managed_peer)
	throws GridException
	{
		super(managed_peer);

		if (managed_peer == null) {
			throw new GridException("StrictFavorsSupplyingFiltering(): illegal Peer");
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

		// incoming at hand
		String consumer_id = t.consumerID();
		// The incoming consumer must have a registered profile; its favors balance drives every
		// comparison below.
		PeerProfile in_consumer = 
			managed_peer.register().getProfile(consumer_id);
		double in_consumer_favors = 
			in_consumer.getBarteringProfile().getFavorsBalance();
		
		// the lowest ranked consumer among all consumers
		PeerProfile[] all_consumers = 
			managed_peer.qms().getAllConsumers();
		// With no consumers there is nobody to compare against, so the task is accepted without
		// touching queues or Resources.
		if (all_consumers.length == 0) {
			return false;  // no consumers yet, accept
		}
		assert( all_consumers.length >= 1 );
		FavorsSupplyingRanking r = 
			new FavorsSupplyingRanking(all_consumers);
		PeerProfile[] ranked_consumers = r.getRankedPeers();
		// An empty ranking would make the index below -1, so it is reported as an error instead.
		if (r.getRankedPeerCount() < 1) {
			throw new GridException("filterOutSupplyingTask(): inconsistent FavorsSupplyingRanking");
		}
		// The last ranked entry is the lowest-ranked consumer over all consumers; its favors
		// balance is the bar to beat.
		PeerProfile lo_consumer = 
			ranked_consumers[r.getRankedPeerCount() - 1];
		String lo_consumer_id = lo_consumer.id();
		int[] all_rankings = r.peersRanking();
		assert( all_rankings != null );
		double lo_consumer_favors = 
			lo_consumer.getBarteringProfile().getFavorsBalance();
		
		// running consumers, candidates to preempt
		boolean incoming_should_be_running = false;
		// Stays null without running consumers; it is read only when incoming_should_be_running is
		// true, which requires running consumers.
		String lo_running_consumer_id = null;

		PeerProfile[] running_consumers = 
			managed_peer.qms().getRunningConsumers();
		if (running_consumers.length == 0) {
			incoming_should_be_running = false;
		}
		else {
			assert (running_consumers.length >= 1);
			// r is reused for the running consumers; the all-consumers ranking is no longer needed
			// past this point.
			r = new FavorsSupplyingRanking(running_consumers);
			PeerProfile[] ranked_running_consumers = r.getRankedPeers();
			if (r.getRankedPeerCount() < 1) {
				throw new GridException("filterOutSupplyingTask(): inconsistent FavorsSupplyingRanking");
			}
			lo_running_consumer_id = 
				ranked_running_consumers[r.getRankedPeerCount() - 1].id();
			int[] running_rankings = r.peersRanking();
			assert( running_rankings != null );
			double lo_running_consumer_favors = 
				ranked_running_consumers[r.getRankedPeerCount() - 1].getBarteringProfile().getFavorsBalance();

			// incoming vs lo-ranked running consumer
			if (in_consumer_favors > lo_running_consumer_favors) {
				// Strictly higher favors than the lowest-ranked running consumer marks that
				// consumer's running task for preemption.
				incoming_should_be_running = true;
			}
			else {
				incoming_should_be_running = false;
			}
		}		

		// threshold exceeded
		if (this.isThresholdExceeded()) {
			
			// incoming vs lowest consumer in queue
			if (in_consumer_favors <= lo_consumer_favors) {
				// incoming has low favors, filtered out
				return true;
			}
			// incoming has high favors, can evict
			else {
				// evict lowest consumer in queue 
				managed_peer.qms().dequeueOldestWaitingSupplyingTaskOfConsumer(
											true, 
											lo_consumer_id);
				
				// Preemption follows the eviction from the waiting queue and happens only if a
				// running consumer ranks below the incoming one.
				if (incoming_should_be_running) {
					// pick running consumer's most recent Task to dequeue
					Task running_to_dequeue = 
						identifyMostRecentRunningSupplyingTaskOfConsumer(lo_running_consumer_id);
					// dequeue from Resources
					managed_peer.xms().preemptSupplyingTaskOnLocalResource(
							running_to_dequeue,
							CommonStringHandling.DUMMY_LOG);
					// Supplying scheduling is reactivated so the Resource freed by preemption gets
					// assigned again.
					managed_peer.schedulerController().activateSupplyingScheduling();
				}
				
				// accept incoming consumer
				return false;
			}
		}
		// threshold not exceeded
		else {
			// check if incoming should be transiently running at all..
			if (in_consumer_favors <= lo_consumer_favors) {
				// Below the threshold a low-favors consumer is still accepted; it just triggers no
				// preemption.
				return false;
			}
			else {
				// ..retract from low consumer
				// acccept incoming
				if (incoming_should_be_running) {
					// pick running consumer's most recent Task to dequeue
					Task running_to_dequeue = 
						identifyMostRecentRunningSupplyingTaskOfConsumer(lo_running_consumer_id);
					// dequeue from Resources
					managed_peer.xms().preemptSupplyingTaskOnLocalResource(
							running_to_dequeue,
							CommonStringHandling.DUMMY_LOG);
					// Below the threshold nothing is evicted from the waiting queue; at most one
					// running task is preempted.
					managed_peer.schedulerController().activateSupplyingScheduling();
				}
					
				// accept incoming
				return false;
			}
		}
	}
	
	/**
	 * Returns the first running supplying task of the consumer in list order; throws if there is
	 * none, so callers pass a consumer known to be running.
	 */
	private Task identifyMostRecentRunningSupplyingTaskOfConsumer(String consumer_id)
	throws GridException {
		
		if (consumer_id == null) {
			throw new GridException("identifyMostRecentRunningSupplyingTaskOfConsumer(): illegal consumer");
		}
		
		Task[] running_supplying_tasks = managed_peer.xms().listRunningSupplyingTasks();
		
		// linear search over running supplying tasks
		for (int i=0; i < running_supplying_tasks.length; i++) {
			Task t = running_supplying_tasks[i];
			if (t.consumerID().equals(consumer_id)) {
				// pick the first task having this consumer
				return t;
			}
		}

		// Reached when the consumer has no running supplying task.
		throw new GridException("identifyMostRecentRunningSupplyingTaskOfConsumer(): cannot find target consumer");
	}
}
