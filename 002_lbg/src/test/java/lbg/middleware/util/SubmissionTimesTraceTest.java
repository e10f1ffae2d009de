/*
 * Writes a small submission trace, times its replay, and checks that the constructor refuses a job
 * count that does not match the trace.
 */
package lbg.middleware.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import lbg.common.exception.GridException;

import org.junit.Test;

/**
 * The trace replay: one wait per job, and a trace whose job count is off is refused.
 */
public class SubmissionTimesTraceTest {

	@Test
	public void replaysTraceAndRefusesCountMismatch() throws Exception {
		File trace = File.createTempFile("trace", ".txt");
		// The line starting with # is a header; the three jobs are submitted at times 0, 1 and 1.
		Files.writeString(trace.toPath(), "# time completion\n0 5\n1 6\n1 7\n");
		SubmissionTimesGenerator stg = new SubmissionTimesTrace(trace.getPath(), 3);
		long start = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			stg.waitBeforeNextSubmission();
		}
		long elapsed = System.currentTimeMillis() - start;
		// The submission times span one second, so three waits take about 1000 ms; the 900 ms
		// floor allows for timer slack.
		assertTrue(elapsed >= 900 && elapsed < 5000);
		try {
			// Three trace lines against a job count of 2 must raise GridException.
			new SubmissionTimesTrace(trace.getPath(), 2);
			fail("a trace longer than the job count was accepted");
		} catch (GridException expected) {
		}
	}

}
