/*
 * Consumption policy that dispatches nothing: the constructor only rejects a null peer or
 * scheduler, and each scheduling call returns zero without reading any grants or queue.
 */
package lbg.peer.strategy.scheduling.consumption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;

/**
 * No-scheduling policy.
 *  
 */
public class NoConsumptionScheduling 
    implements ConsumptionSchedulingPolicy {

    public NoConsumptionScheduling(Peer managed_peer, Scheduler scheduler) throws GridException {
        if(managed_peer==null) {
            throw new GridException("NoConsumptionScheduling(): illegal Peer");
        }
        if(scheduler==null) {
            throw new GridException("NoConsumptionScheduling(): illegal Scheduler");
        }
    }
    
    @Override
    public synchronized int scheduleConsumptionTasks() throws GridException {
        // Zero means no tasks were scheduled and no consumption grants were used.
        return 0;
    }
}
