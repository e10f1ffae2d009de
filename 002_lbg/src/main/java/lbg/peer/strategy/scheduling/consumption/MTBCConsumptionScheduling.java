package lbg.peer.strategy.scheduling.consumption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.core.qms.RequestContainer;
import lbg.peer.core.qms.queue.LocalQueueCursor;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;
import lbg.peer.strategy.ranking.MTBCConsumptionRanking;
import lbg.peer.strategy.ranking.Ranking;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;

/**
 * Scheduling policy, executed by every peer independently based on combined consumption 
 * outcome statistics and token billing counters [MTBC+TCaR].
 * Dispatching a virtual machine to other resources. 
 * 
 * Standard behavior correspond to a strategy called [MTBC].
 *  
 */
public class MTBCConsumptionScheduling extends CommonConsumptionScheduling
    implements ConsumptionSchedulingPolicy {
    
    /** Reference to the peer executing the host service-container. */
    private final Peer 
        managed_peer;
    
    /** Local queue enabling to auto-remove a task from the underlying queue with constant-time complexity.*/
    private final LocalQueueCursor 
        lqc;

    ////////////////////////////////////////////////////////////////////////////////////////////////    
    
    public MTBCConsumptionScheduling(Peer managed_peer, Scheduler scheduler) throws GridException {
        // The peer is passed to the superclass before this null check, since super() must come
        // first; a null peer still aborts construction here.
        super(managed_peer, scheduler);
        if(managed_peer==null) {
            throw new GridException("MTBCConsumptionScheduling(): illegal Peer");
        }
        this.managed_peer=managed_peer;
        // One cursor per policy instance, exposed to the base class through getLocalQueueCursor().
        lqc = new LocalQueueCursor();
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[MTBCConsumptionScheduling]");
        return sb.toString();
    }

    @Override
    protected synchronized Ranking rankSuppliers(ConsumptionGrantsContainer c_g, RequestContainer rc) throws GridException {
        if(c_g==null) {
            throw new GridException("rankSuppliers(): illegal Consumption  Grants container");
        }
        if(rc==null) {
            throw new GridException("rankSuppliers(): illegal Task container");
        }
        JobConsumptionOutcomeTracker
            jcot = rc.getJobConsumptionOutcomeTracker();
        PeerStrategyConfiguration
            strategy_config = managed_peer.strategyConfig();
        Ranking
            //STRATEGY-BEHAVIOR: ranking based on combined consumption outcome statistics and token billing counters [MTBC+TCaR].
            ranking = new MTBCConsumptionRanking(c_g,jcot,strategy_config.DO_CONSUMPTION_BLACKLIST());
        return ranking;
    }
    
    @Override
    protected synchronized LocalQueueCursor getLocalQueueCursor() {
       return lqc;
    }
}
