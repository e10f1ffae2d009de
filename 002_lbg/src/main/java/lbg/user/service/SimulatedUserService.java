package lbg.user.service;

import lbg.common.exception.GridException;
import lbg.task.Task;
import lbg.user.UserAgent;

/**
 * This class implements the user service
 *  in simulation mode, forwarding calls to the owner user.
 * 
 * <br>Every user service logically contains a user handle, which
 *  represents the user in remote calls. <code>SimulatedUserService</code>s
 *  create a new {@link SimulatedUserHandle} on every request.
 */
public class SimulatedUserService implements UserService {
	
	/** the user which is this service is created for */
	private UserAgent owner_user;
	
	
	/**
	 * Class constructor; should be used only if
	 *  LBG is run in simulation mode.
	 */
	protected SimulatedUserService(UserAgent owner_user) throws GridException {
		if( owner_user == null )
			throw new GridException("SimulatedUserService(): illegal owner User");
		this.owner_user = owner_user;
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[SimulatedUserService ");
		sb.append(owner_user.id());
		sb.append("]");
		return sb.toString();
	}
	
	
	/** @see UserService#createHandle() */
	public UserHandle createHandle() throws GridException {
		return new SimulatedUserHandle(owner_user.id(), this);
	}
	
	
	/** @see UserService#id() */
	public String id() {
		return owner_user.id();
	}
	
	
	/** @see UserHandle#notifyCompletedTask(Task) */
	public void notifyCompletedTask(Task t) throws GridException {
		owner_user.notifyCompletedTask(t);
	}
	
	
	/** @see UserHandle#notifyCompletedJob(Task) */
	public void notifyCompletedJob(Task t) throws GridException {
		owner_user.notifyCompletedJob(t);
	}

}
