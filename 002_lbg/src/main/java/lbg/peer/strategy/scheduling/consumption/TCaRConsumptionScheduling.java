package lbg.peer.strategy.scheduling.consumption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.core.qms.RequestContainer;
import lbg.peer.core.qms.queue.LocalQueueCursor;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;
import lbg.peer.strategy.ranking.Ranking;
import lbg.peer.strategy.ranking.TCaRConsumptionRanking;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;

/**
 * Consumption scheduling policy, executed by every peer independently, based on  
 * token billing outcomes with outcome re-normalization- dispatching a virtual 
 * machine to other resources.
 * 
 * Standard behavior correspond to a strategy called [TCaR].
 *  
 */
public class TCaRConsumptionScheduling extends CommonConsumptionScheduling
    implements ConsumptionSchedulingPolicy {
    
    /** Reference to the peer executing the host service-container. */
    private final Peer 
        managed_peer;
    
    /** Local queue enabling to auto-remove a task from the underlying queue with constant-time complexity.*/
    private final LocalQueueCursor 
        lqc;

    ////////////////////////////////////////////////////////////////////////////////////////////////    
    
    public TCaRConsumptionScheduling(Peer managed_peer, Scheduler scheduler) throws GridException {
        // The peer reaches the superclass before this null check because super() must run first; a
        // null peer still fails construction.
        super(managed_peer, scheduler);
        if(managed_peer==null) {
            throw new GridException("TCaRConsumptionScheduling(): illegal Peer");
        }
        this.managed_peer=managed_peer;
        // Cursor owned by this instance and handed to the base class via getLocalQueueCursor().
        lqc = new LocalQueueCursor();
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[TCaRConsumptionScheduling]");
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
            //STRATEGY-BEHAVIOR: ranking based on success rate and consumption blacklisting [TCaR].
            ranking = new TCaRConsumptionRanking(c_g,jcot,strategy_config.DO_CONSUMPTION_BLACKLIST(),strategy_config.CONSUMPTION_BLACKLIST_PROBA());
        return ranking;
    }
    
    @Override
    protected synchronized LocalQueueCursor getLocalQueueCursor() {
       return lqc;
    }
}
