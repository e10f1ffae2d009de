package lbg.peer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Properties;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.protocol.data.GridData;
import lbg.protocol.data.SimulatedGridDataFactory;
import lbg.simulator.Simulator;
import lbg.task.Task;

/**
 * Test fixture: the four peers of the shipped example scenario (peer00..peer03), built by the
 * simulator as for a run but not simulated, and Tasks to feed their profiles.
 */
public final class ExampleGrid {

	private ExampleGrid() {
	}

	/** The example scenario, found from the module or from the repository root. */
	public static File scenarioFile() {
		for (String path : new String[] { "conf/example-scenario.txt", "002_lbg/conf/example-scenario.txt" }) {
			File f = new File(path);
			if (f.isFile()) {
				return f;
			}
		}
		throw new IllegalStateException("example-scenario.txt not found from " + new File(".").getAbsolutePath());
	}

	public static Properties scenario() throws GridException {
		return CommonFileHandling.loadProperties(scenarioFile().getPath());
	}

	/** Sets a per-group key to the same value in both peer groups. */
	public static void setForAllGroups(Properties props, String key, String value) {
		props.setProperty(key, "{ " + value + ", " + value + " }");
	}

	/** The peers of the scenario, in id order (peer00 first); the banner goes nowhere. */
	public static Peer[] peers(Properties props) throws Exception {
		PrintStream out = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		Simulator sim;
		try {
			sim = new Simulator(props, "example-scenario.txt");
		} finally {
			System.setOut(out);
		}
		Object env = field(sim, "env");
		return (Peer[]) field(env, "peers");
	}

	/** A Task of the given consumer that the given supplier completed, started at start. */
	public static Task completedTask(String consumer, int id, long nominal, String supplier, long start, long end, int power) throws GridException {
		Task t = task(consumer, id, nominal);
		LightweightBarteringGrid.setTime(end);
		t.flagAsCompleted(supplier, start, result(consumer), new byte[0], power);
		return t;
	}

	/** A Task result, as the simulator makes them. */
	public static GridData result(String consumer) throws GridException {
		return new SimulatedGridDataFactory(false, 1).createSimulatedGridData(consumer, "*task-result*");
	}

	public static Task task(String consumer, int id, long nominal) throws GridException {
		return new Task(consumer, 0, 0, id, new byte[0][], new String[0], "", new Object[0], new GridData[0][], nominal);
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
