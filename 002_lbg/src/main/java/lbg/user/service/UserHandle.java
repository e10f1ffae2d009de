package lbg.user.service;

import lbg.common.exception.GridException;
import lbg.task.Task;

/**
 * This interface allows to interact with user
 * services without knowing what kind of service
 * is used. Besides, it represents the user
 * in remote calls.
 * <br>Handles are obtained by calling
 * <code>createHandle()</code> on a service, and
 * are strictly related to the service on which
 * they were created.
 */
public interface UserHandle {

	/**
	 * @return the user id, used as name
	 */
	public String id();
	
	
	/**
	 * Notifies that a task should be marked as completed in the view of the user.
	 */
	public void notifyCompletedTask(Task t) throws GridException;
	
	
	/**
	 * Notifies that a task should be marked as completed for an entire job in the view of the user.
	 */
	public void notifyCompletedJob(Task t) throws GridException;
}
