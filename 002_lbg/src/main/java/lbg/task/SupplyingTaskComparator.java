package lbg.task;

/**
 * Orders Tasks by their ids in the supplying space: supplying Job id, then supplying BoT id, then
 * Task id. A supplier gives each supplying Job its own id, so Tasks of different consumers stay
 * apart.
 */
public class SupplyingTaskComparator implements TaskComparator {

	public int compare(Task t1, Task t2)
	{
		final int j1 = t1.getSupplyingSpaceJobID(), j2 = t2.getSupplyingSpaceJobID();
		if (j1 != j2) return (j1 < j2) ? -1 : 1;
		final int b1 = t1.getSupplyingSpaceBoTID(), b2 = t2.getSupplyingSpaceBoTID();
		if (b1 != b2) return (b1 < b2) ? -1 : 1;
		final int i1 = t1.id(), i2 = t2.id();
		if (i1 != i2) return (i1 < i2) ? -1 : 1;
		return 0;
	}

	/**
	 * Gets the default comparator.
	 * @return the default comparator, shared by all callers
	 */
	public static SupplyingTaskComparator getDefaultComparator()
	{
		return DEFAULT_COMPARATOR;
	}

	private static final SupplyingTaskComparator DEFAULT_COMPARATOR = new SupplyingTaskComparator();
}
