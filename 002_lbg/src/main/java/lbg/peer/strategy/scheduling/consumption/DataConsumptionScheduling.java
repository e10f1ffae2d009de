/*
 * Ranks suppliers by storage affinity. For each task the shared loop in
 * CommonConsumptionScheduling calls rankSuppliers, which first builds a
 * StorageAffinityConsumptionRanking from the job's data tracker. If that ranking is null, it
 * retries with the peer's global data tracker from the RMS. Every ranking receives the apply_tcor
 * flag, fixed at construction, and the blacklist flag and probability, which are read from the
 * strategy configuration on each call. The private debugging_msg methods print the chosen task,
 * the available grantors and the tracked suppliers to standard output.
 */
package lbg.peer.strategy.scheduling.consumption;

import java.util.Iterator;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.core.qms.RequestContainer;
import lbg.peer.core.qms.queue.LocalQueueCursor;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.register.learning.consumption.JobConsumptionDataTracker;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.negotiation.ConsumptionGrantsContainer;
import lbg.peer.strategy.ranking.Ranking;
import lbg.peer.strategy.ranking.StorageAffinityConsumptionRanking;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;
import lbg.task.Task;

public class DataConsumptionScheduling extends CommonConsumptionScheduling implements ConsumptionSchedulingPolicy {

	private final Peer managed_peer;
	private final LocalQueueCursor lqc;
	/**
	 * Objects built through the public constructor always have this set to false.
	 */
	private final boolean apply_tcor;
	
	public DataConsumptionScheduling(Peer managed_peer, Scheduler scheduler) throws GridException
	{
		this(managed_peer, scheduler, false);
	}
	
	/**
	 * Package-private, so only code in this package can build an instance with apply_tcor set to
	 * true.
	 */
	DataConsumptionScheduling(Peer managed_peer, Scheduler scheduler, boolean apply_tcor) throws GridException
	{
		super(managed_peer, scheduler);
		if ( managed_peer == null )
        	throw new GridException("DataConsumptionScheduling(): illegal Peer");
		this.managed_peer = managed_peer;
		this.lqc = new LocalQueueCursor();
		this.apply_tcor = apply_tcor;
	}
	
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[DataConsumptionScheduling]");
		return sb.toString();
	}
	
	@Override
	protected synchronized Ranking rankSuppliers(ConsumptionGrantsContainer c_g, RequestContainer rc) throws GridException
	{
		if ( c_g == null )
        	throw new GridException("rankSuppliers(): illegal Consumption  Grants container");
		if ( rc == null )
        	throw new GridException("rankSuppliers(): illegal Task container");
        JobConsumptionDataTracker job_data_tracker = rc.getJobConsumptionDataTracker();
        Task t = rc.getTask();
        JobConsumptionOutcomeTracker jcot = rc.getJobConsumptionOutcomeTracker();
        PeerStrategyConfiguration strategy_config = managed_peer.strategyConfig();
        // Both settings are read once per call, so the first ranking and any fallback ranking use
        // the same values.
        boolean do_blacklist = strategy_config.DO_CONSUMPTION_BLACKLIST();
        float blacklist_proba = strategy_config.CONSUMPTION_BLACKLIST_PROBA();

		Ranking ranking = new StorageAffinityConsumptionRanking(c_g, job_data_tracker, t, jcot, do_blacklist, blacklist_proba, apply_tcor);
		// A null ranking means the job tracker gave nothing usable for this task. The fallback
		// keeps the grants, task and outcome tracker and swaps in the global tracker. If it is
		// null too, the shared loop picks a random pending grantor.
		if ( ranking.peersRanking() == null )
		{
			/* no data in current Job tracker: fall back to the global tracker */
			ranking = new StorageAffinityConsumptionRanking(c_g, managed_peer.rms().dataTracker(), t, jcot, do_blacklist, blacklist_proba, apply_tcor);
		}
		return ranking;
	}	

	@Override
	protected synchronized LocalQueueCursor getLocalQueueCursor()
	{
		return lqc;
	}
	
	
	/************************************************************************
	 *                     DEBUGGING MESSAGES
	 ************************************************************************/
	
	private void debugging_msg_1(Task t, ConsumptionGrantsContainer c_g) throws GridException
	{
		// Indexes the first input dataset, so the task must have at least one; only that dataset's
		// id is printed.
		System.out.println("Consumer: will schedule Task " + t.id() + " of Job " + t.jobID() 
				+" with data " + t.getInputMetaGridDataSet()[0].id);
		System.out.print("\tavailable suppliers =  ");
		System.out.println(c_g.pendingGrantors());
	}
	
	private void debugging_msg_2() throws GridException
	{		
		System.out.println("Consumer: Storage-optimal suppliers ranking " +
				"= no data in current Job tracker, now trying global tracker\n" );
	}
	
	private void debugging_msg_3(ConsumptionGrantsContainer c_g, Task t, 
								JobConsumptionDataTracker job_data_tracker, Ranking ranking)
					throws GridException
	{
		StringBuilder sb_msg = new StringBuilder();
		// Ranked entries are grantor indices, and each one is turned into a supplier id through
		// c_g.grantor.
		int[] dummy = ranking.peersRanking();
		if ( dummy == null )
		{
			sb_msg.append("Consumer: Storage-optimal suppliers ranking = <empty> "); 					
		}
		else
		{
			sb_msg.append("Consumer: Storage-optimal suppliers ranking available = ");
			for(int i = 0; i < dummy.length; i++)
			{
				sb_msg.append(c_g.grantor(dummy[i]).id());
				sb_msg.append(" ");
			}			
		}
		
		sb_msg.append("\n\ttracked suppliers = { ");
		// Lists suppliers tracked for the first input dataset, first from the job tracker, then a
		// slash, then from the global tracker, for example "{ p1 p2 /p3 }". A null iterator skips
		// its part.
		String did = t.getInputMetaGridDataSet()[0].id;
		Iterator<String> it = job_data_tracker.trackedSuppliers(did);
		if ( it != null )
			while ( it.hasNext() )
			{
				sb_msg.append(it.next());
				sb_msg.append(" ");
			}
		it = managed_peer.rms().dataTracker().trackedSuppliers(did);
		if ( it != null )
		{
			sb_msg.append("/");
			while ( it.hasNext() )
			{
				sb_msg.append(it.next());
				sb_msg.append(" ");
			}			
		}
		sb_msg.append(" }\n");
		System.out.println(sb_msg.toString());		
	}
}
