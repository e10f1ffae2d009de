package lbg;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.simulator.Scenario;
import lbg.simulator.Simulator;

/**
 * The static grid context: the mode the grid runs in, its clock, the scenario of the running
 * simulation and the top-level error reporter.
 */
public abstract class LightweightBarteringGrid {

	/**
	 * The jars the simulator needs at run time, as the build copies them beside the classes.
	 */
	private static final String[] JAR_DEPENDENCIES = { "commons-math-1.2.jar" };

	private static volatile VirtualizationLevel mode;

	/**
	 * The simulation clock, in simulated seconds; only setTime moves it.
	 */
	private static volatile long sim_time = 0;

	private static volatile Scenario scenario;

	public static VirtualizationLevel getMode() {
		return mode;
	}

	public static void setMode(VirtualizationLevel m) {
		mode = m;
	}

	/**
	 * The grid time in seconds: the simulation clock in SIM_MODE, else the wall clock (epoch
	 * seconds).
	 */
	public static long getTime() throws GridException {
		if (mode == VirtualizationLevel.SIM_MODE) {
			return sim_time;
		}
		return System.currentTimeMillis() / 1000L;
	}

	public static void setTime(long t) throws GridException {
		if (mode != VirtualizationLevel.SIM_MODE) {
			throw new GridException("The grid clock can only be set in simulation mode");
		}
		sim_time = t;
	}

	/**
	 * Registers the running simulation's scenario; a new simulation starts its clock at 0.
	 */
	public static void setSimulator(Simulator sim, Scenario sc) {
		scenario = sc;
		sim_time = 0;
	}

	public static Scenario getScenario() throws GridException {
		if (scenario == null) {
			throw new GridException("No simulation scenario registered");
		}
		return scenario;
	}

	public static String[] getJarDependencies() {
		return JAR_DEPENDENCIES.clone();
	}

	public static String welcome() {
		return "Lightweight Bartering Grid -- "
				+ (mode == VirtualizationLevel.SIM_MODE ? "simulation" : "live") + " mode\n";
	}

	/**
	 * Prints the exception and its stack trace to stdout, where the log tools look for it.
	 */
	public static void handleGridException(GridException e) {
		System.out.println(CommonStringHandling.getStackTrace(e));
		System.out.flush();
	}

}
