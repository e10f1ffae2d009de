package lbg.peer.service;

import lbg.common.exception.GridException;
import lbg.peer.core.qms.prequeue.ConsumptionTaskID;
import lbg.task.Task;

/*
 * Interface of a remote handle to an external Peer. An external Peer is any Peer except the
 * local one.
 */
public interface AbstractExternalPeerHandle
{
    /*
     * Returns the Peer's port serving external Peers requests
     */
    public int peerPort();

    /*
     * Request a Peer to supply the caller peer with some tasks
     * 
     * @param consumer_id The caller's ID
     * 
     * @param tasks_count The number of tasks required
     * 
     * @return void
     * 
     * @throw GridException
     */
    public void requestSupplying (String consumer_id, int tasks_count) throws GridException;

    /*
     * A Peer grants the caller some tasks
     * 
     * @param supplier_id The caller's ID
     * 
     * @param granted_count The number of tasks granted
     * 
     * @return void
     * 
     * @throw GridException
     */
    public void grantConsumption (String supplier_id, int granted_count) throws GridException;

    /*
     * Assigns a task to the Peer for execution by the caller Peer
     * 
     * @param consumer_id The caller's ID
     * 
     * @param t The Task to compute
     * 
     * @return Consumption Task ID
     * 
     * @throw GridException
     */
    public ConsumptionTaskID computeSupplyingTask (String consumer_id, Task t)
        throws GridException;

    /*
     * Cancel the Supplying Task execution on the local Resource
     * 
     * @param consumer_id The caller's ID
     * 
     * @param t The Task to cancel
     * 
     * @return void
     * 
     * @throw GridException
     */
    public void cancelSupplyingTaskOnLocalResource (String consumer_id, Task t)
        throws GridException;

    /*
     * Cancel the Task's execution on the Supplying Resource
     * 
     * @param supplier_id The caller's ID
     * 
     * @param t The Task to cancel
     * 
     * @return void
     * 
     * @throw GridException
     */
    public void cancelLocalTaskOnSupplyingResource (String supplier_id, Task t)
        throws GridException;

    /*
     * When a Supplying Task finishes, upload back its logs and results
     * 
     * @param supplier_id The caller's ID
     * 
     * @param t The completed Task to upload
     * 
     * @return void
     * 
     * @throw GridException
     */
    public void uploadBySupplyingCompletedTask (String supplier_id, Task t) throws GridException;

    /*
     * Returns the alive status of the Peer
     */
    public boolean isAlive ();
}
