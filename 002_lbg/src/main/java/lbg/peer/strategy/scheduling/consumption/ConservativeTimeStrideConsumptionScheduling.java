/*
 * Plugs the ConservativeTimeStrideConsumptionRanking into the shared loop of
 * CommonConsumptionScheduling. That loop calls rankSuppliers once for each task it takes off the
 * local queue, and it uses the cursor held here to move through the queue. Each ranking is built
 * new from the grants container, the task's job outcome tracker and the blacklist flag. The flag
 * is read from the peer's strategy configuration on every call.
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
import lbg.peer.strategy.ranking.ConservativeTimeStrideConsumptionRanking;
import lbg.peer.strategy.ranking.Ranking;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;

public class ConservativeTimeStrideConsumptionScheduling extends CommonConsumptionScheduling implements ConsumptionSchedulingPolicy {

	private final Peer managed_peer;
	/**
	 * One cursor per policy instance; the base loop clears it when each pass starts, so no
	 * position carries over between passes.
	 */
	private final LocalQueueCursor lqc;
	
	public ConservativeTimeStrideConsumptionScheduling(Peer managed_peer, Scheduler scheduler) throws GridException
	{
		super(managed_peer, scheduler);
		if ( managed_peer == null )
        	throw new GridException("ConservativeTimeStrideConsumptionScheduling(): illegal Peer");
		this.managed_peer = managed_peer;
		this.lqc = new LocalQueueCursor();
	}
	
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[ConservativeTimeStrideConsumptionScheduling]");
		return sb.toString();
	}
	
	/**
	 * Null arguments throw GridException. The ranking receives only the blacklist flag; no
	 * probability is passed.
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
		Ranking ranking = new ConservativeTimeStrideConsumptionRanking(c_g, jcot, strategy_config.DO_CONSUMPTION_BLACKLIST());
		return ranking;
	}	

	@Override
	protected synchronized LocalQueueCursor getLocalQueueCursor()
	{
		return lqc;
	}
}
