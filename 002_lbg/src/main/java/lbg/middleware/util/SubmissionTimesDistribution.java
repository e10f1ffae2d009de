package lbg.middleware.util;

import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;

/**
 * {@code SubmissionTimesGenerator} implementation which draws the
 * times between Job submissions from a uniform distribution.
 */
public class SubmissionTimesDistribution
    implements SubmissionTimesGenerator
{
    /** Lower boundary */
    private final int inter_submission_lo;

    /** Higher boundary */
    private final int inter_submission_hi;

    /**
     * A generic constructor 
     * @param inter_submission_lo Time between job submissions lower boundary
     * @param inter_submission_hi Time between job submissions higher boundary
     * @throws GridException  In case there is an illegal Job inter-submission time window
     */
    public SubmissionTimesDistribution (
        final int inter_submission_lo,
        final int inter_submission_hi)
            throws GridException
    {
        if (inter_submission_lo < 0)
            throw new GridException
                ("SubmissionTimesDistribution(): illegal Job inter-submission interval low boundary");
        if (inter_submission_hi < 0)
            throw new GridException
                ("SubmissionTimesDistribution(): illegal Job inter-submission interval high boundary");
        // lo equal to hi is allowed and gives a fixed period.
        if (inter_submission_lo > inter_submission_hi)
            throw new GridException
                ("SubmissionTimesDistribution(): illegal Job inter-submission interval");
        this.inter_submission_lo = inter_submission_lo;
        this.inter_submission_hi = inter_submission_hi;
    }

    @Override
    public synchronized String toString ()
    {
        final StringBuilder sb = new StringBuilder ();

        sb.append ("[SubmissionTimesDistribution]");

        return sb.toString ();
    }
    
    public synchronized void waitBeforeNextSubmission () throws GridException
    {
        // The drawn value is checked again, because a negative period would be passed straight to
        // sleep.
        final int inter_submission_t = CommonMath.sampleUniformDist (inter_submission_lo, inter_submission_hi);
    	if (inter_submission_t < 0) throw new GridException ("waitBeforeNextSubmission(): corrupted Job inter-submission time");
        ThreadPool.sleep (inter_submission_t);
    }
    
    /**
     * Nothing to skip here. The first call to waitBeforeNextSubmission waits like any other, and
     * calls are not limited in number.
     */
    public synchronized void skipWaitingBeforeFirstSubmission ()
    {
    	// Do nothing
    }
    
    @Override
    public synchronized String summary ()
    {
		final StringBuilder sb = new StringBuilder ();

		// The bounds are reported as seconds.
		sb.append ("every ").append (inter_submission_lo).append ("-").append (inter_submission_hi).append (" seconds");

		return sb.toString ();
    }
}
