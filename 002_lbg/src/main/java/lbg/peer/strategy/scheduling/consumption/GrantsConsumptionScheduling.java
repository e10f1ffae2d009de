/*
 * Plugs the GrantsConsumptionRanking into the generic consumption loop of
 * CommonConsumptionScheduling. That loop calls rankSuppliers for every task taken from the local
 * queue, and it walks the queue with the cursor this class owns. Each ranking combines the
 * received grants container, the task's job outcome tracker and the blacklist flag. The flag is
 * read from the peer's strategy configuration at call time.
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
import lbg.peer.strategy.ranking.GrantsConsumptionRanking;
import lbg.peer.strategy.ranking.Ranking;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;

public class GrantsConsumptionScheduling extends CommonConsumptionScheduling implements ConsumptionSchedulingPolicy {

	private final Peer managed_peer;
	/**
	 * A per-instance cursor; the shared loop clears it at the start of every pass, so passes do
	 * not share a position.
	 */
	private final LocalQueueCursor lqc;
	
	public GrantsConsumptionScheduling(Peer managed_peer, Scheduler scheduler) throws GridException
	{
		super(managed_peer, scheduler);
		if ( managed_peer == null )
        	throw new GridException("GrantsConsumptionScheduling(): illegal Peer");
		this.managed_peer = managed_peer;
		this.lqc = new LocalQueueCursor();
	}
	
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[GrantsConsumptionScheduling]");
		return sb.toString();
	}
	
	/**
	 * Null arguments raise GridException. Only the blacklist flag goes to the ranking, not the
	 * blacklist probability.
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
		Ranking ranking = new GrantsConsumptionRanking(c_g, jcot, strategy_config.DO_CONSUMPTION_BLACKLIST());
		return ranking;
	}	

	@Override
	protected synchronized LocalQueueCursor getLocalQueueCursor()
	{
		return lqc;
	}
}
