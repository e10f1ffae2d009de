/*
 * Plugs the AdaptiveMC4ConsumptionRanking into the shared consumption loop in
 * CommonConsumptionScheduling. That loop calls rankSuppliers once for each task it takes from the
 * queue, and it reads the local queue through the cursor this class owns. Each ranking is built
 * new for every task from the grants container, that task's job outcome tracker and two blacklist
 * settings. Those settings are read from the peer's strategy configuration at call time, so a
 * change to them applies from the next task on.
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
import lbg.peer.strategy.ranking.AdaptiveMC4ConsumptionRanking;
import lbg.peer.strategy.ranking.Ranking;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;

public class AdaptiveMC4ConsumptionScheduling extends CommonConsumptionScheduling implements ConsumptionSchedulingPolicy {

	private final Peer managed_peer;
	/**
	 * Each instance owns one cursor; the shared loop clears it at the start of every scheduling
	 * pass before advancing it through the QMS.
	 */
	private final LocalQueueCursor lqc;
	
	public AdaptiveMC4ConsumptionScheduling(Peer managed_peer, Scheduler scheduler) throws GridException
	{
		super(managed_peer, scheduler);
		if ( managed_peer == null )
        	throw new GridException("AdaptiveMC4ConsumptionScheduling(): illegal Peer");
		this.managed_peer = managed_peer;
		this.lqc = new LocalQueueCursor();
	}
	
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[AdaptiveMC4ConsumptionScheduling]");
		return sb.toString();
	}
	
	/**
	 * Null arguments are rejected with GridException. Beside the blacklist flag, this variant also
	 * passes the blacklist probability to its ranking.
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
		Ranking ranking = new AdaptiveMC4ConsumptionRanking(c_g, jcot, strategy_config.DO_CONSUMPTION_BLACKLIST(), strategy_config.CONSUMPTION_BLACKLIST_PROBA());
		return ranking;
	}	

	@Override
	protected synchronized LocalQueueCursor getLocalQueueCursor()
	{
		return lqc;
	}
}
