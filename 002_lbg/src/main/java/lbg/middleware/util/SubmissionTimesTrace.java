/*
 * Replays job submission times from a trace file. The constructor reads exactly expected_jobs
 * non-comment lines into submission_times and sorts them. Each waitBeforeNextSubmission then
 * sleeps for the gap to the next time, and the first wait is the first time itself. A shared call
 * counter indexes the array, and skipWaitingBeforeFirstSubmission advances it once so that the
 * first wait uses the first gap.
 */
package lbg.middleware.util;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;

/**
 * {@link SubmissionTimesGenerator} which waits as defined
 * by a provided trace of inter-submission periods.
 */
public class SubmissionTimesTrace
    implements SubmissionTimesGenerator
{
    private final String                              trace_fn;
    private final int                                 expected_jobs;
    /**
     * Sorted absolute submission times, one per expected job.
     */
    private final int[]                               submission_times;
    /**
     * Number of periods consumed so far, a skipped first one included; it is the index into
     * submission_times.
     */
    private final AtomicInteger                       wait_defined_period_calls;
    
    public SubmissionTimesTrace (
        final String trace_fn,
        final int expected_jobs)
            throws GridException
    {
        if (trace_fn == null)
            throw new GridException ("SubmissionTimesTrace(): illegal trace filename");
        if (expected_jobs < 0)
            throw new GridException ("SubmissionTimesTrace(): illegal expected Job count");

        this.trace_fn      = trace_fn;
        this.expected_jobs = expected_jobs;
        this.submission_times = new int[this.expected_jobs];
        this.wait_defined_period_calls = new AtomicInteger (0);
        
        loadTrace ();
    }

    @Override
    public synchronized String toString ()
    {
        final StringBuilder sb = new StringBuilder ();

        sb.append ("[SubmissionTimesTrace]");

        return sb.toString ();
    }
    
    @Override
    public void waitBeforeNextSubmission () throws GridException
    {
    	int inter_submission_t = -1;
    	synchronized (this)
    	{
	    	// With times 5, 12 and 20, calls sleep 5, then 7, then 8, and a fourth call throws.
	    	// After a skip the first call sleeps 7. With one expected job, a skip leaves no period
	    	// and the next call throws.
	    	final int w = wait_defined_period_calls.get ();
	    	// Once all expected_jobs periods are used, further calls fail instead of reading past
	    	// the array.
	    	if (w == expected_jobs)
	    		throw new GridException
	    			("waitBeforeNextSubmission(): too many calls");
	    	if (w == 0)
	    		inter_submission_t = submission_times[0];
	    	else
	    		inter_submission_t = submission_times[w] - submission_times[w - 1];
	    	wait_defined_period_calls.incrementAndGet ();
    	}
    	
    	// The sleeping period is done outside the synchronized block to avoid
    	// a too long synchronization period of the calling thread on alone object.
    	ThreadPool.sleep (inter_submission_t);
    }

    @Override
    public void skipWaitingBeforeFirstSubmission () throws GridException
    {
    	// Only valid before any period is consumed; the increment makes the next wait start at the
    	// gap between the first and second times.
    	if (wait_defined_period_calls.get () != 0)
    		throw new GridException
    			("skipWaitingBeforeFirstSubmission(): already waited for a few submissions");
    	
    	wait_defined_period_calls.incrementAndGet ();
    }
    
    @Override
    public String summary ()
    {
		final StringBuilder sb = new StringBuilder ();

		sb.append ("from trace file ").append (trace_fn);

		return sb.toString ();
    }
    
    @SuppressWarnings({"all"})
    public static void main (final String args[]) throws GridException
    {
        if (args.length != 2)
            throw new GridException ("Illegal command line parameters");
        
        final String tfn= args[0];
        final int jc = Integer.parseInt (args[1]);
        
        final SubmissionTimesGenerator stg = new SubmissionTimesTrace (tfn, jc);
        
        System.out.println ("[INIT] " + new Date ());
        
        for (int i=0; i<jc; i++)
        {
            stg.waitBeforeNextSubmission ();
            System.out.println ("["+i+"]    " + new Date ());
        }
    }
    
    private void loadTrace () throws GridException
    {
        final BufferedReader br = CommonFileHandling.openBR (trace_fn);
        String line = "";
        int l = 0;
        
        try {
        while ((line = CommonFileHandling.readLine (br, trace_fn)) != null)
        {
            line = line.trim ();
            if (line.startsWith ("#") || line.length () == 0)
                continue;
            
            // Lines beyond expected_jobs are rejected before parsing, so submission_times is never
            // written past its end.
            if (l >= expected_jobs)
                throw new GridException ("load(): too many lines");
            
            final StringTokenizer st = new StringTokenizer (line);
            // Each line needs exactly two whitespace-separated tokens; only the first, a
            // non-negative integer submission time, is used.
            if (st.countTokens () != 2)
                throw new GridException ("loadTrace(): illegal line  (" + line + ")");

            int submission_time = -1;
            try
            {
                submission_time = Integer.parseInt (st.nextToken ());
            }
            catch (final NumberFormatException e)
            {
                throw new GridException ("loadTrace(): illegal line  (" + line + ")", e);
            }
            
            if (submission_time < 0)
                throw new GridException ("loadTrace(): illegal submission time " + submission_time);
            
            submission_times[l] = submission_time;
            l++;
        }
        } finally {
            // The reader is closed even when a line fails to parse.
            CommonFileHandling.closeBR (br, trace_fn);
        }
        
        if (expected_jobs != l)
            throw new GridException ("loadTrace(): Job count mismatch (got " + l + ", expected " + expected_jobs + ")");
        else
        {
            // Sorting lets trace lines appear in any order, since waits are computed from
            // differences of consecutive times.
            if (expected_jobs > 0)
                Arrays.sort (submission_times);
            System.out.println ("Loaded " + l + " Job submission/completion times pairs");
        }
    }
}
