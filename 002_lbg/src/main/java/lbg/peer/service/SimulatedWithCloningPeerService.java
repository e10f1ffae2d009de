package lbg.peer.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.qms.prequeue.ConsumptionTaskID;
import lbg.task.Task;

/**
 * Simulation-mode PeerService whose Peer-to-Peer calls work on copies of the Tasks they carry,
 * as the live remote calls do by serialization: a Peer never shares a Task object with another
 * Peer. The copy is a serialization round trip of the Task.
 */
public class SimulatedWithCloningPeerService extends SimulatedPeerService
{
	protected SimulatedWithCloningPeerService(Peer owner_peer) throws GridException
	{super(owner_peer);}
	
	public String toString()
	{return "[SimulatedWithCloning"+super.toString().substring(1);}
	
	@Override public ConsumptionTaskID computeSupplyingTask(String consumer_id,Task t) throws GridException
	{
		ConsumptionTaskID consumption_task_id=super.computeSupplyingTask(consumer_id,transfer(t));
		return consumption_task_id==null ? null : (ConsumptionTaskID)copy(consumption_task_id);
	}
	
	@Override public void cancelSupplyingTaskOnLocalResource(String consumer_id,Task t) throws GridException
	{super.cancelSupplyingTaskOnLocalResource(consumer_id,transfer(t));}
	
	@Override public void cancelLocalTaskOnSupplyingResource(String supplier_id,Task t) throws GridException
	{super.cancelLocalTaskOnSupplyingResource(supplier_id,transfer(t));}
	
	@Override public void uploadBySupplyingCompletedTask(String supplier_id,Task t) throws GridException
	{super.uploadBySupplyingCompletedTask(supplier_id,transfer(t));}
	
	/**
	 * A null Task is passed on as it is, so that the service refuses it as usual.
	 */
	private static Task transfer(Task t) throws GridException
	{return t==null ? null : (Task)copy(t);}
	
	/**
	 * Deep copy of an object by Java serialization, as a remote call would transfer it
	 */
	private static Object copy(Serializable obj) throws GridException
	{
		try
		{
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			ObjectOutputStream oos=new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
			ObjectInputStream ois=new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			return ois.readObject();
		}
		catch(IOException|ClassNotFoundException e)
		{throw new GridException("SimulatedWithCloningPeerService: could not copy "+obj,e);}
	}
}
