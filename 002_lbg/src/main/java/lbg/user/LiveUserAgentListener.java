package lbg.user;

import lbg.common.exception.GridException;
import lbg.peer.workflow.JobDescriptor;
import lbg.task.Task;

/**
 * An interface for event-based applications that need to be notified when a Job completed on the grid.
 *
 */
public interface LiveUserAgentListener {

    /**
     * Notify that a Job has successfully terminated.
     * 
     * @param job	 the descriptor of the completed Job
     * @param job_id the id of the completed Job
     * 
     * @throws GridException
     */
    public void jobCompletion(JobDescriptor job, int job_id) throws GridException;

    /**
     * Notify that a Task has successfully terminated.
     * 
     * @param t the completed Task
     * 
     * @throws GridException
     */
    public void taskCompletion(Task t) throws GridException;
}
