/*
 * Carries the calls that other Peers, Resources and users make on the owning Peer in a simulation.
 * Calls that name another Peer first check that Peer's profile in the owner's register and return
 * quietly (null or nothing) when the check fails. Otherwise the call updates the negotiation
 * profile, the queues or the execution manager, then wakes the scheduler controllers the change
 * concerns. Task and Job changes run while holding the monitor of owner_peer.rms(), and scheduling
 * is activated only after that monitor is released.
 */
package lbg.peer.service;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.qms.prequeue.ConsumptionTaskID;
import lbg.peer.register.NeighborhoodNegotiationProfile;
import lbg.peer.workflow.JobDescriptor;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;
import lbg.task.TaskOutput;
import lbg.user.service.UserHandle;

/**
 * Simulation-mode PeerService that runs inside the owning Peer. It behaves as LivePeerService,
 * method by method, but logs nothing (a simulated Peer has no logger) and does not convert the
 * submitted Job descriptors (a simulated Peer has no data manager). Handles are created on
 * request and reach this service in-process.
 */
public class SimulatedPeerService implements PeerService
{
	/**
	 * The only state of the service; every call reaches the register, queues, execution manager
	 * and controllers through it.
	 */
	private final Peer owner_peer;
	
	/**
	 * Protected, so it is built from this package or by a subclass such as
	 * SimulatedWithCloningPeerService.
	 */
	protected SimulatedPeerService(Peer owner_peer) throws GridException
	{
		if(owner_peer==null)
			throw new GridException("SimulatedPeerService(): illegal owner Peer");
		this.owner_peer=owner_peer;
	}
	
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		sb.append("[SimulatedPeerService ");
		sb.append(owner_peer.id());
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Each call creates a new handle. Handles of the same Peer are still equal, because equality
	 * depends only on the id.
	 */
	@Override public PeerHandle createHandle() throws GridException
	{return new SimulatedPeerHandle(owner_peer.id(),this);}
	
	@Override public String id()
	{return owner_peer.id();}
	
	@Override public String hostname()
	{return owner_peer.netConfig().hostname();}
	
	@Override public int peerPort()
	{return owner_peer.netConfig().peerPort();}
	
	@Override public void requestSupplying(String consumer_id,int tasks_count) throws GridException
	{
		if(consumer_id==null)
			throw new GridException("requestSupplying: null consumer");
		
		// A consumer whose profile check fails is ignored without an error, and its requested
		// count is not recorded.
		if(!owner_peer.register().checkProfile(consumer_id))
			return;
		
		NeighborhoodNegotiationProfile grid_negotiation_profile=owner_peer.register().getNeighborhoodNegotiationProfile();
		grid_negotiation_profile.addReceivedSupplyingRequest(consumer_id,tasks_count);
		// Evaluation starts only when the profile reports that the gathered requests can be
		// evaluated; until then the request only waits in the profile.
		if(grid_negotiation_profile.couldEvaluateSupplyingRequests())
			owner_peer.negotiatorController().activateSupplyingRequestsEvaluation();
	}
	
	@Override public void grantConsumption(String supplier_id,int granted_count) throws GridException
	{
		if(supplier_id==null)
			throw new GridException("grantConsumption: null supplier");
		
		if(!owner_peer.register().checkProfile(supplier_id))
			return;
		
		NeighborhoodNegotiationProfile grid_negotiation_profile=owner_peer.register().getNeighborhoodNegotiationProfile();
		grid_negotiation_profile.addReceivedConsumptionGrant(supplier_id,granted_count);
		// As with supplying requests, grants only accumulate until the profile allows consumption
		// scheduling to run.
		if(grid_negotiation_profile.couldEvaluateConsumptionGrants())
			owner_peer.schedulerController().activateConsumptionScheduling();
	}
	
	@Override public ConsumptionTaskID computeSupplyingTask(String consumer_id,Task t) throws GridException
	{
		if(consumer_id==null)
			throw new GridException("computeSupplyingTask: null consumer");
		if(t==null)
			throw new GridException("computeSupplyingTask: null task");
		
		if(!owner_peer.register().checkProfile(consumer_id))
			return null;
		
		// A null id from the prequeue activates no scheduling and is handed back to the caller as
		// it is.
		ConsumptionTaskID consumption_task_id=owner_peer.qms().prequeue().transferSupplyingTaskToQMS(t);
		if(consumption_task_id!=null)
			owner_peer.schedulerController().activateSupplyingScheduling();
		return consumption_task_id;
	}
	
	@Override public void cancelSupplyingTaskOnLocalResource(String consumer_id,Task t) throws GridException
	{
		if(consumer_id==null)
			throw new GridException("cancelSupplyingTaskOnLocalResource: null consumer");
		if(t==null)
			throw new GridException("cancelSupplyingTaskOnLocalResource: null task");
		
		if(!owner_peer.register().checkProfile(consumer_id))
			return;
		
		// The execution manager is changed while holding the rms() monitor, the same lock the
		// other Task and Job changes here take.
		synchronized(owner_peer.rms())
		{
			owner_peer.xms().cancelSupplyingTaskOnLocalResource(t);
		}
		// Activated after leaving the monitor; the cancelled Task frees a local resource for local
		// and supplying work.
		owner_peer.schedulerController().activateLocalAndSupplyingScheduling();
	}
	
	@Override public void preemptSupplyingTaskOnLocalResource(String consumer_id,Task t,byte logs[]) throws GridException
	{
		if(consumer_id==null)
			throw new GridException("preemptSupplyingTaskOnLocalResource: null consumer");
		if(t==null)
			throw new GridException("preemptSupplyingTaskOnLocalResource: null task");
		
		if(!owner_peer.register().checkProfile(consumer_id))
			return;
		
		synchronized(owner_peer.rms())
		{
			owner_peer.xms().preemptSupplyingTaskOnLocalResource(t,logs);
		}
		owner_peer.schedulerController().activateLocalAndSupplyingScheduling();
	}
	
	@Override public void cancelLocalTaskOnSupplyingResource(String supplier_id,Task t) throws GridException
	{
		if(supplier_id==null)
			throw new GridException("cancelLocalTaskOnSupplyingResource: null supplier");
		if(t==null)
			throw new GridException("cancelLocalTaskOnSupplyingResource: null task");
		
		if(!owner_peer.register().checkProfile(supplier_id))
			return;
		
		synchronized(owner_peer.rms())
		{
			owner_peer.xms().cancelLocalTaskOnSupplyingResource(supplier_id,t);
		}
		// The owner's own Task left the supplier, so local and consumption scheduling can place it
		// again.
		owner_peer.schedulerController().activateLocalAndConsumptionScheduling();
	}
	
	@Override public void uploadBySupplyingCompletedTask(String supplier_id,Task t) throws GridException
	{
		if(supplier_id==null)
			throw new GridException("uploadBySupplyingCompletedTask: null supplier");
		if(t==null)
			throw new GridException("uploadBySupplyingCompletedTask: null task");
		
		if(!owner_peer.register().checkProfile(supplier_id))
			return;
		
		synchronized(owner_peer.rms())
		{
			owner_peer.xms().completeLocalTaskOnSupplyingResource(t);
		}
		// Metadata is deleted only after the execution manager has recorded the completion.
		t.deleteMetadata();
		owner_peer.schedulerController().activateConsumptionScheduling();
	}
	
	/**
	 * The simulated service is reached in-process, so it is always alive.
	 */
	@Override public boolean isAlive()
	{return true;}
	
	@Override public int resourcePort()
	{return owner_peer.netConfig().resourcePort();}
	
	@Override public void addResource(ResourceHandle rh,int power) throws GridException
	{
		if(rh==null)
			throw new GridException("addResource: null resource");
		// A resource that is not alive is dropped without an error and triggers no scheduling.
		if(!rh.isAlive())
			return;
		owner_peer.rms().addResource(rh,power);
		owner_peer.schedulerController().activateLocalAndSupplyingScheduling();
	}
	
	@Override public void removeResource(ResourceHandle rh) throws GridException
	{
		if(rh==null)
			throw new GridException("removeResource: null resource");
		owner_peer.rms().removeResource(rh);
		// Removal can disturb local, supplying and consumption work alike, so every kind of
		// scheduling is activated.
		owner_peer.schedulerController().activateAllScheduling();
	}
	
	@Override public void preemptLocalTaskOnLocalResource(Task t,byte logs[]) throws GridException
	{
		if(t==null)
			throw new GridException("preemptLocalTaskOnLocalResource: illegal Task");
		
		synchronized(owner_peer.rms())
		{
			owner_peer.xms().preemptLocalTaskOnLocalResource(t,logs);
		}
		owner_peer.schedulerController().activateLocalAndSupplyingScheduling();
	}
	
	@Override public void uploadLocallyCompletedTask(Task t) throws GridException
	{
		if(t==null)
			throw new GridException("uploadLocallyCompletedTask: null Task");
		
		TaskOutput t_out=t.output();
		// Without an output the Task never ran, so it cannot be completed here.
		if(t_out==null)				//Task didn't compute
			throw new GridException("uploadLocallyCompletedTask: uncompleted Task");
		// A local output means the Task belongs to one of the owner's Jobs; otherwise it was
		// supplied for a consumer and must also be sent back.
		if(t_out.isLocalTask())
		{
			synchronized(owner_peer.rms())
			{
				owner_peer.xms().completeLocalTaskOnLocalResource(t);
			}
		}
		else
		{
			synchronized(owner_peer.rms())
			{
				owner_peer.xms().completeSupplyingTaskOnLocalResource(t);
			}
			// Forwarded to the consumer through its handle, outside the rms() monitor.
			ExternalPeerHandle consumer_peer=owner_peer.register().getHandle(t.consumerID());
			// The id sent is the owner's, so the consumer's checkProfile tests this Peer as the
			// supplier.
			consumer_peer.uploadBySupplyingCompletedTask(owner_peer.id(),t);
		}
		// Runs on both paths, after the supplying branch has forwarded the Task to its consumer.
		t.deleteMetadata();
		owner_peer.schedulerController().activateLocalAndSupplyingScheduling();
	}
	
	@Override public int userPort()
	{return owner_peer.netConfig().userPort();}
	
	/**
	 * The descriptor is queued as it is: the simulated Job factory builds the Tasks from the
	 * Scenario, and there is no data manager to convert it with.
	 */
	@Override public int submitJob(UserHandle uh,JobDescriptor jd) throws GridException
	{
		// The Job id comes from the prequeue and is returned to the user after local scheduling is
		// woken.
		int job_id=owner_peer.qms().prequeue().transferLocalJobToQMS(uh,jd);
		owner_peer.schedulerController().activateLocalScheduling();
		return job_id;
	}
	
	@Override public void cancelJob(int job_id) throws GridException
	{
		synchronized(owner_peer.rms())
		{
			// Dequeued under the rms() monitor so it does not interleave with execution changes
			// made under that lock.
			owner_peer.qms().dequeueLocalJob(job_id);
		}
		owner_peer.schedulerController().activateAllScheduling();
	}
	
	@Override public int queryJobStatus(int job_id) throws GridException
	{
		synchronized(owner_peer.rms())
		{
			// The status is read under the same monitor, returning from inside the synchronized
			// block.
			return owner_peer.qms().queryLocalJobStatus(job_id);
		}
	}
}
