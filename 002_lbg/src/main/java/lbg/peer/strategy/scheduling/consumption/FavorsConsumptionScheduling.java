/*
 * Plugs the FavorsConsumptionRanking into the consumption loop shared through
 * CommonConsumptionScheduling. That loop requests a new ranking from rankSuppliers for each task
 * it takes off the local queue, and it moves through the queue with the cursor kept here. The
 * ranking uses the grants container, the task's job outcome tracker and the blacklist flag. The
 * flag is read from the peer's strategy configuration each time.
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
import lbg.peer.strategy.ranking.FavorsConsumptionRanking;
import lbg.peer.strategy.ranking.Ranking;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;

public class FavorsConsumptionScheduling extends CommonConsumptionScheduling implements ConsumptionSchedulingPolicy {

	private final Peer managed_peer;
	/**
	 * Returned to the base loop by getLocalQueueCursor; the loop clears it at the start of every
	 * pass.
	 */
	private final LocalQueueCursor lqc;
	
	public FavorsConsumptionScheduling(Peer managed_peer, Scheduler scheduler) throws GridException
	{
		super(managed_peer, scheduler);
		if ( managed_peer == null )
        	throw new GridException("FavorsConsumptionScheduling(): illegal Peer");
		this.managed_peer = managed_peer;
		this.lqc = new LocalQueueCursor();
	}
	
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[FavorsConsumptionScheduling]");
		return sb.toString();
	}
		
	/**
	 * Rejects null inputs with GridException. It builds a new ranking per call and passes the
	 * blacklist flag but no probability.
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
		Ranking ranking = new FavorsConsumptionRanking(c_g, jcot, strategy_config.DO_CONSUMPTION_BLACKLIST());
		return ranking;
	}	

	@Override
	protected synchronized LocalQueueCursor getLocalQueueCursor()
	{
		return lqc;
	}
}
