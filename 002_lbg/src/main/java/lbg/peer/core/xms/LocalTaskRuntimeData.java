package lbg.peer.core.xms;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.peer.service.ExternalPeerHandle;
import lbg.task.LocalTaskComparator;
import lbg.task.Task;

/**
   Runtime data about a Task on Local Resource. Extends TaskRuntimeData.
 */
public class LocalTaskRuntimeData extends TaskRuntimeData {
	/**
	   Runtime data about a Task on Local Resource. Constructor.
	   @param	t			a Task (not null)
	   @param	time_out	a time-out (strictly positive number of milliseconds)
	   @param	peer_handle	a dummy Peer handle (must be null)
	   @param	supplier_id	the identifier of the Supplying Peer (never null)
	   @param	do_cancel	true if time-out entails cancellation (vs pre-emption)
	   @exception GridException when a passed argument violates the above specification
	 */
	public LocalTaskRuntimeData(Task t, final long time_out,
									  ExternalPeerHandle peer_handle, String supplier_id,
									  final boolean do_cancel)
		throws GridException
	{
		// Same checks as the Consumption variant, except that the Peer handle must be null. A Task
		// on the Local Resource has no Supplying Peer to reach.
		if (t == null) {
			throw new GridException("LocalTaskRuntimeData(): illegal Task");
		} else if (time_out <= 0) {
			throw new GridException("LocalTaskRuntimeData(): illegal timeout");
		} else if (peer_handle != null) {
			throw new GridException("LocalTaskRuntimeData(): not a dummy Peer handle 8)");
		} else if (supplier_id == null) {
			throw new GridException("LocalTaskRuntimeData(): illegal supplier id");
		} else {
			// The time-out becomes an absolute deadline. For example, a clock of 2,000 ms plus a
			// time-out of 500 ms gives a deadline of 2,500 ms.
			final long now = LightweightBarteringGrid.getTime();
			task = t;
			this.start_time = now;
			this.time_out = now + time_out;
			this.supplier_id = supplier_id;
			this.do_cancel = do_cancel;
			// Sentinel meaning the Task part of the hash is not computed yet.
			this.hashcode = Integer.MIN_VALUE;
			this.tag_modified = false;
		}
	}
	/**
	   Runtime data about a Task on Local Resource. Returns a string describing this object.
	   @return	a string describing this object (not null or empty)
	 */
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[LocalTaskRuntimeData]\n");
		sb.append("  ->  ");
		sb.append("Task ");
		sb.append(this.task.id());
		sb.append(", supplier=");
		sb.append(this.supplier_id);
		sb.append(", timeout=");
		sb.append(this.time_out);
		sb.append(", action=");
		sb.append((this.do_cancel) ? "cancel" : "preempt");
		return sb.toString();
	}
	/**
	   Runtime data about a Task on Local Resource. Compares lexicographically this object with another one.<br />
	   <br />
	   <table style="background-color:#808080;">
	   <tr><td><b>operator</b></td><td><b>sorting order</b></td></tr>
	   <tr><td>less-than</td><td>first, oldest Task to end</td></tr>
	   <tr><td>equal-to</td><td>identical jobs, identical Task IDs</td></tr>
	   <tr><td>greater-than</td><td>last, youngest Task to end</td></tr>
	   </table>
	   @param	trd another TaskRuntimeData object
	   @return	{-1,0,1} if this is lexicographically {less-than,equal-to,greater-than} that another object
	 */
	public synchronized int compareTo(final TaskRuntimeData trd) {
		// Earliest deadline sorts first, and ties are broken by the Task comparator. Two entries
		// compare equal only for the same deadline and the same Task.
		final long dummy = this.time_out - trd.getTimeOut();
		return (dummy == 0) ? this.task_cmp.compare(this.task, trd.getTask()) : ((dummy < 0) ? -1 : 1);
	}
	/**
	   Runtime data about a Task on Local Resource. Indicates whether some other object is "equal to" this one.
	   @param	that an Object
	   @return	true when both <i>this</i> and <i>that</i> are two LocalTaskRuntimeData with identical lexicographic contents
	 */
	public synchronized boolean equals(Object that) {
		// Only another LocalTaskRuntimeData can be equal, even if a Consumption entry would
		// compare as 0.
		return (!(that instanceof LocalTaskRuntimeData)) ? false : this.compareTo((TaskRuntimeData)that) == 0;
	}
	/**
	   Runtime data about a Task on Local Resource. Returns a hash code value for the object.
	   @return	a hash code value (non-null integer)
	 */
	public synchronized int hashCode() {
		// Job and Task IDs are fixed, so their combined hash is computed once and kept.
		if (this.hashcode == Integer.MIN_VALUE) {
			this.hashcode = CommonMath.generateHashCode(this.task.jobID(), this.task.id());
		}
		// The deadline part is recomputed on every call, so the hash follows setTimeOut().
		return CommonMath.generateHashCode(CommonMath.generateHashCode(this.time_out), this.hashcode);
	}
	/**
	   Runtime data about a Task on Local Resource. Returns the Task.
	   @return	the Task (not null)
	 */
	public Task getTask() {
		return this.task;
	}
	/**
	   Runtime data about a Task on Local Resource. Returns the start time.
	   @return	the start time (positive number of milliseconds)
	 */
	public long getStartTime() {
		return this.start_time;
	}
	/**
	   Runtime data about a Task on Local Resource. Returns the time-out.
	   @return	the time-out (strictly positive number of milliseconds)
	 */
	public synchronized long getTimeOut() {
		return this.time_out;
	}
	/**
	   Runtime data about a Task on Local Resource. Sets a new time-out.
	   @param	time_out a new time-out (non-negative number of milliseconds)
	   @exception GridException when the passed argument violates the above specification
	 */
	public synchronized void setTimeOut(final long time_out) throws GridException {
		// Zero makes the deadline the current time. Negative values are rejected.
		if (time_out < 0) {
			throw new GridException("setTimeOut(): illegal timeout");
		}
		// Changing the deadline moves this entry's position in any sorted set holding it. The
		// entry must be taken out first and put back afterwards.
		final long now = LightweightBarteringGrid.getTime();
		this.time_out = now + time_out;
	}
	/**
	   Runtime data about a Task on Local Resource. Returns the managed Peer's handle of the Supplying Peer.
	   @return	the managed Peer's handle of the Supplying Peer (dummy reference, that is, NULL)
	 */
	public ExternalPeerHandle getPeerHandle() {
		// Always null, in line with the constructor, which rejects any non-null handle. Callers
		// must not dereference it.
		return null;
	}
	/**
	   Runtime data about a Task on Local Resource. Returns the supplier ID.
	   @return	the supplier ID (never null)
	 */
	public String getSupplierID() {
		return this.supplier_id;
	}
	/**
	   Runtime data about a Task on Local Resource. Returns the time-out action tag, as cancellation (true) or pre-emption (false).
	   @return	the time-out action tag (see method description)
	 */
	public synchronized boolean getTimeOutActionTag() {
		return this.do_cancel;
	}
	/**
	   Runtime data about a Task on Local Resource. Sets the time-out action tag, as cancellation (true) or pre-emption (false).
	   @param	do_cancel a new time-out action tag (see method description)
	 */
	public synchronized void setTimeOutActionTag(final boolean do_cancel) {
		this.do_cancel = do_cancel;
		// Once set, the flag stays true; it marks the Task as graced.
		this.tag_modified = true;
	}
	/**
	   Runtime data about a Task on Local Resource. Helper method: indicates whether the time-out action tag has been modified since set-up.
	   @return	true if the time-out action tag has been modified since set-up
	 */
	public synchronized boolean isTimeOutActionTagModified() {
		return this.tag_modified;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private final Task task;
	private final long start_time;
	private long time_out;
	private final String supplier_id;
	private boolean do_cancel, tag_modified;
	private int hashcode;
	private final LocalTaskComparator task_cmp = LocalTaskComparator.getDefaultComparator();
}
