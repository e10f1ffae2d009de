package lbg.simulator.tools;

import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.io.CommonStringHandling;
import lbg.peer.config.PeerStrategyConfiguration;

/**
 * The LogAnalyzer takes as input one Grid Simulator log and parses it
 * in order to return to the caller a comma-separated line with the values
 * associated to the properties of interest for the returned analysis. This
 * is automatically done by the other LogAggregator class to parallelize the
 * log analysis.
 *
 */
public abstract class LogAnalyzer {

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[LogAnalyzer]");
		return sb.toString();
	}
	
	
	/**
	 * @param log_name the name of a Grid Log to analyze.
	 * @param global_props_store
	 * @param sb_encountered_exceptions
	 * @param encountered_exceptions
	 * @return a comma-separated String with the analysis status of that log,
	 * and the values of the properties collected from it, sorted by property name.
	 * @throws GridException
	 */
	public static String analyzeLog(final String log_name, final GlobalPropertiesStore global_props_store, 
			final StringBuffer sb_encountered_exceptions, final AtomicInteger encountered_exceptions)
					throws GridException {

		if (!CommonFileHandling.isLogFilename(log_name)) {
			throw new GridException("LogAnalyzer(): illegal log filename "
					+ log_name);
		}
		if (global_props_store == null) {
			throw new GridException(
					"LogAnalyzer(): illegal global properties keys");
		}
		if (sb_encountered_exceptions == null) {
			throw new GridException(
					"LogAnalyzer(): illegal encountered Exceptions store");
		}
		if (encountered_exceptions == null) {
			throw new GridException(
					"LogAnalyzer(): illegal encountered Exceptions counter");
		}

		// read the file, check for exceptions

		String log_contents = CommonFileHandling.readFile(log_name);
		
		// The result is ", OK" plus the property values, or ", FAILED" when the log contains a
		// simulation exception. A failed log adds nothing to the global store. The leading comma
		// is there because the result is appended after the scenario columns.
		String e_msg = reportSimulationException(log_contents);
		if(e_msg == null) {
			String props_values_csv_summary = analyzeLogContents(log_name, log_contents, global_props_store);
			return ", OK" + props_values_csv_summary;
		} else {
			encountered_exceptions.incrementAndGet();
			sb_encountered_exceptions                                                           .append(log_name)
			                          .append(":\n")
			                          .append(e_msg)
			                          .append("\n\n");
			return ", FAILED";
		}

		
	}
	
	
	/**
	 * @param log_name the name of the log filename for which we want to get the name of the .properties file with the Simulation scenario,
	 * and the values of the strategy-related properties that were actually used for this simulation. 
	 * @return a String containing the name of the log file, followed by the values of the strategy-related properties, in the order
	 * of the PDP list.
	 * @throws GridException
	 */
	public static String analyzeScenario(final String log_name)
			throws GridException {

		
		if (!CommonFileHandling.isLogFilename(log_name)) {
			throw new GridException("LogAnalyzer(): illegal log filename "
					+ log_name);
		} 

		// isLogFilename is relied on to guarantee the "log-" prefix. The scenario file is the log
		// name without that prefix, e.g. "log-X" loads "X".
		String scenario_name = log_name.substring("log-".length());
		Properties scenario_props = CommonFileHandling.loadProperties(scenario_name);
		
		StringBuilder sb_csv = new StringBuilder();
		
		sb_csv.append(log_name);
			
		// Columns follow getPDPList order, which is also the order of the spreadsheet header.
		String[] pdp_list = PeerStrategyConfiguration.getPDPList();
		for(String target_pdp : pdp_list) {
			processScenarioProperty(scenario_props, target_pdp, sb_csv);
		}
		
		return sb_csv.toString();
	}
	
	/**
	 * True only for an exact match with one of the names in the PDP list.
	 */
	public static boolean isStrategyProperty(String prop)
			throws GridException {
		
		if(prop == null) { 
			throw new GridException("isStrategyColumn(): illegal property");
		}
				
		String[] pdp_list = PeerStrategyConfiguration.getPDPList();
		for(String target_pdp : pdp_list) {
			if(prop.equals(target_pdp)) {
				return true;
			}
		}
		
		return false;
	}

	
	
	// private stuff
	
	
	/**
	 * This auxiliary method is used by analyzeLog() to detect Simulation
	 * Exceptions in the LogFile.
	 * @param log_contents the String with the entire Log File contents.
	 * @return a String containing the Exception message if found, null otherwise.
	 * @throws GridException
	 */
	private static String reportSimulationException(final String log_contents)
			throws GridException {
		
		if (log_contents == null) {
			throw new GridException(
					"reportSimulationException(): illegal log contents");
		}
		
		String EXCEPTION_MSG = "Exception: ";
		// For "a\nb Exception: x\ny\n\nz" this returns "b Exception: x\ny". That is the text from
		// the start of the line holding the first "Exception: " up to, but not including, the next
		// blank line.
		int e_idx = log_contents.indexOf(EXCEPTION_MSG);
		if(e_idx > -1) {
			int endline_idx = log_contents.indexOf("\n\n", e_idx + EXCEPTION_MSG.length());
			if(endline_idx < 0) {
				// no blank line after the Exception: take the rest of the log
				endline_idx = log_contents.length();
			}
			// move back to the beginning of the line containing the Exception
			while(e_idx > 0) {
				e_idx--;
				
				if(log_contents.charAt(e_idx)=='\n') {
					break;
				}
			}
			// The loop stops either on a newline, which is skipped here, or at index 0 when the
			// exception is on the first line.
			if(log_contents.charAt(e_idx)=='\n') {
				e_idx++;
			}
			
			return log_contents.substring(e_idx, endline_idx);
		
		}
		
		return null;
		

	}
	
	/**
	 * This auxiliary method performs the actual analysis of the log contents.
	 * It updates the GlobalPropertiesStore provided as input with the values found
	 * in the log, and it returns a comma-separated String with the values of the
	 * properties found in the log.
	 * @param log_name the name of a Grid Log file.
	 * @param log_contents a String containing the contents of the file.
	 * @param global_props_store a GlobalPropertiesStore to update with the values found in the logs
	 * @return a comma-separated String containing the values of the properties
	 * found in the log, sorted by property name
	 * @throws GridException
	 */
	private static String analyzeLogContents(final String log_name,
			final String log_contents,
			final GlobalPropertiesStore global_props_store)
			throws GridException {
		if (log_name == null) {
			throw new GridException(
					"analyzeLogContents(): illegal log filaneme ");
		}
		if (log_contents == null) {
			throw new GridException(
					"analyzeLogContents(): illegal log contents for "
							+ log_name);
		}
		if (global_props_store == null) {
			throw new GridException(
					"analyzeLogContents(): illegal global properties store");
		}

		// Records are separated by '~', and StringTokenizer skips empty tokens. The first token is
		// the preamble. An empty log fails the check below.
		StringTokenizer st = new StringTokenizer(log_contents, "~");
		if (st.countTokens() < 1) {
			throw new GridException("analyzeLogContents(): corrupted data");
		}
		st.nextToken(); // the preamble line --> discard
		Map<String, String> local_props_store = new TreeMap<String, String>(); // all the properties from this log
		while (st.hasMoreTokens()) {
			String log_property = st.nextToken();
			analyzeLogProperty(log_name, log_property, global_props_store,
					local_props_store);
		}

		
		// Values come out sorted by key. They line up with the header built from the global keys
		// only when every log emits the same set of keys.
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, String> prop : local_props_store.entrySet()) {
			sb.append(", ").append(prop.getValue());
		}
		return sb.toString();
		
	}
	
	/**
	 * This auxiliary method is used by analyzeLogContents() to analyze one
	 * Grid Log Property. It updates the cumulative statistics for that property in the 
	 * GlobalPropertiesStore, and it also updates a map, sorted by property name, with all the
	 * properties in the log. This allows subsequent methods to create a comma-
	 * separated spreadsheet with the values of the emitted properties.
	 * @param log_name the name of one Grid Log
	 * @param log_property a String representing ONE <key, value> property
	 * @param global_props_store the GlobalPropertyStore for all the logs.
	 * @param local_props_store the store with all the properties from one log 
	 * @throws GridException 
	 */
	private static void analyzeLogProperty(final String log_name,
			String log_property, final GlobalPropertiesStore global_props_store,  final Map<String, String> local_props_store)
			throws GridException {

		final String PREAMBLE = ">";

		if (log_name == null) {
			throw new GridException(
					"analyzeLogProperty(): illegal Log name");
		}
		if (log_property == null) {
			throw new GridException(
					"analyzeLogProperty(): illegal Log Property");
		}
		if (global_props_store == null) {
			throw new GridException(
					"analyzeLogProperty(): illegal global properties store");
		}
		// Only the first line of a record is parsed; any following lines are ignored.
		StringTokenizer st = new StringTokenizer(log_property, "\n\r");
		if (st.countTokens() < 1) {
			throw new GridException(
					"analyzeLogProperty(): illegal data |" + log_property + "|");
		}
		log_property = st.nextToken();
		// The line must start with '>' and have at least 4 characters; the shortest accepted form
		// is ">k=v".
		if (log_property.length() < PREAMBLE.length() + 3
				|| log_property.charAt(0) != PREAMBLE.charAt(0)) {
			throw new GridException(
					"analyzeLogProperty(): illegal data |" + log_property + "|");
		}
		log_property = log_property.substring(PREAMBLE.length());
		st = new StringTokenizer(log_property, "=");
		// Exactly one key and one value are allowed, so "a=b=c" is rejected. A run of '=' as in
		// "a==b" counts as one delimiter.
		if (st.countTokens() != 2) {
			throw new GridException(
					"analyzeLogProperty(): illegal data |" + log_property + "|");
		}
		String key = st.nextToken().trim();
		String value = st.nextToken().trim();
		if (key == null || key.length() < 1) {
			throw new GridException(
					"analyzeLogProperty(): illegal data");
		}
		if (value == null || value.length() < 1) {
			throw new GridException(
					"analyzeLogProperty(): illegal data");
		}
		global_props_store.storeProperty(log_name, key, value);
		// A key may appear only once per log.
		if(local_props_store.put(key, value) != null){
			throw new GridException(
					"analyzeLogProperty(): key " + key + "present twice in " + log_name);
		}
		
	}
		
	/**
	 * This auxiliary method fetches a Property from the given Simulation Scenario, 
	 * and adds its first value to the passed StringBuilder that will eventually 
	 * contain a comma-separated String with the scenario-property values.
	 * @param scenario_props a Properties the contains the properties for the current simulation scenario.
	 * @param target_prop the target property to fetch
	 * @param sb a StringBuilder to be updated with the values selected for the target property.
	 * @throws GridException
	 */
	private static void processScenarioProperty(final Properties scenario_props, final String target_prop, 
			final StringBuilder sb) throws GridException {	
		if(scenario_props == null) {
			throw new GridException("processScenarioProperty(): illegal scenario properties");
		}
		if(target_prop == null) {
			throw new GridException("processScenarioProperty(): illegal target property");
		}
		if(sb == null) {
			throw new GridException("processScenarioProperty(): illegal StringBuilder");
		}
		sb.append(", ");
		// Only the first value of a multi-valued scenario property is used.
		String[] values = CommonStringHandling.loadStringArray(scenario_props.getProperty(target_prop)); 
		sb.append(values[0]);
	}

}
