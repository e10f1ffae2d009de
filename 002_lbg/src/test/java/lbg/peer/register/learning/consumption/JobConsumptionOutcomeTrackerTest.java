/*
 * Runs the tracker's demo with standard output captured and checks what it prints, then drives a
 * tracker directly. Suppliers with fewer cancellations rank first, then those with more
 * completions. The sixth cancellation blacklists a supplier and removes it from the ranking.
 */
package lbg.peer.register.learning.consumption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The tracker demo, and the supplier order it keeps: fewer cancellations first, then more
 * completions, the sixth cancellation blacklisting a supplier.
 */
public class JobConsumptionOutcomeTrackerTest {

	@Test
	public void demoRunsToTheEnd() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush keeps every println in the buffer; the finally restores System.out even if the
		// demo throws.
		System.setOut(new PrintStream(buf, true));
		try {
			JobConsumptionOutcomeTracker.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String s = buf.toString();
		// The split limit of -1 keeps trailing empty pieces, so the piece count minus one equals
		// the number of occurrences: 25.
		assertEquals(25, s.split("\\[JobConsumptionOutcomeTracker\\] Job id=24", -1).length - 1);
		assertFalse(s, s.contains("CORRUPTED"));
		assertTrue(s, s.contains("[SupplierReliabilityHistory] completed Tasks="));
	}

	@Test
	public void ranksSuppliersBestFirstAndBlacklistsRepeatedCancellers() throws Exception {
		JobConsumptionOutcomeTracker jcot = new JobConsumptionOutcomeTracker("Consumer", 1, 10);
		jcot.trackCompletedTask("a", 10);
		jcot.trackCancelledTask("a", 3);
		jcot.trackCompletedTask("b", 10);
		jcot.trackCompletedTask("b", 10);
		jcot.trackCompletedTask("c", 10);
		jcot.trackCompletedTask("d", 10);
		jcot.trackCompletedTask("d", 10);
		// The single cancellation puts a last despite its completion; c, with one completion,
		// trails b and d, which have two each.
		assertEquals(Arrays.asList("b", "d", "c", "a"), jcot.rankPeers());
		for (int i = 0; i < 5; i++) {
			jcot.trackCancelledTask("c", 3);
		}
		assertFalse(jcot.shouldBlackListPeer("c"));
		// Five cancellations leave c eligible; the sixth crosses the limit.
		jcot.trackCancelledTask("c", 3);
		assertTrue(jcot.shouldBlackListPeer("c"));
		assertEquals(Arrays.asList("b", "d", "a"), jcot.rankPeers());
		assertFalse(jcot.toString().contains("CORRUPTED"));
	}
}
