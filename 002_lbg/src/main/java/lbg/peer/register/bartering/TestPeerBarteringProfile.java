/*
 * Keeps task statistics about one profiled Peer as seen by a managed Peer. Each account method
 * reads the grid clock, adds the time since the given start to a completed or cancelled total, and
 * updates streak counters. The getters derive ratios, means and gaps from those totals. Completion
 * and cancellation share state: a completion clears the cancellation streak on its side, while a
 * cancellation adds the current completion streak to a running sum, clears it, and records the gap
 * since the previous cancellation. Every method is synchronized on the profile, so counters and
 * derived values are read and changed under one lock.
 */
package lbg.peer.register.bartering;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.peer.strategy.accounting.BarteringAccountantPolicy;
import lbg.task.Task;

public class TestPeerBarteringProfile extends PeerBarteringProfile {
	
	
	// strictly-private instance variables
	
	private final String profiled_peer_id;
	private final String managed_peer_id;
	
	/**
	 * Sum, over completed consumption tasks, of the grid time at accounting minus the task's start
	 * time; the same measure is kept for each completed/cancelled and consumption/supplying pair
	 * below.
	 */
	private long total_completed_consumption_tasks_runtime;
	private long total_completed_consumption_tasks;
	
	private long total_completed_supplying_tasks_runtime;
	private long total_completed_supplying_tasks;
	
	private long total_cancelled_consumption_tasks_runtime;
	private long total_cancelled_consumption_tasks;
	
	private long total_cancelled_supplying_tasks_runtime;
	private long total_cancelled_supplying_tasks;
	
	/**
	 * Completions since the last cancellation on the same side; each cancellation resets it to
	 * zero.
	 */
	private long recently_completed_consumption_tasks;
	private long recently_completed_supplying_tasks;
	
	/**
	 * Sums of the completion streaks that a cancellation has closed; completions after the latest
	 * cancellation are not yet included.
	 */
	private long total_recently_completed_consumption_tasks;
	private long total_recently_completed_supplying_tasks;
	
	/**
	 * Cancellations since the last completion on the same side; each completion resets it to zero.
	 */
	private long recently_cancelled_consumption_tasks;
	private long recently_cancelled_supplying_tasks;
	
	/**
	 * Grid time of the latest cancellation on each side, needed to measure the gap to the next
	 * one.
	 */
	private long most_recent_consumption_task_cancellation_time;
	private long most_recent_supplying_task_cancellation_time;
	
	/**
	 * Sums of gaps between consecutive cancellations; n cancellations contribute n-1 gaps.
	 */
	private long total_time_btwn_consumption_task_cancellations;
	private long total_time_btwn_supplying_task_cancellations;
	
	
	
	// constructors
	 
	public TestPeerBarteringProfile (String profiled_peer_id, String managed_peer_id) throws GridException {
		super();
		
		// Null ids are rejected before any field is set, so a constructed profile always holds
		// both ids for toString.
		if (profiled_peer_id == null) {
			throw new GridException("TestPeerBarteringProfile(): illegal profiled Peer id");
		}
		if (managed_peer_id == null) {
			throw new GridException("TestPeerBarteringProfile(): illegal managed Peer id");
		}

		this.managed_peer_id = managed_peer_id;
		this.profiled_peer_id = profiled_peer_id;
		
		total_completed_consumption_tasks_runtime = 0;
		total_completed_consumption_tasks = 0;
		
		total_completed_supplying_tasks_runtime = 0;
		total_completed_supplying_tasks = 0;
		
		total_cancelled_consumption_tasks_runtime = 0;
		total_cancelled_consumption_tasks = 0;
		
		total_cancelled_supplying_tasks_runtime = 0;
		total_cancelled_supplying_tasks = 0;
		
		recently_completed_consumption_tasks = 0;
		recently_completed_supplying_tasks = 0;
		
		total_recently_completed_consumption_tasks = 0;
		total_recently_completed_supplying_tasks = 0;
		
		recently_cancelled_consumption_tasks = 0;
		recently_cancelled_supplying_tasks = 0;
		
		// -1 means no cancellation has happened yet
		most_recent_consumption_task_cancellation_time = -1;
		most_recent_supplying_task_cancellation_time = -1;
		
		total_time_btwn_consumption_task_cancellations = 0;
		total_time_btwn_supplying_task_cancellations = 0;
	}
	
	
	
// object implementation
	
	@Override
	public synchronized String toString () {
		StringBuilder sb = new StringBuilder();
		
		sb.append("[TestPeerBarteringProfile of ");
		sb.append(profiled_peer_id);
		sb.append(",  by ");
		sb.append(managed_peer_id);
		sb.append("]");
		
		return sb.toString();
	}
	
	
// Peer Bartering Profile implementation
	
	@Override
	public synchronized BarteringAccountantPolicy getAccountant() throws GridException {
		throw new GridException("not implemented");
	}
	
	
	@Override
	public synchronized void setAccountant(BarteringAccountantPolicy accountant) throws GridException {
		throw new GridException("not implemented");
	}
	
	
	@Override
	public synchronized double accountSupplyingCompletion(Task t, long xstart_time, long supplied_local_power) throws GridException {
		
		if (t != null) {
			throw new GridException("accountSupplyingCompletion(): illegal Task");
		}
		if (xstart_time < 0) {
			throw new GridException("accountSupplyingCompletion(): illegal execution start time");
		}
		if (supplied_local_power >= 0) {
			throw new GridException("accountSupplyingCompletion(): illegal Supplied Local power ("+supplied_local_power+" s)");
		}
		
		// Run time runs from the given start to the grid clock at this call, so the result depends
		// on when the call is made; e.g. start 100 and now 130 add 30.
		long now = LightweightBarteringGrid.getTime();
		
		total_completed_supplying_tasks_runtime += (now - xstart_time);
		++total_completed_supplying_tasks;
		++recently_completed_supplying_tasks;
		// A completion ends the current supplying cancellation streak.
		recently_cancelled_supplying_tasks = 0;
		
		return Double.NaN;
	}
	
	
	@Override
	public synchronized double accountConsumptionCompletion(Task t, long xstart_time, long consumed_external_power) throws GridException {
		
		if (t != null) {
			throw new GridException("accountConsumptionCompletion(): illegal Task");
		}
		if (xstart_time < 0) {
			throw new GridException("accountConsumptionCompletion(): illegal execution start time");
		}
		if (consumed_external_power >= 0) {
			throw new GridException("accountConsumptionCompletion(): illegal Consumed External Power ("+consumed_external_power+" s)");
		}
		
		long now = LightweightBarteringGrid.getTime();
		
		// Consumption counterpart of the supplying completion: the runtime is added and the streak
		// counters change the same way.
		total_completed_consumption_tasks_runtime += (now - xstart_time);
		++total_completed_consumption_tasks;
		++recently_completed_consumption_tasks;
		recently_cancelled_consumption_tasks =0;
		
		return Double.NaN;
	}
	
	
	@Override
	public synchronized void accountSupplyingCancellation(Task t, long xstart_time) throws GridException {
		
		if (t != null) {
			throw new GridException("accountSupplyingCancellation(): illegal Task");
		}
		if (xstart_time < 0) {
			throw new GridException("accountSupplyingCancellation(): illegal execution start time");
		}
		
		long now = LightweightBarteringGrid.getTime();
		
		total_cancelled_supplying_tasks_runtime += (now - xstart_time);
		++total_cancelled_supplying_tasks;
		// The finished completion streak is added to its sum before it is cleared; e.g. three
		// completions followed by this cancellation add 3, which getMeanSupplyingCompletionStride
		// later averages.
		total_recently_completed_supplying_tasks += recently_completed_supplying_tasks;
		recently_completed_supplying_tasks = 0;
		++recently_cancelled_supplying_tasks;
		
		// Only a second or later cancellation has a predecessor; the first finds the -1 marker and
		// adds no gap, so the sum holds one gap fewer than the cancellation count.
		if (most_recent_supplying_task_cancellation_time > -1) { 
			total_time_btwn_supplying_task_cancellations += (now -most_recent_supplying_task_cancellation_time);
		}

		
		// This is recorded after the gap is added, because updating it first would make the gap
		// zero.
		most_recent_supplying_task_cancellation_time = now;
	}
	
	
	@Override
	public synchronized void accountConsumptionCancellation(Task t, long xstart_time) throws GridException {
		
		if (t != null) {
			throw new GridException("accountConsumptionCancellation(): illegal Task");
		}
		if (xstart_time < 0) {
			throw new GridException("accountConsumptionCancellation(): illegal execution start time");
		}
		
		long now = LightweightBarteringGrid.getTime();
		
		total_cancelled_consumption_tasks_runtime += (now - xstart_time);
		++total_cancelled_consumption_tasks;
		// Same streak and gap bookkeeping as the supplying cancellation, kept separately for
		// consumption.
		total_recently_completed_consumption_tasks += recently_completed_consumption_tasks;
		recently_completed_consumption_tasks = 0;
		++recently_cancelled_consumption_tasks;
		
		if (most_recent_consumption_task_cancellation_time > -1) { 
			total_time_btwn_consumption_task_cancellations += (now -most_recent_consumption_task_cancellation_time);
		}

		most_recent_consumption_task_cancellation_time = now;
	}
	
	
	@Deprecated
	public synchronized long getTotalSuppliedLocalPower () {
		return Long.MIN_VALUE;
	}



	@Deprecated
	public synchronized long getTotalConsumedExternalPower () {
		return Long.MIN_VALUE;
	}


	@Override
	public synchronized double getTotalSuppliedFavors () {
		return Double.NaN;
	}
	
	
	
	@Override
	public synchronized double getTotalConsumedFavors () {
		return Double.NaN;
	}
	
	
	@Override
	public synchronized double getFavorsBalance () {
		return Double.NaN;
	}
	
	
	@Override
	public synchronized long getTotalCompletedConsumptionTasks () {
		return total_completed_consumption_tasks;
	}
	
	
	@Override
	public synchronized long getTotalCompletedSupplyingTasks () {
		return total_completed_supplying_tasks;
	}
	
	
	@Override
	public synchronized long getTotalCancelledConsumptionTasks () {
		return total_cancelled_consumption_tasks;
	}
	
	
	@Override
	public synchronized long getTotalCancelledSupplyingTasks () {
		return total_cancelled_supplying_tasks;
	}
	
	
	@Override
	public synchronized long getRecentlyCompletedConsumptionTasksCount () {
		return recently_completed_consumption_tasks;
	}


	@Override
	public synchronized long getRecentlyCompletedSupplyingTasksCount () {
		return recently_completed_supplying_tasks;
	}
	
	
	@Override
	public synchronized long getRecentlyCancelledConsumptionTasksCount () {
		return recently_cancelled_consumption_tasks;
	}
	
	
	@Override
	public synchronized long getRecentlyCancelledSupplyingTasksCount () {
		return recently_cancelled_supplying_tasks;
	}
	
	
	@Override
	public synchronized long getMostRecentConsumptionTaskCancellationTime () {
		return most_recent_consumption_task_cancellation_time;
	}
	
	
	@Override
	public synchronized long getMostRecentSupplyingTaskCancellationTime () {
		return most_recent_supplying_task_cancellation_time;
	}
	
	
	@Override
	public synchronized double getMeanConsumptionCompletionStride () {
		
		// With no cancellation yet, the current streak is the only run. Otherwise the summed
		// streaks are averaged per cancellation; e.g. runs of 3 and 1 completions, each ended by a
		// cancellation, give 4/2 = 2.0.
		if (total_cancelled_consumption_tasks < 1) {
			return (double)recently_completed_consumption_tasks;
		}
		else {
			return (double)total_recently_completed_consumption_tasks/(double)total_cancelled_consumption_tasks;
		}
	}


	@Override
	public synchronized double getMeanSupplyingCompletionStride () {

		// Supplying counterpart of the consumption stride, with the same fallback before the first
		// cancellation.
		if (total_cancelled_supplying_tasks < 1) {
			return (double)recently_completed_supplying_tasks;
		}
		else {
			return (double)total_recently_completed_supplying_tasks/(double)total_cancelled_supplying_tasks;
		}
	}
	
	
	@Override
	public synchronized double getConsumptionTasksCompletionRatio () {
		// Share of finished consumption tasks that completed; e.g. 3 completed and 1 cancelled
		// give 0.75. With none of either, 0.0/0.0 yields NaN.
		return ((double)total_completed_consumption_tasks/
				(double)(total_completed_consumption_tasks+total_cancelled_consumption_tasks));
	}
	
	
	@Override
	public synchronized double getConsumptionTasksCancellationRatio () {
		// Complement of the completion ratio, so the two add to 1 whenever any task has been
		// counted.
		return ((double)total_cancelled_consumption_tasks/
				(double)(total_completed_consumption_tasks+total_cancelled_consumption_tasks));
	}
	
	
	@Override
	public synchronized double getSupplyingTasksCompletionRatio () {
		// The supplying-side ratios use the same formulas and also yield NaN before any supplying
		// task is counted.
		return ((double)total_completed_supplying_tasks/
				(double)(total_completed_supplying_tasks+total_cancelled_supplying_tasks));
	}
	
	
	@Override
	public synchronized double getSupplyingTasksCancellationRatio () {
		return ((double)total_cancelled_supplying_tasks/
				(double)(total_completed_supplying_tasks+total_cancelled_supplying_tasks));
	}
	

	@Override
	public synchronized double getConsumptionMTTC () {
		// Average elapsed run time of cancelled tasks, or Double.MAX_VALUE when none were
		// cancelled, which avoids dividing by zero.
		if (total_cancelled_consumption_tasks < 1) {
			return Double.MAX_VALUE;
		}
		else {
			return ((double)total_cancelled_consumption_tasks_runtime/(double)total_cancelled_consumption_tasks);
		}
	}


	@Override
	public synchronized double getSupplyingMTTC () {
		if (total_cancelled_supplying_tasks < 1) {
			return Double.MAX_VALUE;
		}
		else {
			return ((double)total_cancelled_supplying_tasks_runtime/(double)total_cancelled_supplying_tasks);
		}
	}
	
	
	@Override
	public synchronized double getConsumptionMTBC () {
		// At least two cancellations are needed for one gap; e.g. cancellations at times 10, 25
		// and 40 store 30 of gaps, and 30 divided by 2 gives 15.
		if (total_cancelled_consumption_tasks < 2) {
			return Double.MAX_VALUE;
		}
		else {
			return (total_time_btwn_consumption_task_cancellations/(double)(total_cancelled_consumption_tasks-1));
		}
	}


	@Override
	public synchronized double getSupplyingMTBC () {
		if (total_cancelled_supplying_tasks < 2) {
			return Double.MAX_VALUE;
		}
		else {
			return (total_time_btwn_supplying_task_cancellations/(double)(total_cancelled_supplying_tasks-1));
		}
	}
	
	
	@Override
	public synchronized double getMeanConsumptionTaskRuntime () {
		// Average elapsed run time of completed consumption tasks; NaN when none have completed,
		// since 0.0/0.0 is NaN.
		return ((double)total_completed_consumption_tasks_runtime/(double)total_completed_consumption_tasks);
	}
	
	
	@Override
	public synchronized double getMeanSupplyingTaskRuntime () {
		// Supplying counterpart, likewise NaN before any supplying completion.
		return ((double)total_completed_supplying_tasks_runtime/(double)total_completed_supplying_tasks);
	}

}
