package lbg.user.service;

import java.io.Serializable;

import lbg.common.exception.GridException;
import lbg.protocol.rpc.RemoteCall;
import lbg.task.Task;

/**
 * This class represents a handle associated to Live Users.
 * Remote calls are possible.
 * Since user handles serve as remote references, this
 * class is <code>Serializable</code> and their fields
 * are all Java-based objects.
 */
public class LiveUserHandle implements UserHandle, Serializable {
	
	static final long serialVersionUID = -3566919217324621883L;

	/** user id */
	private final String id;
	
	/** user host */
	private final String host;
	
	/** user port */
	private final int port;
	
	/**
	 * Class constructor.
	 * @param id the user identifier
	 * @param user_host the user hostname
	 * @param user_port port of the user's server
	 */
	public LiveUserHandle(String id, String user_host, int user_port) throws GridException {
		if( id == null || user_host == null || user_port < 1 )
			throw new GridException("LiveUserHandle(): illegal parameters");
		this.id = id;
		host = user_host;
		port = user_port;
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[LiveUserHandle ");
		sb.append(id);
		sb.append(" - ");
		sb.append(host);
		sb.append(":");
		sb.append(port);
		sb.append("]");
		return sb.toString();
	}
	
	/** @see UserHandle#id() */
	public String id() {
		return id;
	}

	
	/** @see UserHandle#notifyCompletedTask(Task) */
	public void notifyCompletedTask(Task t) throws GridException {
		if( t == null )
			throw new GridException("notifyCompletedTask: null task");
		try {
			RemoteCall rc = new RemoteCall(
					RemoteCall.CallType.USER,
					"notifyCompletedTask",
					new Class[] {Class.forName("lbg.task.Task")},
					new Object[] {t});
			rc.send(host, port, false);
		} catch (ClassNotFoundException e) {
			throw new GridException("Critical: could not find one of the base classes", e);
		}
	}
	

	/** @see UserHandle#notifyCompletedJob(Task) */
	public void notifyCompletedJob(Task t) throws GridException {
		if( t == null )
			throw new GridException("notifyCompletedJob: null task");
		try {
			RemoteCall rc = new RemoteCall(
					RemoteCall.CallType.USER,
					"notifyCompletedJob",
					new Class[] {Class.forName("lbg.task.Task")},
					new Object[] {t});
			rc.send(host, port, false);
		} catch (ClassNotFoundException e) {
			throw new GridException("Critical: could not find one of the base classes", e);
		}
	}

}
