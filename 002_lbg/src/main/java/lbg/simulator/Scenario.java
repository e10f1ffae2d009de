package lbg.simulator;

import java.util.Properties;

import lbg.common.exception.GridException;
import lbg.peer.config.RandomizerConfiguration;
import lbg.simulator.config.GridConfiguration;
import lbg.simulator.config.GridStrategyConfiguration;

/**
 * A simulation scenario, as read from one scenario file: the Grid configuration, the Grid
 * strategy configuration and the randomizer configuration built from its properties, and the
 * file name.
 */
public class Scenario implements Cloneable {
	private final String filename;
	/*
	 * Not final: the load methods replace a part in a clone only, which shares the rest with the
	 * original (the configurations never change once built).
	 */
	private GridConfiguration grid_config;
	private GridStrategyConfiguration grid_strategy_config;
	private RandomizerConfiguration randomizer_config;

	/**
	 * Builds a Scenario with all its parts
	 * 
	 * @param props
	 *            the scenario properties
	 * @param filename
	 *            the scenario file name
	 * @throws GridException
	 *             if an argument is null or a property is missing or illegal
	 */
	public Scenario(Properties props, String filename) throws GridException {
		this(props, filename, true, true, true);
	}

	/**
	 * Builds a Scenario with the chosen parts; a part that is not loaded stays null until its load
	 * method is called
	 * 
	 * @param props
	 *            the scenario properties
	 * @param filename
	 *            the scenario file name
	 * @param load_grid
	 *            whether to build the Grid configuration
	 * @param load_grid_strategy
	 *            whether to build the Grid strategy configuration
	 * @param load_randomizer
	 *            whether to build the randomizer configuration
	 * @throws GridException
	 *             if an argument is null or a property is missing or illegal
	 */
	public Scenario(Properties props, String filename, boolean load_grid, boolean load_grid_strategy, boolean load_randomizer) throws GridException {
		if (props == null)
			throw new GridException("Scenario(): illegal Properties");
		if (filename == null)
			throw new GridException("Scenario(): illegal file name");
		this.filename = filename;
		if (load_grid)
			grid_config = new GridConfiguration(props);
		if (load_grid_strategy)
			loadGridStrategyConfiguration(props);
		if (load_randomizer)
			loadRandomizerConfiguration(props);
	}

	/**
	 * Log form: the file name, then each part. The log tools split records on '~', so the file
	 * name is printed with any '~' changed to '-'.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[Scenario ");
		sb.append(filename.replace('~', '-'));
		sb.append("]");
		if (grid_config != null)
			sb.append("\n  ->  ").append(grid_config);
		if (grid_strategy_config != null)
			sb.append("\n  ->  ").append(grid_strategy_config);
		if (randomizer_config != null)
			sb.append("\n  ->  ").append(randomizer_config);
		return sb.toString();
	}

	/**
	 * Scenario file form: the properties of every loaded part, which read back as the same
	 * Scenario. The file name is left out.
	 */
	public String format() {
		StringBuilder sb = new StringBuilder();
		if (grid_config != null)
			sb.append(grid_config.format(false));
		if (grid_strategy_config != null)
			sb.append(grid_strategy_config.format(false));
		if (randomizer_config != null)
			sb.append(randomizer_config.format(false));
		return sb.toString();
	}

	public GridConfiguration getGridConfiguration() {
		return grid_config;
	}

	public GridStrategyConfiguration getGridStrategyConfiguration() {
		return grid_strategy_config;
	}

	public RandomizerConfiguration getRandomizerConfiguration() {
		return randomizer_config;
	}

	/**
	 * Replaces the randomizer configuration with one built from props
	 * 
	 * @throws GridException
	 *             if SIMULATION_SEED is missing or illegal
	 */
	public void loadRandomizerConfiguration(Properties props) throws GridException {
		randomizer_config = new RandomizerConfiguration(props);
	}

	/**
	 * Replaces the Grid strategy configuration with one built from props
	 * 
	 * @throws GridException
	 *             if a strategy property is missing or illegal
	 */
	public void loadGridStrategyConfiguration(Properties props) throws GridException {
		grid_strategy_config = new GridStrategyConfiguration(props);
	}

	/**
	 * Shallow copy: the parts are shared, since they never change once built, and a load method
	 * called on the copy replaces the part in the copy only.
	 */
	@Override
	public Object clone() {
		Scenario sc = null;
		try {
			sc = (Scenario) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError("clone(): cannot clone Scenario");
		}
		return sc;
	}
}
