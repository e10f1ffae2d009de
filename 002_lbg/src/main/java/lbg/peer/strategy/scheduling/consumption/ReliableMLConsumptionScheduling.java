package lbg.peer.strategy.scheduling.consumption;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;
import lbg.peer.core.qms.RequestContainer;
import lbg.peer.core.qms.queue.LocalQueueCursor;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.register.learning.db.TaskSchedulingContext;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.strategy.ranking.Ranking;
import lbg.peer.strategy.ranking.ReliableMLConsumptionRanking;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;
import lbg.task.Task;
import lbg.task.TaskOutcome;

/**
 * Scheduling policy, executed by every peer independently making use of a machine 
 * learning-based predictive model, dispatching a virtual machine to other resources. 
 * 
 * Predictor is learned from realist execution outcomes from neighborhood of external peers.
 * 
 * Standard behavior correspond to a strategy called [ML_RELIABLE].
 *  
 */
public class ReliableMLConsumptionScheduling extends CommonConsumptionScheduling
    implements ConsumptionSchedulingPolicy {
    
    /** Reference to the peer executing the host service-container. */
    private final Peer 
        managed_peer;
    
    /** Local queue enabling to auto-remove a task from the underlying queue with constant-time complexity.*/
    private final LocalQueueCursor 
        lqc;

    ////////////////////////////////////////////////////////////////////////////////////////////////    
    
    public ReliableMLConsumptionScheduling(Peer managed_peer, Scheduler scheduler) throws GridException {
        super(managed_peer, scheduler);
        if(managed_peer==null) {
            throw new GridException("ReliableMLConsumptionScheduling(): illegal Peer");
        }
        this.managed_peer=managed_peer;
        lqc = new LocalQueueCursor();
    }

    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        // Reuses the base description and swaps only its tag; if the tag is absent, the text comes
        // back unchanged.
        sb.append(CommonStringHandling.replaceTag(super.toString(), "[CommonRanking]", "[ReliableMLConsumptionRanking]"));
        return sb.toString();
    }

    
    /////////////////////////
    // Consumption scheduling
    /////////////////////////
    
    @Override
    public synchronized int scheduleConsumptionTasks() throws GridException {
        ConsumptionGrantsContainer c_g = managed_peer.register().getNeighborhoodNegotiationProfile().getReceivedConsumptionGrants();
        if(c_g==null) {
            return 0;
        }
        
        // Resets the cursor each round so the scan starts again from the head of the local queue.
        lqc.clear();
        //Step through each resource till qms is cleared or no pending task-grant for screening.
        while(managed_peer.qms().hasWaitingLocalTasks() && c_g.pendingConsumptionGrants()>0) {
            //Get the next task in the local queue whose size is not greater than the maximal size from the valid grants.
            RequestContainer 
                rc = super.scheduleNextConsumptionTask(lqc);
            if(rc==null) {
                break;
            }
            Task 
                t = rc.getTask();
            Ranking 
                ranking = rankSuppliers(c_g, rc);
            // A task with grants still pending must get at least one ranked supplier; an empty
            // ranking is treated as an internal error.
            if(ranking.getRankedPeerCount()<1){
                throw new GridException("scheduleConsumptionTasks(): inconsistent ReliableMLRanking");
            }
                int[] 
                    peers_idx = ranking.peersRanking();
                assert peers_idx!=null;
                // Only the top-ranked supplier is tried; the others are not used as fallbacks in
                // this round.
                int  
                    peer_idx = peers_idx[0];
                // The cast holds because rankSuppliers() here always builds a
                // ReliableMLConsumptionRanking. Its predictions are indexed like the ranking, so
                // entry 0 belongs to peer_idx.
                TaskSchedulingContext
                    tsc = ((ReliableMLConsumptionRanking)ranking).peersPrediction()[0];
                //Skip the task if prediction of a valid supplier does not exist.
                if(tsc.predictedTaskOutcome()==TaskOutcome.TASK_FAILURE) {
                    // The cursor has already moved on, so continuing picks the next task rather
                    // than retrying this one; grants stay untouched.
                    managed_peer.qms().requeueUnqueuedConsumptionTask(t);   //Requeue task at same place and do not increase its neighborhood-search counter.
                    //Skip this task and pick-up next head-task in the local queue.
                    continue;
                }
                //Otherwise, enforce offloading scheduling.
                assert CommonConsumptionScheduling.assertConsumptionGrantsAvailability(c_g,peer_idx);
                ExternalPeerHandle 
                    supplier_peer = c_g.grantor(peer_idx);
                boolean
                    is_accepted = managed_peer.xms().runLocalTaskOnSupplyingResource(t,supplier_peer);
                //Remove the task from the local queue whether it is scheduled remotely or not.
                if(is_accepted) {
                    c_g.useConsumptionGrants(peer_idx, 1);
                    // The prediction is attached only to tasks actually accepted remotely.
                    rc.setSchedulingContext(tsc);
                    managed_peer.register().getNeighborhoodNegotiationProfile().accountUsedConsumptionGrant(supplier_peer.id());
                }
                else {
                    c_g.spillAllConsumptionGrants(peer_idx); //This resource is currently not willing to accept remote task : ignore its pending grants.
                    managed_peer.qms().requeueUnqueuedConsumptionTask(t);   //Requeue task at same place and do not increase its neighborhood-search counter.
                }
        }
        // Returns the container's used-grant count.
        return c_g.usedConsumptionGrants();
    }

    /////////////////////////
    // Hook methods (modules)
    /////////////////////////
    
    @Override
    protected synchronized Ranking rankSuppliers(ConsumptionGrantsContainer c_g, RequestContainer rc) throws GridException {
        //STRATEGY-BEHAVIOR: ranking based on machine-learned prediction of success probability.
        if(c_g==null) {
            throw new GridException("rankSuppliers(): illegal Consumption  Grants container");
        }
        if(rc==null) {
            throw new GridException("rankSuppliers(): illegal Task container");
        }
        Task 
            t = rc.getTask();
        // A new ranking is built per task because the prediction depends on the task itself; null
        // arguments raise GridException.
        Ranking 
            ranking = new ReliableMLConsumptionRanking(c_g,t,true);
        return ranking;
    }

    @Override
    protected synchronized LocalQueueCursor getLocalQueueCursor() {
       return lqc;
    }
}
