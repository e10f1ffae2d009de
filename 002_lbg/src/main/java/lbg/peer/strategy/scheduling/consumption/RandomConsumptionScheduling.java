package lbg.peer.strategy.scheduling.consumption;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.peer.Peer;
import lbg.peer.core.qms.RequestContainer;
import lbg.peer.core.qms.queue.LocalQueueCursor;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.strategy.ranking.Ranking;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;
import lbg.task.Task;

/**
 * Consumption scheduling policy, executed by every peer independently (nonclairvoyant)- 
 * randomly scheduling tasks to supplying-neighbors with pending consumption grants.
 *  
 */
public class RandomConsumptionScheduling extends CommonConsumptionScheduling
    implements ConsumptionSchedulingPolicy {
    
    /** Reference to the peer executing the host service-container. */
    private final Peer 
        managed_peer;

    ////////////////////////////////////////////////////////////////////////////////////////////////    
    
    public RandomConsumptionScheduling(Peer managed_peer, Scheduler scheduler) throws GridException {
        super(managed_peer, scheduler);
        if(managed_peer==null) {
            throw new GridException("RandomConsumptionScheduling(): illegal Peer");
        }
        this.managed_peer=managed_peer;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[RandomConsumptionScheduling]");
        return sb.toString();
    }

    
    /////////////////////////
    // Consumption scheduling
    /////////////////////////
    
    @Override
    public synchronized int scheduleConsumptionTasks() throws GridException {
        // A null grants container means nothing is dispatched this round.
        ConsumptionGrantsContainer c_g = managed_peer.register().getNeighborhoodNegotiationProfile().getReceivedConsumptionGrants();
        if(c_g==null) {
            return 0;
        }
        int 
            s = c_g.size();
        //Step through each resource till qms is cleared or no pending task-grant for screening.
        while(managed_peer.qms().hasWaitingLocalTasks() && c_g.pendingConsumptionGrants()>0) {
            //Select one resource with pending grants.
            int i;
            // Starts at a uniformly random index and steps forward, wrapping modulo s, to the
            // first grantor with pending grants. The while guard guarantees at least one exists,
            // so this ends; e.g. s=4, start 2, only index 0 pending: visits 2, 3, 0.
            for(i=CommonMath.sampleUniformDist(0, s-1);c_g.pendingConsumptionGrants(i)<=0;i++,i%=s) { }
            
            //Get the head task from the local queue.
            RequestContainer rc = super.scheduleFirstConsumptionTask();
            // No head task to take ends the round early.
            if(rc==null) {
                break;
            }
            Task t = rc.getTask();
            
            //Offer the task to the selected supply-scheduling resource.
            ExternalPeerHandle 
                supplier_peer = c_g.grantor(i);
            boolean 
                is_accepted = managed_peer.xms().runLocalTaskOnSupplyingResource(t,supplier_peer);
            
            //Remove the task from the local queue whether it is scheduled remotely or not.
            if(is_accepted) {
                c_g.useConsumptionGrants(i, 1);
                managed_peer.register().getNeighborhoodNegotiationProfile().accountUsedConsumptionGrant(supplier_peer.id()); 
            }
            else {
                // Dropping all of this grantor's pending grants keeps the random walk from
                // choosing it again during this call.
                c_g.spillAllConsumptionGrants(i);
                managed_peer.qms().requeueUnqueuedConsumptionTask(t);
            }
        }
        // Returns the container's used-grant count, as the other policies do.
        return c_g.usedConsumptionGrants();
    }

    /////////////////////////
    // Hook methods (modules)
    /////////////////////////

    @Override
    protected synchronized Ranking rankSuppliers(ConsumptionGrantsContainer c_g, RequestContainer rc) throws GridException {
        if(c_g==null) {
            throw new GridException("rankSuppliers(): illegal Consumption  Grants container");
        }
        if(rc==null) {
            throw new GridException("rankSuppliers(): illegal Task container");
        }
        // Random selection does no ranking; this class's own scheduling loop never calls this.
        return null;
    }

    @Override
    protected synchronized LocalQueueCursor getLocalQueueCursor() {
       // No cursor is kept; tasks are always taken from the queue head through
       // scheduleFirstConsumptionTask().
       return null;
    }
}
