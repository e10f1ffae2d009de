package lbg.peer.strategy.scheduling.consumption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.core.qms.RequestContainer;
import lbg.peer.core.qms.queue.LocalQueueCursor;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;
import lbg.peer.strategy.ranking.MTTCConsumptionRanking;
import lbg.peer.strategy.ranking.Ranking;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;

/**
 * Scheduling policy, executed by every peer independently based on consumption outcome 
 * statistics, both time-based and token-based in combinaison with offloading outcome 
 * statistics [MTTC+TCaR]. 
 * Dispatching a virtual machine to other resources. 
 * 
 * Standard behavior correspond to a strategy called [MTTC].
 *  
 */
public class MTTCConsumptionScheduling extends CommonConsumptionScheduling
    implements ConsumptionSchedulingPolicy {
    
    /** Reference to the peer executing the host service-container. */
    private final Peer 
        managed_peer;
    
    /** Local queue enabling to auto-remove a task from the underlying queue with constant-time complexity.*/
    private final LocalQueueCursor 
        lqc;

    ////////////////////////////////////////////////////////////////////////////////////////////////    
    
    public MTTCConsumptionScheduling(Peer managed_peer, Scheduler scheduler) throws GridException {
        // Java requires super() first, so the peer reaches the superclass before it is checked; a
        // null peer still makes construction fail here.
        super(managed_peer, scheduler);
        if(managed_peer==null) {
            throw new GridException("MTTCConsumptionScheduling(): illegal Peer");
        }
        this.managed_peer=managed_peer;
        // This instance's own cursor, returned by getLocalQueueCursor() for the base class's queue
        // handling.
        lqc = new LocalQueueCursor();
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[MTTCConsumptionScheduling]");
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
            //STRATEGY-BEHAVIOR: ranking based on combined consumption and token outcome statistics [MTTC+TCaR].
            ranking = new MTTCConsumptionRanking(c_g,jcot,strategy_config.DO_CONSUMPTION_BLACKLIST());
        return ranking;
    }
    
    @Override
    protected synchronized LocalQueueCursor getLocalQueueCursor() {
       return lqc;
    }
}
