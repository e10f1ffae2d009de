/*
 * Serves as a peer handle in simulation by passing every peer, resource and user call straight to
 * a SimulatedPeerService in the same process, with no network step. Identity depends only on the
 * id: ordering, equality and hashing all ignore case. The service reference is transient, so a
 * serialized copy keeps the id and cached hash but not the service.
 */
package lbg.peer.service;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.peer.core.qms.prequeue.ConsumptionTaskID;
import lbg.peer.workflow.JobDescriptor;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;
import lbg.user.service.UserHandle;

public class SimulatedPeerHandle implements ExternalPeerHandle,InternalPeerHandle,UserPeerHandle
{
	/**
	 * Fixed serialization version, so serialized handles stay compatible while this value is
	 * unchanged.
	 */
	static final long serialVersionUID=3892512113398044387L;
	
	private final String id;
	/**
	 * Not serialized: a deserialized copy has no service, so only id-based members (id, compareTo,
	 * equals, hashCode, toString) still work on it.
	 */
	private final transient SimulatedPeerService peer_service;
	/**
	 * Integer.MIN_VALUE means not yet computed; a generated hash equal to that value is simply
	 * computed again on each call.
	 */
	private int hashcode;
	
	public SimulatedPeerHandle(String id,SimulatedPeerService peer_service) throws GridException
	{
		if(id==null)
			throw new GridException("SimulatedPeerHandle(): illegal id");
		if(peer_service==null)
			throw new GridException("SimulatedPeerHandle(): illegal PeerService");
		this.id=id;
		this.peer_service=peer_service;
		this.hashcode=Integer.MIN_VALUE;
	}
	
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		sb.append("[SimulatedPeerHandle ");
		sb.append(id);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Case-insensitive, so ids "PeerA" and "peera" compare as 0.
	 */
	@Override public int compareTo(PeerHandle other)
	{return id.compareToIgnoreCase(other.id());}
	
	/**
	 * Accepts any PeerHandle implementation, so a simulated handle equals a live handle whose id
	 * matches ignoring case.
	 */
	@Override public boolean equals(Object obj)
	{
		if(!(obj instanceof PeerHandle))
			return false;
		return compareTo((PeerHandle)obj)==0;
	}
	
	/**
	 * Hashes the case-folded id, in line with the case-insensitive equals, and caches the result
	 * in hashcode.
	 */
	@Override public int hashCode()
	{
		if(hashcode==Integer.MIN_VALUE)
			hashcode=CommonMath.generateHashCode(CommonStringHandling.foldCase(id));
		return hashcode;
	}
	
	@Override public String id()
	{return id;}
	
	/**
	 * Not stored in the handle; read from the service on every call.
	 */
	@Override public String hostname()
	{return peer_service.hostname();}
	
	@Override public int peerPort()
	{return peer_service.peerPort();}
	
	@Override public void requestSupplying(String consumer_id,int tasks_count) throws GridException
	{peer_service.requestSupplying(consumer_id,tasks_count);}
	
	@Override public void grantConsumption(String supplier_id,int granted_count) throws GridException
	{peer_service.grantConsumption(supplier_id,granted_count);}
	
	@Override public ConsumptionTaskID computeSupplyingTask(String consumer_id,Task t) throws GridException
	{return peer_service.computeSupplyingTask(consumer_id,t);}
	
	@Override public void cancelSupplyingTaskOnLocalResource(String consumer_id,Task t) throws GridException
	{peer_service.cancelSupplyingTaskOnLocalResource(consumer_id,t);}
	
	@Override public void cancelLocalTaskOnSupplyingResource(String supplier_id,Task t) throws GridException
	{peer_service.cancelLocalTaskOnSupplyingResource(supplier_id,t);}
	
	@Override public void uploadBySupplyingCompletedTask(String supplier_id,Task t) throws GridException
	{peer_service.uploadBySupplyingCompletedTask(supplier_id,t);}
	
	@Override public int resourcePort()
	{return peer_service.resourcePort();}
	
	@Override public void addResource(ResourceHandle rh,int power) throws GridException
	{peer_service.addResource(rh,power);}
	
	@Override public void removeResource(ResourceHandle rh) throws GridException
	{peer_service.removeResource(rh);}
	
	@Override public void preemptLocalTaskOnLocalResource(Task t,byte logs[]) throws GridException
	{peer_service.preemptLocalTaskOnLocalResource(t,logs);}
	
	@Override public void preemptSupplyingTaskOnLocalResource(String consumer_id,Task t,byte logs[]) throws GridException
	{peer_service.preemptSupplyingTaskOnLocalResource(consumer_id,t,logs);}
	
	@Override public void uploadLocallyCompletedTask(Task t) throws GridException
	{peer_service.uploadLocallyCompletedTask(t);}
	
	@Override public boolean isAlive()
	{return peer_service.isAlive();}
	
	@Override public int userPort()
	{return peer_service.userPort();}
	
	@Override public int submitJob(UserHandle uh,JobDescriptor jd) throws GridException
	{return peer_service.submitJob(uh,jd);}
	
	@Override public void cancelJob(int job_id) throws GridException
	{peer_service.cancelJob(job_id);}
	
	@Override public int queryJobStatus(int job_id) throws GridException
	{return peer_service.queryJobStatus(job_id);}
}
