package lbg.peer.service;

import lbg.common.exception.GridException;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;

/*
 * Interface of a remote handle to an internal Peer. An internal Peer is the local one.
 */
public interface AbstractInternalPeerHandle
{
    /*
     * Returns the Peer's port serving Resources' requests
     */
    public int resourcePort ();

    /*
     * Adds a leased Resource to the Peer
     * 
     * @param rh The Resource's handle
     * 
     * @param cmp_capacity The Resource's computation power
     * 
     * @return void
     * 
     * @throw GridException
     */
    public void addResource (ResourceHandle rh, int cmp_capacity) throws GridException;

    /*
     * Removes a previously added Resource from the Peer
     * 
     * @param rh The Resource's handle
     * 
     * @return void
     * 
     * @throw GridException
     */
    public void removeResource (ResourceHandle rh) throws GridException;

    /*
     * Preempt the Local Task execution on the local Resource
     * 
     * @param t The Task to preempt
     * 
     * @param cmp_logs The computational logs of the Task
     * 
     * @return void
     * 
     * @throw GridException
     */
    public void preemptLocalTaskOnLocalResource (Task t, byte[] cmp_logs)
        throws GridException;

    /*
     * Preempt the Supplying Task execution on the local Resource
     * 
     * @param consumer_id The caller's ID
     * 
     * @param t The Task to preempt
     * 
     * @param cmp_logs The computational logs of the Task
     * 
     * @return void
     * 
     * @throw GridException
     */
    public void preemptSupplyingTaskOnLocalResource (String consumer_id, Task t, byte[] cmp_logs)
        throws GridException;

    /*
     * When a Local or Supplying Task finishes, upload back its logs and results
     * 
     * @param t The completed Task to upload
     * 
     * @return void
     * 
     * @throw GridException
     */
    public void uploadLocallyCompletedTask (Task t) throws GridException;
}
