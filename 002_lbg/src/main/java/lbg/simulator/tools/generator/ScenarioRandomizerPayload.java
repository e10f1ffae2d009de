/*
 * Carries one simulation seed string for a generated scenario and rejects a null seed.
 */
package lbg.simulator.tools.generator;

import lbg.common.exception.GridException;

public class ScenarioRandomizerPayload implements ScenarioPayload {
	private final String sim_seed;

	public ScenarioRandomizerPayload(String sim_seed) throws GridException {
		if (sim_seed == null) {
			throw new GridException("ScenarioRandomizerPayload(): illegal simulation seed");
		}
		this.sim_seed = sim_seed;
	}

	public String getSimulationSeed() {
		return this.sim_seed;
	}
}
