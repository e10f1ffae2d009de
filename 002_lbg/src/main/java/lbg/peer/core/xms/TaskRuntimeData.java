package lbg.peer.core.xms;

import lbg.common.exception.GridException;
import lbg.peer.service.ExternalPeerHandle;
import lbg.task.Task;

/**
   Runtime data about a running Task: its start time, its deadline, who runs it and what to do when the deadline passes. Ordered by deadline first, then by Task.
 */
public abstract class TaskRuntimeData implements Comparable<TaskRuntimeData> {
	/**
	   Runtime data about a running Task. Returns the Task.
	   @return	the Task (not null)
	 */
	public abstract Task getTask();
	/**
	   Runtime data about a running Task. Returns the start time.
	   @return	the grid time the Task started at
	 */
	public abstract long getStartTime();
	/**
	   Runtime data about a running Task. Returns the time-out, as an absolute deadline.
	   @return	the deadline on the grid clock
	 */
	public abstract long getTimeOut();
	/**
	   Runtime data about a running Task. Sets a new time-out, counted from now.
	   @param	time_out a new time-out (non-negative)
	   @exception GridException when the passed argument is illegal
	 */
	public abstract void setTimeOut(long time_out) throws GridException;
	/**
	   Runtime data about a running Task. Returns the handle of the other Peer involved, or null for a Task on a Local Resource.
	   @return	a Peer handle or null
	 */
	public abstract ExternalPeerHandle getPeerHandle();
	/**
	   Runtime data about a running Task. Returns the supplier ID.
	   @return	the supplier ID (never null)
	 */
	public abstract String getSupplierID();
	/**
	   Runtime data about a running Task. Returns the time-out action tag, as cancellation (true) or pre-emption (false).
	   @return	the time-out action tag
	 */
	public abstract boolean getTimeOutActionTag();
	/**
	   Runtime data about a running Task. Sets the time-out action tag, as cancellation (true) or pre-emption (false).
	   @param	do_cancel a new time-out action tag
	 */
	public abstract void setTimeOutActionTag(boolean do_cancel);
	/**
	   Runtime data about a running Task. Indicates whether the time-out action tag has been modified since set-up.
	   @return	true if the time-out action tag has been modified since set-up
	 */
	public abstract boolean isTimeOutActionTagModified();
}
