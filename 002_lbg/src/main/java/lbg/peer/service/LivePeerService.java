/*
 * Implements a peer's service side in live mode by applying each incoming call to the owning
 * Peer's parts: register, queues (qms), execution (xms), resources (rms), negotiator and scheduler
 * controllers. Calls from other peers first pass a register profile check, and return quietly when
 * it fails. Task state changes through xms or qms mostly run while holding the monitor of the
 * rms() object. Each such change is followed by waking the scheduler kinds that may now have work,
 * after the lock is released.
 */
package lbg.peer.service;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.config.PeerNetworkConfiguration;
import lbg.peer.core.qms.prequeue.ConsumptionTaskID;
import lbg.peer.register.NeighborhoodNegotiationProfile;
import lbg.peer.workflow.JobDescriptor;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;
import lbg.task.TaskOutput;
import lbg.user.service.UserHandle;

public class LivePeerService implements PeerService
{
	/**
	 * The Peer every call is applied to; the constructor rejects null, so it is never null
	 * afterwards.
	 */
	private final Peer owner_peer;
	/**
	 * Built once from the peer id and network config; createHandle() returns this same instance on
	 * every call.
	 */
	private final LivePeerHandle self_peer_handle;
	
	/**
	 * The handle gets the hostname and ports read here, while hostname(), peerPort(),
	 * resourcePort() and userPort() query netConfig() again on each call.
	 */
	protected LivePeerService(Peer owner_peer) throws GridException
	{
		if(owner_peer==null)
			throw new GridException("LivePeerService(): illegal owner Peer");
		this.owner_peer=owner_peer;
		PeerNetworkConfiguration pnc=this.owner_peer.netConfig();
		self_peer_handle=new LivePeerHandle(this.owner_peer.id(),pnc.hostname(),pnc.peerPort(),pnc.resourcePort(),pnc.userPort());
	}
	
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		sb.append("[LivePeerService ");
		sb.append(owner_peer.id());
		sb.append("]");
		return sb.toString();
	}
	
	@Override public PeerHandle createHandle() throws GridException
	{return self_peer_handle;}
	
	@Override public String id()
	{return owner_peer.id();}
	
	@Override public String hostname()
	{return owner_peer.netConfig().hostname();}
	
	@Override public int peerPort()
	{return owner_peer.netConfig().peerPort();}
	
	/**
	 * Records a remote peer's request for tasks_count supplied tasks; evaluation is started only
	 * when the negotiation profile reports it can evaluate, so requests may accumulate first.
	 */
	@Override public void requestSupplying(String consumer_id,int tasks_count) throws GridException
	{
		if(consumer_id==null)
			throw new GridException("requestSupplying: null consumer");
		owner_peer.logger().entering("LivePeerService","requestSupplying",new Object[]{consumer_id,tasks_count});
		
		// A consumer that fails the profile check is dropped without an exception, so the caller
		// cannot tell the request was ignored.
		if(!owner_peer.register().checkProfile(consumer_id))
			return;
		
		NeighborhoodNegotiationProfile grid_negotiation_profile=owner_peer.register().getNeighborhoodNegotiationProfile();
		grid_negotiation_profile.addReceivedSupplyingRequest(consumer_id,tasks_count);
		if(grid_negotiation_profile.couldEvaluateSupplyingRequests())
			owner_peer.negotiatorController().activateSupplyingRequestsEvaluation();
	}
	
	/**
	 * Counterpart of requestSupplying for grants received from a supplier; enough collected grants
	 * wake consumption scheduling instead of the negotiator.
	 */
	@Override public void grantConsumption(String supplier_id,int granted_count) throws GridException
	{
		if(supplier_id==null)
			throw new GridException("grantConsumption: null supplier");
		owner_peer.logger().entering("LivePeerService","grantConsumption",new Object[]{supplier_id,granted_count});
		
		if(!owner_peer.register().checkProfile(supplier_id))
			return;
		
		NeighborhoodNegotiationProfile grid_negotiation_profile=owner_peer.register().getNeighborhoodNegotiationProfile();
		grid_negotiation_profile.addReceivedConsumptionGrant(supplier_id,granted_count);
		if(grid_negotiation_profile.couldEvaluateConsumptionGrants())
			owner_peer.schedulerController().activateConsumptionScheduling();
	}
	
	/**
	 * Returns null both when the consumer fails the profile check and when the prequeue returns no
	 * ID; the scheduler is woken only for a non-null ID. The info log is written before the check,
	 * so rejected submissions are logged too.
	 */
	@Override public ConsumptionTaskID computeSupplyingTask(String consumer_id,Task t) throws GridException
	{
		if(consumer_id==null)
			throw new GridException("computeSupplyingTask: null consumer");
		if(t==null)
			throw new GridException("computeSupplyingTask: null task");
		owner_peer.logger().entering("LivePeerService","computeSupplyingTask",new Object[]{consumer_id,t});
		owner_peer.logger().info("computeSupplyingTask(): 1 Supplying Task submitted by Peer "+consumer_id);
		
		if(!owner_peer.register().checkProfile(consumer_id))
			return null;
		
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
		owner_peer.logger().entering("LivePeerService","cancelSupplyingTaskOnLocalResource",new Object[]{consumer_id,t});
		owner_peer.logger().info("cancelSupplyingTaskOnLocalResource(): Peer "+consumer_id+" asks to cancel 1 Supplying Task");
		
		if(!owner_peer.register().checkProfile(consumer_id))
			return;
		
		// The rms() object serves as the shared monitor for task changes made here, so this cancel
		// does not interleave with other xms or qms updates taken under the same lock.
		synchronized(owner_peer.rms())
		{
			owner_peer.xms().cancelSupplyingTaskOnLocalResource(t);
		}
		// The freed local capacity can serve both local and supplying tasks, so both schedulers
		// are woken.
		owner_peer.schedulerController().activateLocalAndSupplyingScheduling();
	}
	
	@Override public void preemptSupplyingTaskOnLocalResource(String consumer_id,Task t,byte logs[]) throws GridException
	{
		if(consumer_id==null)
			throw new GridException("preemptSupplyingTaskOnLocalResource: null consumer");
		if(t==null)
			throw new GridException("preemptSupplyingTaskOnLocalResource: null task");
		owner_peer.logger().entering("LivePeerService","preemptSupplyingTaskOnLocalResource",new Object[]{consumer_id,t,logs});
		owner_peer.logger().info("preemptSupplyingTaskOnLocalResource(): Resource ? has preempted 1 Supplying Task");
		
		if(!owner_peer.register().checkProfile(consumer_id))
			return;
		
		synchronized(owner_peer.rms())
		{
			owner_peer.xms().preemptSupplyingTaskOnLocalResource(t,logs);
		}
		owner_peer.schedulerController().activateLocalAndSupplyingScheduling();
	}
	
	/**
	 * A supplier dropped one of this peer's tasks; local and consumption scheduling are woken so
	 * the task can be placed again.
	 */
	@Override public void cancelLocalTaskOnSupplyingResource(String supplier_id,Task t) throws GridException
	{
		if(supplier_id==null)
			throw new GridException("cancelLocalTaskOnSupplyingResource: null supplier");
		if(t==null)
			throw new GridException("cancelLocalTaskOnSupplyingResource: null task");
		owner_peer.logger().entering("LivePeerService","cancelLocalTaskOnSupplyingResource",new Object[]{supplier_id,t});
		owner_peer.logger().info("cancelLocalTaskOnSupplyingResource(): Peer "+supplier_id+" has cancelled 1 Consumption Task");
		
		if(!owner_peer.register().checkProfile(supplier_id))
			return;
		
		synchronized(owner_peer.rms())
		{
			owner_peer.xms().cancelLocalTaskOnSupplyingResource(supplier_id,t);
		}
		owner_peer.schedulerController().activateLocalAndConsumptionScheduling();
	}
	
	@Override public void uploadBySupplyingCompletedTask(String supplier_id,Task t) throws GridException
	{
		if(supplier_id==null)
			throw new GridException("uploadBySupplyingCompletedTask: null supplier");
		if(t==null)
			throw new GridException("uploadBySupplyingCompletedTask: null task");
		owner_peer.logger().entering("LivePeerService","uploadBySupplyingCompletedTask",new Object[]{supplier_id,t});
		owner_peer.logger().info("uploadBySupplyingCompletedTask(): 1 Consumption Task completed by Peer "+supplier_id);
		
		if(!owner_peer.register().checkProfile(supplier_id))
			return;
		
		synchronized(owner_peer.rms())
		{
			owner_peer.xms().completeLocalTaskOnSupplyingResource(t);
		}
		// Runs after xms has recorded the completion, so xms receives the task with its metadata
		// still attached.
		t.deleteMetadata();
		owner_peer.schedulerController().activateConsumptionScheduling();
	}
	
	/**
	 * A live service that answers the call is alive by definition, so this is constant true.
	 */
	@Override public boolean isAlive()
	{return true;}
	
	@Override public int resourcePort()
	{return owner_peer.netConfig().resourcePort();}
	
	/**
	 * A handle that is not alive is ignored without error; otherwise it is registered with its
	 * power value and local and supplying scheduling are woken.
	 */
	@Override public void addResource(ResourceHandle rh,int power) throws GridException
	{
		if(rh==null)
			throw new GridException("addResource: null resource");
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
		// Removing a resource wakes every scheduling kind, not only local and supplying.
		owner_peer.schedulerController().activateAllScheduling();
	}
	
	@Override public void preemptLocalTaskOnLocalResource(Task t,byte logs[]) throws GridException
	{
		if(t==null)
			throw new GridException("preemptLocalTaskOnLocalResource: illegal Task");
		owner_peer.logger().entering("LivePeerService","preemptLocalTaskOnLocalResource",new Object[]{t,logs});
		owner_peer.logger().info("preemptLocalTaskOnLocalResource(): Resource ? has preempted 1 Local Task");
		
		synchronized(owner_peer.rms())
		{
			owner_peer.xms().preemptLocalTaskOnLocalResource(t,logs);
		}
		owner_peer.schedulerController().activateLocalAndSupplyingScheduling();
	}
	
	/**
	 * Result of a task run on one of this peer's resources: a local task is simply completed,
	 * while a supplying task is completed and then sent back to its consumer. For example, a task
	 * whose output reports it is not local and whose consumer ID is P2 is marked complete in xms,
	 * then uploaded to P2 with this peer's ID as the supplier.
	 */
	@Override public void uploadLocallyCompletedTask(Task t) throws GridException
	{
		if(t==null)
			throw new GridException("uploadLocallyCompletedTask: null Task");
		owner_peer.logger().entering("LivePeerService","uploadLocallyCompletedTask",new Object[]{t});
		owner_peer.logger().info("uploadLocallyCompletedTask(): 1 Task completed by Resource ?");
		
		TaskOutput t_out=t.output();
		if(t_out==null)				//Task didn't compute
			throw new GridException("uploadLocallyCompletedTask: uncompleted Task");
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
			// The remote upload runs outside the synchronized block, so the rms() monitor is not
			// held during the call to the consumer.
			ExternalPeerHandle consumer_peer=owner_peer.register().getHandle(t.consumerID());
			consumer_peer.uploadBySupplyingCompletedTask(owner_peer.id(),t);
		}
		// Metadata is removed only after the completion is recorded and, for a supplying task,
		// after the upload to the consumer.
		t.deleteMetadata();
		owner_peer.schedulerController().activateLocalAndSupplyingScheduling();
	}
	
	@Override public int userPort()
	{return owner_peer.netConfig().userPort();}
	
	/**
	 * Converts the descriptor against gdm() before it enters the prequeue; the returned job ID is
	 * what cancelJob and queryJobStatus expect.
	 */
	@Override public int submitJob(UserHandle uh,JobDescriptor jd) throws GridException
	{
		jd.convert(owner_peer.gdm());
		int job_id=owner_peer.qms().prequeue().transferLocalJobToQMS(uh,jd);
		owner_peer.schedulerController().activateLocalScheduling();
		return job_id;
	}
	
	@Override public void cancelJob(int job_id) throws GridException
	{
		synchronized(owner_peer.rms())
		{
			owner_peer.qms().dequeueLocalJob(job_id);
		}
		owner_peer.schedulerController().activateAllScheduling();
	}
	
	/**
	 * The status is read under the same rms() lock as the job changes, so it is not read in the
	 * middle of a locked update.
	 */
	@Override public int queryJobStatus(int job_id) throws GridException
	{
		synchronized(owner_peer.rms())
		{
			return owner_peer.qms().queryLocalJobStatus(job_id);
		}
	}
}
