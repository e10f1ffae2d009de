/*
 * Peer handle identified only by a string id, compared, equated and hashed by that id with case
 * ignored. It can therefore sit in sets and maps beside the other handle kinds. Every method that
 * would reach a Peer throws a GridException from unreachable() naming the method and id.
 */
package lbg.peer.service;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.peer.core.qms.prequeue.ConsumptionTaskID;
import lbg.task.Task;

/**
 * An id-only external Peer handle for tests and demos. It is backed by no Peer service: it is
 * never alive, has no host or port, and every request to it fails.
 */
public class TestPeerHandle implements ExternalPeerHandle
{
	/**
	 * Fixes the version of the serialized form of the handle.
	 */
	static final long serialVersionUID=-3391781465710290647L;
	
	private final String id;
	/**
	 * Cached hash, computed on first use; Integer.MIN_VALUE marks it as not computed yet.
	 */
	private int hashcode;
	
	public TestPeerHandle(String id) throws GridException
	{
		if(id==null)
			throw new GridException("TestPeerHandle(): illegal id");
		this.id=id;
		this.hashcode=Integer.MIN_VALUE;
	}
	
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		sb.append("[TestPeerHandle ");
		sb.append(id);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * By id, ignoring case, like the other Peer handles.
	 */
	@Override public int compareTo(PeerHandle other)
	{return id.compareToIgnoreCase(other.id());}
	
	@Override public boolean equals(Object obj)
	{
		if(!(obj instanceof PeerHandle))
			return false;
		// Any PeerHandle kind can be equal: a TestPeerHandle with id "p1" equals another handle
		// whose id is "P1".
		return compareTo((PeerHandle)obj)==0;
	}
	
	@Override public int hashCode()
	{
		// The id is case-folded before hashing, so ids that compare equal ignoring case give the
		// same hash, in line with equals.
		if(hashcode==Integer.MIN_VALUE)
			hashcode=CommonMath.generateHashCode(CommonStringHandling.foldCase(id));
		return hashcode;
	}
	
	@Override public String id()
	{return id;}
	
	@Override public String hostname()
	{return null;}
	
	/**
	 * No port exists, so -1 is returned.
	 */
	@Override public int peerPort()
	{return -1;}
	
	@Override public boolean isAlive()
	{return false;}
	
	@Override public void requestSupplying(String consumer_id,int tasks_count) throws GridException
	{throw unreachable("requestSupplying");}
	
	@Override public void grantConsumption(String supplier_id,int granted_count) throws GridException
	{throw unreachable("grantConsumption");}
	
	@Override public ConsumptionTaskID computeSupplyingTask(String consumer_id,Task t) throws GridException
	{throw unreachable("computeSupplyingTask");}
	
	@Override public void cancelSupplyingTaskOnLocalResource(String consumer_id,Task t) throws GridException
	{throw unreachable("cancelSupplyingTaskOnLocalResource");}
	
	@Override public void cancelLocalTaskOnSupplyingResource(String supplier_id,Task t) throws GridException
	{throw unreachable("cancelLocalTaskOnSupplyingResource");}
	
	@Override public void uploadBySupplyingCompletedTask(String supplier_id,Task t) throws GridException
	{throw unreachable("uploadBySupplyingCompletedTask");}
	
	/**
	 * Only builds the exception; each request method throws it.
	 */
	private GridException unreachable(String method)
	{return new GridException(method+"(): test Peer "+id+" is backed by no Peer");}
}
