package lbg.peer.strategy.scheduling.consumption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;

/**
 * Consumption scheduling policy, leveraging a machine learning-based failure predictor 
 * connected to the Computing Element.
 * Leveraging task input size.
 * 
 */
public class ReliableConsumptionScheduling 
    extends DataConsumptionScheduling
    implements ConsumptionSchedulingPolicy {
    
    ////////////////////////////////////////////////////////////////////////////////////////////////    
    
    public ReliableConsumptionScheduling(Peer managed_peer, Scheduler scheduler) throws GridException {
        // All scheduling is inherited from DataConsumptionScheduling; this class only fixes the
        // constructor flag to true and sets its own toString tag.
        super(managed_peer,scheduler,true);
    }


    @Override
    public synchronized String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[ReliableConsumptionScheduling]");
        return sb.toString();
    }
}
