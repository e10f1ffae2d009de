package lbg.user.service;

import lbg.common.exception.GridException;
import lbg.task.Task;

/**
 * This class represents a handle to Simulated User Services.
 * A user handle *is not* a user service, so this handle just
 * has a container field representing the user service.
 * Method calls are forwarded to the corresponding service.
 */
public class SimulatedUserHandle implements UserHandle {
	
	/** user id */
	private String id;
	
	/** parent user service */
	private SimulatedUserService user_service;
	
	
	/**
	 * Class constructor.
	 * @param id the user identifier
	 * @param user_service the user service which this handle is tied to
	 */
	public SimulatedUserHandle(String id, SimulatedUserService user_service) throws GridException {
		if( id == null )
			throw new GridException("SimulatedUserHandle(): illegal id");
		if( user_service == null )
			throw new GridException("SimulatedUserHandle(): illegal ResourceService");
		this.id = id;
		this.user_service = user_service;
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[SimulatedUserHandle ");
		sb.append(id);
		sb.append("]\n\t    ");
		sb.append(user_service);
		return sb.toString();
	}
	
	
	/** @see UserHandle#id() */
	public String id() {
		return user_service.id();
	}
	
	
	/** @see UserHandle#notifyCompletedTask(Task) */
	public void notifyCompletedTask(Task t) throws GridException {
		user_service.notifyCompletedTask(t);
	}
	
	
	/** @see UserHandle#notifyCompletedJob(Task) */
	public void notifyCompletedJob(Task t) throws GridException {
		user_service.notifyCompletedJob(t);
	}
	
	

}
