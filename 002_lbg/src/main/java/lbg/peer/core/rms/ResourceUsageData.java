package lbg.peer.core.rms;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;

/**
 * Per-Resource usage clock. Each transition adds the time since state_changed_time to the total of
 * the state being left, then restarts the clock. The period in progress is in no total.
 */
public class ResourceUsageData {
	
	public final WorkingSet working_set; /* NB: each Resource Usage Data token creates a tracking microcosm at Resource level, i.e., Data Tracker at Resource level. */
	public final String id;
	public final ResourceHandle rh;
	
	private long state_changed_time; /* Time when status of the Resource changed (either from idle or busy [Local or Supplying] to busy [Local or Supplying] or idle). */
	private long idle_time;
	private long busy_local_time;
	private long busy_supplying_time;
	
	private Task running_task; /* Task of either idle Resource (null running Task) or busy Resource (valid running Task). */
	private ResourceState state; /* Either idle or busy [Local/Supplying]. */

	public ResourceUsageData(final Peer managed_peer, final ResourceHandle rh, final ResourceDataTracker data_tracker) throws GridException {
		// 0. checks.
		if (managed_peer == null) {
			throw new GridException("ResourceUsageData(): illegal Peer");
		}
		if (rh == null) {
			throw new GridException("ResourceUsageData(): illegal ResourceHandle");
		}
		if (data_tracker == null) {
			throw new GridException("ResourceUsageData(): illegal Resource-level DataTracker");
		}
		// 1. final set working set for tracking at Resource level and initialize remaining variables (for usage tracking at process level).
		this.id = rh.id();
		this.rh = rh;
		// The Resource counts as idle from construction.
		this.state_changed_time = LightweightBarteringGrid.getTime();
		this.idle_time = 0;
		this.busy_local_time = 0;
		this.busy_supplying_time = 0;
		this.working_set = new WorkingSet(managed_peer, rh, data_tracker);
		this.running_task = null;
		this.state = ResourceState.IDLE;
	}

	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("[ResourceUsageData]");
		sb.append(" status=");
		sb.append(this.state);
		sb.append(" state change time=");
		sb.append(this.state_changed_time);
		sb.append(", total idle time=");
		sb.append(this.idle_time);
		sb.append(", total busy Local time=");
		sb.append(this.busy_local_time);
		sb.append(", total busy Supplying time=");
		sb.append(this.busy_supplying_time);
		sb.append("\n  ->  ");
		sb.append(this.working_set);
		return sb.toString();
	}

	public synchronized ResourceState state() {
		return this.state;
	}

	/**
	 * Valid only while busy; an idle Resource has no running Task.
	 */
	public synchronized Task runningTask() throws GridException {
		// 0. initial checks.
		if (this.state == ResourceState.IDLE) {
			throw new GridException("runningTask(): Resource is idle");
		}
		if (this.running_task == null) {
			throw new GridException("runningTask(): no running Task");
		}
		return this.running_task;
	}

	public synchronized long getStateChangedTime() {
		return this.state_changed_time;
	}

	public synchronized long getTotalIdleTime() {
		return this.idle_time;
	}

	public synchronized long getTotalBusyLocalTime() {
		return this.busy_local_time;
	}

	public synchronized long getTotalBusySupplyingTime() {
		return this.busy_supplying_time;
	}

	/**
	 * Leaving idle. The current state is not checked here; ResourceTracker calls this only after
	 * taking the handle out of the idle set. e.g., last change at 100 and now 160 adds 60 to
	 * idle_time.
	 */
	public synchronized void updateTotalIdleTime(final ResourceState state, final Task t) throws GridException {
		// 0. checks.
		if (t == null) {
			throw new GridException("updateTotalIdleTime(): illegal Task");
		}
		switch (state) {
		case BUSY_LOCAL:
		case BUSY_SUPPLYING: {
			final long previous_time = this.state_changed_time;
			this.state_changed_time = LightweightBarteringGrid.getTime();
			this.idle_time += this.state_changed_time - previous_time;
			this.running_task = t;
			this.state = state;
			break;
		}
		default:
			throw new GridException("updateTotalIdleTime(): unsupported state");
		}
	}

	/**
	 * Leaving busy Local. The caller must choose between this and updateTotalBusySupplyingTime by
	 * the state being left, since neither checks it.
	 */
	public synchronized void updateTotalBusyLocalTime() throws GridException {
		final long previous_time = this.state_changed_time;
		this.state_changed_time = LightweightBarteringGrid.getTime();
		this.busy_local_time += this.state_changed_time - previous_time;
		this.running_task = null;
		this.state = ResourceState.IDLE;
	}

	public synchronized void updateTotalBusySupplyingTime() throws GridException {
		final long previous_time = this.state_changed_time;
		this.state_changed_time = LightweightBarteringGrid.getTime();
		this.busy_supplying_time += this.state_changed_time - previous_time;
		this.running_task = null;
		this.state = ResourceState.IDLE;
	}
}
