package lbg.peer.register.learning.consumption;

import lbg.common.math.CommonMath;

/**
 * Counts of the Consumption Tasks a Supplier Peer completed and cancelled for one Job. Histories
 * order best first: fewer cancelled Tasks, then more completed Tasks; two histories are equal
 * only when both counts are.
 */
public class SupplierReliabilityHistory implements Comparable<SupplierReliabilityHistory> {
	
	private long completed_tasks;
	private long cancelled_tasks;
	
	public SupplierReliabilityHistory () {
		super();
		
		completed_tasks = 0;
		cancelled_tasks = 0;
	}
	
	// copy, used as an immutable ranking key while the original keeps changing
	public SupplierReliabilityHistory (SupplierReliabilityHistory other) {
		super();
		
		synchronized (other) {
			completed_tasks = other.completed_tasks;
			cancelled_tasks = other.cancelled_tasks;
		}
	}
	
	@Override
	public synchronized String toString () {
		StringBuilder sb = new StringBuilder();
		
		sb.append("[SupplierReliabilityHistory] completed Tasks=");
		sb.append(completed_tasks);
		sb.append(", cancelled Tasks=");
		sb.append(cancelled_tasks);
		
		return sb.toString();
	}
	
	public synchronized void accountCompletedTask () {
		++completed_tasks;
	}
	
	public synchronized void accountCancelledTask () {
		++cancelled_tasks;
	}
	
	public synchronized long getCompletedTasksCount () {
		return completed_tasks;
	}
	
	public synchronized long getCancelledTasksCount () {
		return cancelled_tasks;
	}
	
	public int compareTo (SupplierReliabilityHistory other) {
		// reads each side through its own lock, so no two histories are ever locked together
		long self_cancelled = getCancelledTasksCount();
		long self_completed = getCompletedTasksCount();
		
		// the fewer cancelled Tasks, the better
		long other_cancelled = other.getCancelledTasksCount();
		if (self_cancelled < other_cancelled) return -1; else if (self_cancelled > other_cancelled) return 1;
		
		// then the more completed Tasks, the better
		long other_completed = other.getCompletedTasksCount();
		if (self_completed > other_completed) return -1; else if (self_completed < other_completed) return 1;
		
		return 0;
	}
	
	@Override
	public boolean equals (Object obj) {
		if (!(obj instanceof SupplierReliabilityHistory)) {
			return false;
		}
		return compareTo((SupplierReliabilityHistory) obj) == 0;
	}
	
	@Override
	public synchronized int hashCode () {
		return CommonMath.generateHashCode((int) cancelled_tasks, (int) completed_tasks);
	}
}
