/*
 * Each test writes or copies a scenario file and runs Simulator.main in-process with System.out
 * redirected to a buffer. It then asserts on the printed text: the completion line, the per-agent
 * "submitted N Jobs, received N completed Jobs" lines, "~>" statistic records, ExecutionManager
 * summaries, or a GridException stack trace. Running the example twice and comparing its records,
 * minus wall-clock time, checks that a scenario replays the same.
 */
package lbg.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lbg.peer.ExampleGrid;

/**
 * Runs lbg.simulator.Simulator's main on scenario files, as a user does, and reads its stdout.
 */
public class SimulatorTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void exampleScenarioEndsWithEveryJobReceivedAndRepeats() throws Exception {
		String path = ExampleGrid.scenarioFile().getPath();
		String log = simulate(path);
		// Four submission lines must appear, each with equal submitted and received counts.
		assertAllJobsReceived(log, 4);
		assertTrue(log, Pattern.compile("~>  grid\\.job_completion_time\\.mean\\s+= \\d+\\.\\d+").matcher(log).find());
		assertTrue(log, Pattern.compile("~>  peer03\\.favors_balance\\.mean = \\S+").matcher(log).find());
		// A second run of the same file must print identical "~>" records, so the results depend
		// only on the scenario.
		assertEquals(records(log), records(simulate(path)));
	}

	@Test
	public void cloningScenarioEndsWithEveryJobReceived() throws Exception {
		Properties props = ExampleGrid.scenario();
		// The same scenario with transferred objects cloned; the echoed setting line proves the
		// key was read.
		props.setProperty("CLONE_SIMULATED_TRANSFERRED_OBJECTS", "true");
		String log = simulate(store(props, "clone.txt").getPath());
		assertTrue(log, log.contains("CLONE_SIMULATED_TRANSFERRED_OBJECTS  = true"));
		assertAllJobsReceived(log, 4);
	}

	@Test
	public void groupWithoutResourcesGetsItsJobsDoneByBartering() throws Exception {
		File f = dir.newFile("barter-scenario.txt");
		try (InputStream in = getClass().getResourceAsStream("barter-scenario.txt")) {
			Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		String log = simulate(f.getPath());
		assertAllJobsReceived(log, 7);
		// peer05 and peer06 have no resource: every Task of theirs ran on another Peer's.
		for (String peer : new String[] { "peer05", "peer06" }) {
			// Captures the Local Tasks run count and the Consumption Tasks completed count from
			// the peer's ExecutionManager block. For example, run=0 locally with completed=15
			// means all 15 of its tasks ran on other peers.
			Matcher m = Pattern.compile("\\[ExecutionManager " + peer + "\\]\\s+->  Local Tasks\\s+\\{ run=(\\d+).*\\s+->  Supplying Tasks\\s+\\{ run=\\d+.*\\s+->  Consumption Tasks \\{ run=\\d+, cancelled=\\d+ \\(\\S+\\), completed=(\\d+)").matcher(log);
			assertTrue(log, m.find());
			assertEquals(peer, "0", m.group(1));
			assertEquals(peer, 15, Integer.parseInt(m.group(2)));
		}
	}

	@Test
	public void missingKeyEndsWithTheGridExceptionOnStdout() throws Exception {
		Properties props = ExampleGrid.scenario();
		// Without TASKS_PER_JOB, main must print the exception and its stack trace on stdout and
		// stop before the simulation starts.
		props.remove("TASKS_PER_JOB");
		String log = simulate(store(props, "nokey.txt").getPath());
		assertTrue(log, log.contains("GridException: loadProperty(): key TASKS_PER_JOB undefined"));
		assertTrue(log, log.contains("\tat lbg.simulator.Simulator.main("));
		assertFalse(log, log.contains("[Simulation starts"));
	}

	private File store(Properties props, String name) throws Exception {
		File f = dir.newFile(name);
		try (OutputStream os = new FileOutputStream(f)) {
			props.store(os, null);
		}
		return f;
	}

	private static String simulate(String path) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush pushes each println into buf, so the text is complete when it is read.
		System.setOut(new PrintStream(buf, true));
		try {
			Simulator.main(new String[] { path });
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	private static void assertAllJobsReceived(String log, int agents) {
		assertTrue(log, log.contains("[Simulation successfully ends"));
		assertFalse(log, log.contains("MISSING"));
		// Every matching line must show equal counts, and there must be exactly agents such lines.
		Matcher m = Pattern.compile("submitted (\\d+) Jobs, received (\\d+) completed Jobs").matcher(log);
		int n = 0;
		while (m.find()) {
			assertEquals(m.group(0), m.group(1), m.group(2));
			n++;
		}
		assertEquals(agents, n);
	}

	/** The ~> records but the wall-clock time. */
	private static List<String> records(String log) {
		List<String> l = new ArrayList<String>();
		// simulation.real_time is dropped because it is wall-clock time and differs between
		// otherwise identical runs.
		for (String line : log.split("\n"))
			if (line.contains("~>") && !line.contains("simulation.real_time"))
				l.add(line);
		return l;
	}
}
