/*
 * Builds the example simulation with its console output discarded and reaches the private env and
 * peers fields by reflection. It then checks that scheduling requested during construction is
 * pending before the first scheduleAndNegotiate. After that call, the controller and every Peer's
 * scheduler and negotiator must have nothing left pending.
 */
package lbg.simulator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;

import lbg.peer.ExampleGrid;
import lbg.peer.Peer;

public class EnvironmentControllerTest {

	/**
	 * Connecting the resources while the grid is built activates their Peer's scheduling before
	 * setPeers; the first scheduleAndNegotiate must run it.
	 */
	@Test
	public void runsTheSchedulingNotifiedBeforeSetPeers() throws Exception {
		PrintStream out = System.out;
		// Construction prints to System.out; the output is swallowed, and the original stream is
		// restored in finally even if construction throws.
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		Simulator sim;
		try {
			sim = new Simulator(ExampleGrid.scenario(), "example-scenario.txt");
		} finally {
			System.setOut(out);
		}
		SimulatorEnvironment env = (SimulatorEnvironment) field(sim, "env");
		Peer[] peers = (Peer[]) field(env, "peers");
		EnvironmentController ctrlr = env.controller();

		assertTrue(ctrlr.canScheduleAndNegotiate());
		for (Peer p : peers)
			assertTrue(p.id(), p.schedulerController().couldSchedule());

		ctrlr.scheduleAndNegotiate();

		assertFalse(ctrlr.canScheduleAndNegotiate());
		for (Peer p : peers) {
			assertFalse(p.id(), p.schedulerController().couldSchedule());
			assertFalse(p.id(), p.negotiatorController().couldNegotiate());
		}
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
