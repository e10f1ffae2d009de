/*
 * Exercises the static grid clock and the static error and banner helpers of
 * LightweightBarteringGrid, whose mode is process-wide state. Each test picks a mode first, and
 * the @After hook puts the mode back to null so no test inherits another's clock.
 */
package lbg;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import lbg.common.exception.GridException;

import org.junit.After;
import org.junit.Test;

/**
 * The grid clock in both modes, and the error report the log tools look for on stdout.
 */
public class LightweightBarteringGridTest {

	@After
	public void unsetMode() {
		LightweightBarteringGrid.setMode(null);
	}

	@Test
	public void simulationClockStartsAtZeroAndOnlySetTimeMovesIt() throws GridException {
		LightweightBarteringGrid.setMode(VirtualizationLevel.SIM_MODE);
		// The clock reads 0 right after setSimulator(null, null), and again after the second call
		// at the end even though setTime(42) ran in between, so installing a simulator rewinds
		// simulated time.
		LightweightBarteringGrid.setSimulator(null, null);
		assertEquals(0, LightweightBarteringGrid.getTime());
		LightweightBarteringGrid.setTime(42);
		assertEquals(42, LightweightBarteringGrid.getTime());
		LightweightBarteringGrid.setSimulator(null, null);
		assertEquals(0, LightweightBarteringGrid.getTime());
	}

	@Test
	public void liveClockIsEpochSecondsAndCannotBeSet() throws GridException {
		LightweightBarteringGrid.setMode(VirtualizationLevel.LIVE_MODE);
		// Live time is whole seconds since the epoch; the tolerance of 1 covers a second boundary
		// crossed between this line and getTime().
		long now = System.currentTimeMillis() / 1000L;
		assertTrue(Math.abs(LightweightBarteringGrid.getTime() - now) <= 1);
		try {
			LightweightBarteringGrid.setTime(5);
			fail("the live clock was set");
		} catch (GridException expected) {
		}
	}

	@Test
	public void gridExceptionIsReportedOnStdout() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// An autoflushing stream over a buffer captures what handleGridException prints; the
		// finally block restores the real stdout even if the call throws.
		System.setOut(new PrintStream(buf, true));
		try {
			LightweightBarteringGrid.handleGridException(new GridException("missing key"));
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("GridException: missing key"));
		assertTrue(LightweightBarteringGrid.welcome().endsWith("\n"));
		assertFalse(LightweightBarteringGrid.welcome().contains("~"));
	}

}
