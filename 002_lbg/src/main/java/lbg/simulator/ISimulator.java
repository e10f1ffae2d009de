package lbg.simulator;

import lbg.common.exception.GridException;
import lbg.user.UserAgent;

/**
 * The part of the simulator that User Agents reach: after each successful submission, a User
 * Agent asks it for its next Job submission.
 */
public interface ISimulator {

	/**
	 * Queues the next Job submission of a User Agent, if it has Jobs left to submit
	 * 
	 * @param user
	 *            the User Agent
	 * @param peer_id
	 *            the id of the Peer it submits to
	 * @throws GridException
	 *             if the submission Event cannot be queued
	 */
	public void addJobSubmission(UserAgent user, String peer_id) throws GridException;
}
