package lbg.task;

/**
 * Orders Tasks by their ids in the consumer's space: consumer id, then Job, BoT and Task ids.
 * Tasks of different consumers that share these local ids stay apart.
 */
public class LocalTaskComparator implements TaskComparator {

	public int compare(Task t1, Task t2)
	{
		// The same order as Task's own.
		return t1.compareTo(t2);
	}

	/**
	 * Gets the default comparator.
	 * @return the default comparator, shared by all callers
	 */
	public static LocalTaskComparator getDefaultComparator()
	{
		return DEFAULT_COMPARATOR;
	}

	private static final LocalTaskComparator DEFAULT_COMPARATOR = new LocalTaskComparator();
}
