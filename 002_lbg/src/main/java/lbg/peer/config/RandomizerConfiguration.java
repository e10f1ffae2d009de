/*
 * Reads one integer, SIMULATION_SEED, from a Properties table when the object is built, and
 * exposes it read-only along with a text form for logs. The value goes through
 * CommonStringHandling.loadProperty and then loadInt, so a missing or non-numeric entry is dealt
 * with by those helpers before the final field is set.
 */
package lbg.peer.config;

import java.util.Properties;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;

public class RandomizerConfiguration implements Cloneable {
	//--> constants/data
	private final int SIMULATION_SEED;
	//<-- constants/data

	//--> access entries

	//constructors
	public RandomizerConfiguration(Properties props) throws GridException {
		if(props == null) throw new GridException("RandomizerConfiguration(): illegal Properties");
		SIMULATION_SEED = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("SIMULATION_SEED", props));
	}

	//toString() method
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[RandomizerConfiguration]");
		sb.append(format(true));
		return sb.toString();
	}

	public String format(boolean log_format) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		// With log_format true the line is indented by an arrow, as toString uses it; with false a
		// seed of 42 gives "\n" then "SIMULATION_SEED     = 42".
		if(log_format) sb.append("  ->  ");
		sb.append("SIMULATION_SEED     = ");
		sb.append(SIMULATION_SEED);
		return sb.toString();
	}

	//constant handlers
	public int SIMULATION_SEED() {
		return SIMULATION_SEED;
	}

	@Override
	public synchronized Object clone() {
		RandomizerConfiguration randomizer_config = null;
		try {
			// Object.clone makes a field-by-field copy, and the only field is a final int, so the
			// copy carries the same seed and shares no mutable state.
			randomizer_config = (RandomizerConfiguration) super.clone();
		}
		catch(CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone does not throw here; wrapping the
			// checked exception lets clone keep a signature without throws.
			throw new InternalError("clone(): cannot clone RandomizerConfiguration");
		}
		return randomizer_config;
	}

	//<-- access entries
}
