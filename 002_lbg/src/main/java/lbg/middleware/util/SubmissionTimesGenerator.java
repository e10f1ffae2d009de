package lbg.middleware.util;

import lbg.common.exception.GridException;

/**
 * Calls to their method are supposed to block for a while before
 * returning. The duration of this blocking period is determined
 * by the implementation (e.g., according to a probabilistic model).
 */
public interface SubmissionTimesGenerator
{
    /**
     * Blocks for the next inter-submission waiting period.
     * @throws GridException If an illegal inter-submission period is generated
     */
	public void waitBeforeNextSubmission () throws GridException;

	/**
	 * Signals to the {@code SubmissionTimesGenerator} that
	 * no inter-submission period should be waited before the
	 * first submission.
	 * It is meant to be called before any call to
	 * {@code waitBeforeNextSubmission()}.
	 * @throws GridException If the skip is not allowed anymore
	 */
	public void skipWaitingBeforeFirstSubmission () throws GridException;

    /**
     * @return A human-readable description of the current configuration
     */
	public String summary ();
}
