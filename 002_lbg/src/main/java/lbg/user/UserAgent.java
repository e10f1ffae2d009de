package lbg.user;

import lbg.common.exception.GridException;
import lbg.peer.service.UserPeerHandle;
import lbg.peer.workflow.JobDescriptor;
import lbg.task.Task;
import lbg.user.service.UserService;

/**
 * Base for live and simulated agents: it holds the id and peer handle, both fixed at construction;
 * subclasses keep their own Job bookkeeping and service.
 */
public abstract class UserAgent {

	/********************************************************************************************************
	 * Instance attributes
	 *******************************************************************************************************/

	private final String id;
	private final UserPeerHandle peer;

	/********************************************************************************************************
	 * Constructors
	 *******************************************************************************************************/

	/**
	 * Constructor.
	 * 
	 * @param id the id to use for the UserAgent
	 * @param peer a handle to the Peer to be used by the UserAgent
	 * 
	 * @throws GridException
	 */
	UserAgent(String id, UserPeerHandle peer) throws GridException {

		// Package-private constructor: only classes in lbg.user can extend this. Neither id nor
		// peer may be null; an empty id is accepted.
		if (id == null)
			throw new GridException("UserAgent(): illegal id");

		if (peer == null)
			throw new GridException("UserAgent(): illegal Peer");

		this.id = id;
		this.peer = peer;
	}

	/********************************************************************************************************
	 * Properties
	 *******************************************************************************************************/

	public synchronized String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append("[UserAgent ");
		sb.append(this.id);
		sb.append("] using Peer ");
		sb.append(this.peer.id());

		return sb.toString();
	}

	public String id() {

		return this.id;
	}

	/**
	 * Retrieve the handle of the Peer used by this agent.
	 * 
	 * @return the UserPeerHandle associated with this UserAgent
	 */
	public UserPeerHandle usedPeer() {

		return this.peer;
	}

	/**
	 * Subclasses build this service from the agent itself in their constructors.
	 */
	public abstract UserService service();

	/********************************************************************************************************
	 * Result notification functions
	 *******************************************************************************************************/

	public abstract void notifyCompletedTask(Task t) throws GridException;

	public abstract void notifyCompletedJob(Task t) throws GridException;

	/********************************************************************************************************
	 * Job functions
	 *******************************************************************************************************/

	public abstract int submitJob(JobDescriptor jd) throws GridException;

	public abstract long submittedJobs();

	public abstract long completedJobs();

	/**
	 * Implementations compare the submitted Job count against the completed Job count.
	 */
	public abstract boolean hasRunningJobs();
}
