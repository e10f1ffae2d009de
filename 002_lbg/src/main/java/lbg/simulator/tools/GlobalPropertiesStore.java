/*
 * Collects numeric property values from many logs into one summarized Measurement per property
 * key. storeProperty parses each value as a double, creates the key's Measurement the first time
 * the key is seen, and adds the value as an observation tagged with the log name. getMeasurement,
 * size and keys read the same map. Every access to the map holds the map's own monitor, so several
 * analyzer threads can store into one instance at the same time.
 */
package lbg.simulator.tools;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.Measurement;
import lbg.common.math.MeasurementFactory;

/**
 * The log analyzer uses a GlobalPropertiesStore to collect the selected
 * log properties that it reads from each log, in order to generate a
 * single aggregate report with all the emitted properties, organized in
 * one Measurement for each property.
 */
public class GlobalPropertiesStore {

	/**
	 * The TreeMap keeps keys in natural String order, so keys() returns them sorted, and the
	 * report columns built from it follow that order.
	 */
	private final Map<String, Measurement> global_props_keys;

	public GlobalPropertiesStore() throws GridException {
		super();
		global_props_keys = new TreeMap<String, Measurement>();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		synchronized(global_props_keys){
			sb.append("[GlobalPropertiesStore]");
		}
		return sb.toString();
	}

	public void storeProperty(String log_name, String key, String value)
			throws GridException {

		if (log_name == null) {
			throw new GridException("analyzeLogProperty(): illegal Log name");
		}
		if (key == null) {
			throw new GridException("storeProperty(): illegal key");
		}
		if (value == null) {
			throw new GridException("storeProperty(): illegal value");
		}

		// A "NaN" value is dropped before parsing and adds no observation. If a key is NaN in
		// every log, it never gets a Measurement, and getMeasurement throws for it.
		if (value.equals("NaN")) {
			return;
		}
		double val = CommonStringHandling.loadDouble(value);
		// The lookup and the put happen under one lock. Two threads that store the same new key
		// therefore share one Measurement instead of each creating its own and one overwriting the
		// other.
		synchronized (global_props_keys) {
			Measurement mea = global_props_keys.get(key);
			if (mea == null) {
				mea = MeasurementFactory.createSummarizedMeasurement(key);
				global_props_keys.put(key, mea);
			}
			mea.addObservation(val, log_name);
		}
	}

	public Measurement getMeasurement(String key) throws GridException {

		if (key == null) {
			throw new GridException("getMeasurement(): illegal key");
		}

		Measurement mea = null;
		synchronized (global_props_keys) {
			mea = global_props_keys.get(key);
		}
		if (mea == null) {
			throw new GridException("getMeasurement(): Measurement not found");
		}

		return mea;
	}

	public int size() {
		int size = -1;
		synchronized (global_props_keys) {
			size = global_props_keys.size();
		}
		return size;
	}

	/**
	 * Returns a sorted copy of the keys, so callers can iterate it without holding the lock while
	 * other threads store.
	 */
	public ArrayList<String> keys() {
		ArrayList<String> al = new ArrayList<String>(size());
		synchronized (global_props_keys) {
			for (String key : global_props_keys.keySet()) {
				al.add(key);
			}
		}
		return al;
	}

}
