/*
 * Plugs the AdaptiveTCoRConsumptionRanking into the shared consumption loop of
 * CommonConsumptionScheduling. That loop asks rankSuppliers for a fresh ranking for each task it
 * takes from the local queue, and it walks the queue with the cursor held here. Each ranking is
 * built from the grants container, the task's job outcome tracker and the blacklist flag. The flag
 * is read from the peer's strategy configuration on every call rather than cached.
 */
package lbg.peer.strategy.scheduling.consumption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.core.qms.RequestContainer;
import lbg.peer.core.qms.queue.LocalQueueCursor;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;
import lbg.peer.strategy.ranking.AdaptiveTCoRConsumptionRanking;
import lbg.peer.strategy.ranking.Ranking;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;

public class AdaptiveTCoRConsumptionScheduling extends CommonConsumptionScheduling implements ConsumptionSchedulingPolicy {

	private final Peer managed_peer;
	/**
	 * Owned by this instance and handed to the loop through getLocalQueueCursor; the loop clears
	 * it before each pass.
	 */
	private final LocalQueueCursor lqc;
	
	public AdaptiveTCoRConsumptionScheduling(Peer managed_peer, Scheduler scheduler) throws GridException
	{
		super(managed_peer, scheduler);
		if ( managed_peer == null )
        	throw new GridException("AdaptiveTCoRConsumptionScheduling(): illegal Peer");
		this.managed_peer = managed_peer;
		this.lqc = new LocalQueueCursor();
	}
	
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[AdaptiveTCoRConsumptionScheduling]");
		return sb.toString();
	}
		
	/**
	 * Null inputs raise GridException. Only the blacklist flag is passed here, with no blacklist
	 * probability, unlike the adaptive MC4 variant.
	 */
	@Override
	protected synchronized Ranking rankSuppliers(ConsumptionGrantsContainer c_g, RequestContainer rc) throws GridException
	{
		if ( c_g == null )
        	throw new GridException("rankSuppliers(): illegal Consumption  Grants container");
		if ( rc == null )
        	throw new GridException("rankSuppliers(): illegal Task container");
        JobConsumptionOutcomeTracker jcot = rc.getJobConsumptionOutcomeTracker();
        PeerStrategyConfiguration strategy_config = managed_peer.strategyConfig();
		Ranking ranking = new AdaptiveTCoRConsumptionRanking(c_g, jcot, strategy_config.DO_CONSUMPTION_BLACKLIST());
		return ranking;
	}	

	@Override
	protected synchronized LocalQueueCursor getLocalQueueCursor()
	{
		return lqc;
	}
}
