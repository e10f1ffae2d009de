package lbg.peer.service;

import lbg.common.exception.GridException;
import lbg.peer.workflow.JobDescriptor;
import lbg.user.service.UserHandle;

/*
 * Interface of a remote handle to a Peer that accepts Jobs submissions.
 */
public interface AbstractUserPeerHandle
{
    /*
     * Returns the Peer's port serving Users' requests
     */
    public int userPort ();

    /*
     * Submits a Job to the Peer
     * 
     * @param uh The User's handle
     * 
     * @param jd The Job to submit
     * 
     * @return Submitted Job's ID
     * 
     * @throw GridException
     */
    public int submitJob (UserHandle uh, JobDescriptor jd) throws GridException;

    /*
     * Cancels a Job that had previously been submitted to the Peer
     * 
     * @param job_id The Job's ID to cancel
     * 
     * @return void
     * 
     * @throw GridException
     */
    public void cancelJob (int job_id) throws GridException;

    /*
     * Query the status of a submitted Job on the Peer
     * 
     * @param job_id The Job's ID to query
     * 
     * @return Job's status
     * 
     * @throw GridException
     */
    public int queryJobStatus (int job_id) throws GridException;
}
