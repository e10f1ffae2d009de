/*
 * Matches the peer's waiting local tasks against consumption grants received from neighbours and
 * sends each task to a granting supplier. All subclasses share the loop in
 * scheduleConsumptionTasks. They differ only in rankSuppliers, which orders the grantors for one
 * task, and getLocalQueueCursor, which gives the cursor the loop clears and then advances through
 * the QMS. An accepted task uses one grant, while a refused one spills that grantor's grants and
 * is requeued. A pass that placed at least one task reports the task count and the mean
 * blacklisted-supplier ratio to the Scheduler.
 */
package lbg.peer.strategy.scheduling.consumption;

import lbg.common.exception.GridException;
import lbg.common.math.Measurement;
import lbg.common.math.MeasurementFactory;
import lbg.peer.Peer;
import lbg.peer.core.qms.RequestContainer;
import lbg.peer.core.qms.queue.LocalQueueCursor;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.strategy.ranking.Ranking;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;
import lbg.task.Task;

public abstract class CommonConsumptionScheduling implements ConsumptionSchedulingPolicy
{
	private final Peer managed_peer;
	private final Scheduler scheduler;
	
	public CommonConsumptionScheduling( Peer p_managed_peer, Scheduler p_scheduler ) throws GridException
	{
		if ( p_managed_peer == null )
        	throw new GridException("CommonConsumptionScheduling(): illegal Peer");
		if ( p_scheduler == null )
        	throw new GridException("CommonConsumptionScheduling(): illegal Scheduler");
		this.managed_peer = p_managed_peer;
		this.scheduler = p_scheduler;
	}
	
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[CommonConsumptionScheduling]");
		return sb.toString();
	}
	
	
	/************************************************************************
	 *                 GENERIC CONSUMPTION ALLOCATION LOOP
	 ************************************************************************/
	
	public synchronized int scheduleConsumptionTasks() throws GridException
	{
		// With no received grants there is nothing to place, so the pass returns 0 without
		// touching the cursor or the Scheduler.
		ConsumptionGrantsContainer c_g = managed_peer.register().getNeighborhoodNegotiationProfile().getReceivedConsumptionGrants();
		if ( c_g == null )
			return 0;
		LocalQueueCursor lqc = getLocalQueueCursor();
		
		if ( lqc == null )
			throw new GridException("scheduleConsumptionTasks(): null Local Queue Cursor");
		// Clearing first means a pass never resumes from where the previous pass left the cursor.
		lqc.clear();

		/* average blacklisted neighbourhood ratio over all consumption decisions */
		Measurement m_blacklisted_suppliers = MeasurementFactory.createSummarizedMeasurement("blacklisted suppliers");	

		// The pass also stops early when the cursor yields no further task, even if tasks and
		// grants remain.
		while ( managed_peer.qms().hasWaitingLocalTasks() && c_g.pendingConsumptionGrants() > 0 )
		{			
			RequestContainer rc = scheduleNextConsumptionTask(lqc);
			if ( rc == null )
				break;
			Task t = rc.getTask();
			
			// Every decision adds its ratio to the mean, including decisions the supplier later
			// refuses; for example, ratios 0.0, 0.5 and 0.25 give a mean of 0.25.
			Ranking ranking = rankSuppliers(c_g, rc);
			m_blacklisted_suppliers.addObservation(ranking.getBlacklistedPeerRatio());
			int[] peers_ranking = ranking.peersRanking();
			int peer_idx = (peers_ranking != null) ? 
							peers_ranking[0] : 
							
							// Default scheduling (no ranking): pick a random pending grantor 
							c_g.randomPendingGrantorIndex();	
			// This check runs only with assertions enabled. A chosen grantor with no pending grant
			// then raises AssertionError; otherwise the line does nothing.
			assert assertConsumptionGrantsAvailability(c_g, peer_idx);
			ExternalPeerHandle supplier_peer = c_g.grantor(peer_idx);				
			boolean is_accepted = managed_peer.xms().runLocalTaskOnSupplyingResource(t, supplier_peer);
			if ( is_accepted )
			{
				// The grant is recorded both in the container and against the supplier's id in the
				// negotiation profile.
				c_g.useConsumptionGrants(peer_idx, 1);
				managed_peer.register().getNeighborhoodNegotiationProfile().accountUsedConsumptionGrant(supplier_peer.id());
			}
			else
			{
				// On refusal, all of this grantor's grants are spilled and the task goes back to
				// the queue for a later iteration or pass.
				c_g.spillAllConsumptionGrants(peer_idx);
				managed_peer.qms().requeueUnqueuedConsumptionTask(t);
			}
		}	

		// The count is taken from the container's used grants, and the Scheduler hears of the pass
		// only when that count is positive.
		int scheduled_tasks = c_g.usedConsumptionGrants();
		if ( scheduled_tasks > 0 )
		{
			double blacklisted_supplier_ratio = m_blacklisted_suppliers.getMean(); 
			scheduler.accountSchedulerConsumptionDecision(scheduled_tasks, blacklisted_supplier_ratio);
		}
		return scheduled_tasks;
	}


	/************************************************************************
	 *           CONSUMPTION TASK SUPPLIERS RANKING (ABSTRACT)
	 *          (this is where main scheduling strategies differ)
	 ************************************************************************/

	protected abstract Ranking rankSuppliers(ConsumptionGrantsContainer c_g, RequestContainer rc) throws GridException;
	
	/**
	 * A null cursor from this method makes scheduleConsumptionTasks throw, but only after grants
	 * have been found.
	 */
	protected abstract LocalQueueCursor getLocalQueueCursor();
	
	
	/************************************************************************
     *               CONSUMPTION TASKS SCHEDULING UTILITIES
     ************************************************************************/
	
    /**
     * Gets the first consumption task from the QMS, restricted to the head
     * job when the basic configuration says so.
     * @return the {@link RequestContainer} that was scheduled, as returned
     * 			by the QMS
     * @throws GridException in case of lower level error
     */
    protected RequestContainer scheduleFirstConsumptionTask() throws GridException
    {
    	return managed_peer.qms().scheduleFirstConsumptionTask(managed_peer.basicConfig().SCHEDULE_HEAD_JOB_ONLY);
    }
        
  
    /* gets the next consumption task from the local queue, using the given cursor */
    protected RequestContainer scheduleNextConsumptionTask( LocalQueueCursor lqc ) throws GridException
    {
       	if ( lqc == null )
    		throw new GridException("scheduleNextConsumptionTask(): illegal Local Queue Cursor");
    	return managed_peer.qms().scheduleNextConsumptionTask(lqc);
    }
    

	/**************************************************************************
	 * 	                ASSERTS FOR DEBUGGING PURPOSES
	 **************************************************************************/
    
    protected static boolean assertConsumptionGrantsAvailability(ConsumptionGrantsContainer c_g, int peer_idx) throws GridException
    {
		if ( c_g == null )
    		throw new GridException("checkConsumptionGrantsAvailability(): illegal Consumption Grants Container");
		// Returns false instead of throwing so it can sit inside an assert statement; any index
		// with at least one pending grant passes.
		if ( c_g.pendingConsumptionGrants(peer_idx) <= 0 )
			return false;
		return true;
    }
}
