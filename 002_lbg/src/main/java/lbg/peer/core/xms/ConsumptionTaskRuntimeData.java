package lbg.peer.core.xms;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.peer.service.ExternalPeerHandle;
import lbg.task.LocalTaskComparator;
import lbg.task.Task;

/**
   Runtime data about a Consumption Task. Extends TaskRuntimeData.
 */
public class ConsumptionTaskRuntimeData extends TaskRuntimeData {
	/**
	   Runtime data about a Consumption Task. Constructor.
	   @param	t			a Task (not null)
	   @param	time_out	a time-out (strictly positive number of milliseconds)
	   @param	peer_handle	an previously initialized Peer handle (not null)
	   @param	supplier_id	the identifier of the Supplying Peer (never null; can be a fake entry)
	   @param	do_cancel	true if time-out entails cancellation (vs pre-emption)
	   @exception GridException when a passed argument violates the above specification
	 */
	public ConsumptionTaskRuntimeData(Task t, final long time_out,
									  ExternalPeerHandle peer_handle, String supplier_id,
									  final boolean do_cancel)
		throws GridException
	{
		// Arguments are checked in this order and only the first violation is reported. The
		// supplier identifier is only checked for null.
		if (t == null) {
			throw new GridException("ConsumptionTaskRuntimeData(): illegal Task");
		} else if (time_out <= 0) {
			throw new GridException("ConsumptionTaskRuntimeData(): illegal timeout");
		} else if (peer_handle == null) {
			throw new GridException("ConsumptionTaskRuntimeData(): illegal Peer handle");
		} else if (supplier_id == null) {
			throw new GridException("ConsumptionTaskRuntimeData(): illegal supplier id");
		} else {
			// The stored time-out is an absolute deadline, not a duration. For example, with now =
			// 10,000 ms and time_out = 5,000 ms, the deadline is 15,000 ms. start_time keeps the
			// same clock reading.
			final long now = LightweightBarteringGrid.getTime();
			task = t;
			this.start_time = now;
			this.time_out = now + time_out;
			this.peer_handle = peer_handle;
			this.supplier_id = supplier_id;
			this.do_cancel = do_cancel;
			// Integer.MIN_VALUE marks the Task part of the hash as not yet computed. hashCode()
			// fills it in on first use.
			this.hashcode = Integer.MIN_VALUE;
			this.tag_modified = false;
		}
	}
	/**
	   Runtime data about a Consumption Task. Returns a string describing this object.
	   @return	a string describing this object (not null or empty)
	 */
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[ConsumptionTaskRuntimeData]\n");
		sb.append("  ->  ");
		sb.append("Task ");
		sb.append(this.task.id());
		sb.append(", supplier=");
		sb.append(this.supplier_id);
		sb.append(", timeout=");
		sb.append(this.time_out);
		sb.append(", action=");
		sb.append((this.do_cancel) ? "cancel" : "preempt");
		sb.append(", supplier=");
		sb.append(this.peer_handle);
		return sb.toString();
	}
	/**
	   Runtime data about a Consumption Task. Compares lexicographically this object with another one.<br />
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
		// Orders by deadline first, so a TreeSet of these iterates earliest deadline first. Equal
		// deadlines fall back to the Task comparator, so different Tasks sharing a deadline stay
		// separate entries.
		final long dummy = this.time_out - trd.getTimeOut();
		return (dummy == 0) ? this.task_cmp.compare(this.task, trd.getTask()) : ((dummy < 0) ? -1 : 1);
	}
	/**
	   Runtime data about a Consumption Task. Indicates whether some other object is "equal to" this one.
	   @param	that an Object
	   @return	true when both <i>this</i> and <i>that</i> are two ConsumptionTaskRuntimeData with identical lexicographic contents
	 */
	public synchronized boolean equals(Object that) {
		// Agrees with compareTo(): equal means the same deadline and the same Task under the
		// comparator. Equality therefore changes when the deadline is moved.
		return (!(that instanceof ConsumptionTaskRuntimeData)) ? false : this.compareTo((TaskRuntimeData)that) == 0;
	}
	/**
	   Runtime data about a Consumption Task. Returns a hash code value for the object.
	   @return	a hash code value (non-null integer)
	 */
	public synchronized int hashCode() {
		// Only the Task part is cached, built from job ID and Task ID. If the generated value
		// happens to be Integer.MIN_VALUE, it is recomputed on each call with the same result.
		if (this.hashcode == Integer.MIN_VALUE) {
			this.hashcode = CommonMath.generateHashCode(this.task.jobID(), this.task.id());
		}
		// The current deadline is mixed in on every call, so the hash changes after setTimeOut().
		// This object is not a stable key for hash-based collections while its time-out can
		// change.
		return CommonMath.generateHashCode(CommonMath.generateHashCode(this.time_out), this.hashcode);
	}
	/**
	   Runtime data about a Consumption Task. Returns the Task.
	   @return	the Task (not null)
	 */
	public Task getTask() {
		return this.task;
	}
	/**
	   Runtime data about a Consumption Task. Returns the start time.
	   @return	the start time (positive number of milliseconds)
	 */
	public long getStartTime() {
		return this.start_time;
	}
	/**
	   Runtime data about a Consumption Task. Returns the time-out.
	   @return	the time-out (strictly positive number of milliseconds)
	 */
	public synchronized long getTimeOut() {
		return this.time_out;
	}
	/**
	   Runtime data about a Consumption Task. Sets a new time-out.
	   @param	time_out a new time-out (non-negative number of milliseconds)
	   @exception GridException when the passed argument violates the above specification
	 */
	public synchronized void setTimeOut(final long time_out) throws GridException {
		// Zero is accepted here, unlike in the constructor. It sets the deadline to the current
		// time, so the Task counts as timed out once the clock moves past it.
		if (time_out < 0) {
			throw new GridException("setTimeOut(): illegal timeout");
		}
		// The deadline is the primary sort key. Anyone keeping this object in a sorted set must
		// remove it before this call and re-add it afterwards.
		final long now = LightweightBarteringGrid.getTime();
		this.time_out = now + time_out;
	}
	/**
	   Runtime data about a Consumption Task. Returns the managed Peer's handle of the Supplying Peer.
	   @return	the managed Peer's handle of the Supplying Peer (not null, previously initialized)
	 */
	public ExternalPeerHandle getPeerHandle() {
		return this.peer_handle;
	}
	/**
	   Runtime data about a Consumption Task. Returns the supplier ID.
	   @return	the supplier ID (never null)
	 */
	public String getSupplierID() {
		return this.supplier_id;
	}
	/**
	   Runtime data about a Consumption Task. Returns the time-out action tag, as cancellation (true) or pre-emption (false).
	   @return	the time-out action tag (see method description)
	 */
	public synchronized boolean getTimeOutActionTag() {
		return this.do_cancel;
	}
	/**
	   Runtime data about a Consumption Task. Sets the time-out action tag, as cancellation (true) or pre-emption (false).
	   @param	do_cancel a new time-out action tag (see method description)
	 */
	public synchronized void setTimeOutActionTag(final boolean do_cancel) {
		this.do_cancel = do_cancel;
		// Records that the tag was set at least once, even to the same value. Nothing in this
		// class resets it.
		this.tag_modified = true;
	}
	/**
	   Runtime data about a Consumption Task. Helper method: indicates whether the time-out action tag has been modified since set-up.
	   @return	true if the time-out action tag has been modified since set-up
	 */
	public synchronized boolean isTimeOutActionTagModified() {
		return this.tag_modified;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private final Task task;
	private final long start_time;
	/**
	 * Absolute deadline on the LightweightBarteringGrid clock, in milliseconds.
	 */
	private long time_out;
	private final ExternalPeerHandle peer_handle;
	private final String supplier_id;
	private boolean do_cancel, tag_modified;
	private int hashcode;
	private final LocalTaskComparator task_cmp = LocalTaskComparator.getDefaultComparator();
}
