package lbg.user.service;

import lbg.common.exception.GridException;
import lbg.task.Task;
import lbg.user.LiveUserAgent;
import lbg.user.UserAgent;

/**
 * This class implements the user service for live mode,
 *  forwarding local calls to the owner user.
 * 
 * <br>Every user service logically contains a user handle, which
 *  represents the user in remote calls. <code>LiveUserService</code>s
 *  create a single {@link LiveUserHandle} and return it on every
 *  request.
 */
public class LiveUserService implements UserService {
	
	/** the user which this service is created for */
	private final LiveUserAgent owner_user;
	
	/** the handle of this service together with its owner */
	private final UserHandle self_user_handle;
	
	
	/**
	 * Class constructor; should be used only if
	 *  LBG is run in live mode.
	 */
	protected LiveUserService(UserAgent owner_user) throws GridException {
		if( owner_user == null )
			throw new GridException("LiveUserService(): illegal owner user");
		if( ! (owner_user instanceof LiveUserAgent) )
			throw new GridException("LiveUserService(): user is not a Live and lacks approriate methods");
		this.owner_user = (LiveUserAgent) owner_user;
		
		self_user_handle = new LiveUserHandle(this.owner_user.id(), this.owner_user.host(), this.owner_user.port());
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[LiveUserService ");
		sb.append(owner_user.id());
		sb.append("]");
		return sb.toString();
	}
	
	/** @see UserService#createHandle() */
	public UserHandle createHandle() throws GridException {
		return self_user_handle;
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
