/*
 * Writes two report files for one aggregation run, both named with the run timestamp. The first is
 * a text summary with mean, min and max per property plus the collected error and exception texts.
 * The second is a CSV spreadsheet with a header row and one row per log. The constructor validates
 * its inputs and keeps its own copy of the row array. Both save methods take property keys from
 * the shared GlobalPropertiesStore, so the summary and the spreadsheet list properties in the same
 * sorted order. getSpreadsheetFilename exposes the CSV name for the later strategy analysis.
 */
package lbg.simulator.tools.aggregator;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.math.CommonMath;
import lbg.common.math.Measurement;
import lbg.common.net.CommonNetHandling;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.simulator.tools.GlobalPropertiesStore;

/**
 * The LogAggregatorReportManager creates the report files for the LogAggregator
 *
 */
public class LogAggregatorReportManager {

	private final String timestamp;
	private final String spreadsheet_fn;
	private final String scenario_base_name;
	
	private final int logs_count;
	private final String[] logs_csv_summary;
	private final GlobalPropertiesStore global_props_store;
	private final String encountered_errors;
	private final String encountered_exceptions;

	public LogAggregatorReportManager(
			final String timestamp, final String scenario_base_name, final int logs_count, final String[] logs_csv_summary,
			final GlobalPropertiesStore global_props_store,
			final String encountered_errors, final String encountered_exceptions
			) throws GridException {
		super();

		if(timestamp == null) {
			throw new GridException(
				"LogAggregatorReportManager() illegal timestamp");
		}
		if(scenario_base_name == null) {
			throw new GridException(
					"LogAggregatorReportManager() illegal scenario base name");
		}
		if(logs_csv_summary == null) {
			throw new GridException(
					"LogAggregatorReportManager() illegal log csv summaries");
		}
		// The count must equal the number of rows, so the summary's "Aggregated N logs" matches
		// the spreadsheet.
		if(logs_count != logs_csv_summary.length) {
			throw new GridException(
					"LogAggregatorReportManager() illegal log count");
		}
		if(global_props_store == null) {
			throw new GridException(
					"LogAggregatorReportManager() illegal global properties store");
		}
		if(encountered_errors == null) {
			throw new GridException(
					"LogAggregatorReportManager() illegal encountered errors");
		}
		if(encountered_exceptions == null) {
			throw new GridException(
					"LogAggregatorReportManager() illegal encountered exceptions");
		}
		
		this.timestamp = timestamp;
		this.spreadsheet_fn = "log_aggregator_report_" + this.timestamp + ".csv";
		this.scenario_base_name = scenario_base_name;
		this.logs_count = logs_count;
		
		// clone copies the array itself. Later replacements of slots in the caller's array
		// therefore do not change the rows written here.
		this.logs_csv_summary = logs_csv_summary.clone();
		this.global_props_store = global_props_store;
		this.encountered_errors = encountered_errors;
		this.encountered_exceptions = encountered_exceptions;
		
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[LogAggregatorReportManager]");
		return sb.toString();
	}
	
	public synchronized void saveLogAnalysisSummary()
			throws GridException {

		StringBuilder sb = new StringBuilder();
		
		sb
		.append(LogAggregator.WELCOME_LA)
		.append("\n\n")
		.append("Aggregated ").append(logs_count).append(" logs\n")
		.append("\tfor scenario ").append(scenario_base_name).append("\n")
		.append("\ton ").append(timestamp).append(" @ ").append(CommonNetHandling.getLocalHostName()).append("\n")
		.append("\n\n");
		
		for(String key : global_props_store.keys()) {
			Measurement mea = global_props_store.getMeasurement(key);
			sb.append(key);
			sb.append("\n\tmean=");
			// The mean is the sum of observations divided by their count. Min and max are divided
			// by 1.0 so all three values go through the same formatter.
			sb.append(CommonMath.div_label_2dd(mea.getSum(), mea.getObservations()));
			sb.append("\n\tmin=");
			sb.append(CommonMath.div_label_2dd(mea.getMin(), 1.0));
			sb.append(" (");
			// The tag is the label passed with the observation, which GlobalPropertiesStore sets
			// to the log name.
			sb.append(mea.getMinTag());
			sb.append(")");
			sb.append("\n\tmax=");
			sb.append(CommonMath.div_label_2dd(mea.getMax(), 1.0));
			sb.append(" (");
			sb.append(mea.getMaxTag());
			sb.append(")");
			
			sb.append("\n");
		}
				
		sb
		.append("\n")
		.append("\n")
		.append("Errors while analyzing logs:\n")
		.append("\n")
		.append(encountered_errors)
		.append("\n")
		.append("Exceptions found in logs:\n")
		.append("\n")
		.append(encountered_exceptions)
		;
		
		final String summary_filename = "log_aggregator_summary_" + timestamp + ".txt";
		CommonFileHandling.writeFile(summary_filename, sb.toString());
		System.out.println("Wrote analysis summary to " + summary_filename);
	}
	public synchronized void saveLogSpreadsheetReport()
			throws GridException {
		
		StringBuilder sb = new StringBuilder();
		// Header order is SCENARIO, each PDP name, STATUS, then the sorted property keys. This
		// mirrors each row: log name and PDP values from analyzeScenario, then the status, then
		// the values.
		sb.append("SCENARIO");
		String[] pdp_list = PeerStrategyConfiguration.getPDPList();
		for(String target_pdp : pdp_list) {
			sb.append(", ").append(target_pdp);
		}
		sb.append(", STATUS");
		for(String key : global_props_store.keys()) {
			sb.append(", ").append(key);
		}
		sb.append("\n");
		for(String log_csv : logs_csv_summary) {
			sb.append(log_csv).append("\n");
		}
		// The file name was fixed in the constructor, so getSpreadsheetFilename returns the same
		// name that was written here.
		CommonFileHandling.writeFile(spreadsheet_fn, sb.toString());
		System.out.println("Wrote spreadsheet report to " + spreadsheet_fn);
		
	}
	
	public String getSpreadsheetFilename() {
		return spreadsheet_fn;
	}
		
}
