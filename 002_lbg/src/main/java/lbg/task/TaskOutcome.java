package lbg.task;

/**
 * The outcome of a Task's run, as a scheduling context records or predicts it.
 */
public enum TaskOutcome {
	/** The Task completed and its output came back. */
	TASK_SUCCESS,
	/** The Task was preempted or cancelled before completing. */
	TASK_FAILURE
}
