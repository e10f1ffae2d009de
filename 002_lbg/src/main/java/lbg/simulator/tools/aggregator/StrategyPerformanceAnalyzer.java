/*
 * Ranks strategy policies by the mean job completion time recorded in a log aggregator spreadsheet
 * and writes the ranking as a CSV report. main checks for a single spreadsheet argument, builds
 * the analyzer, calls analyzeStrategyPerformance and then saveStrategyPerformanceAnalysisReport.
 * That order matters because the analysis fills ppga_db, the list of group analyzers the report
 * reads. Each of eight policy dimensions gets one PolicyPerformanceGroupAnalyzer, fed with its own
 * policy column and the shared completion-time column, both sorted by the same column name.
 */
package lbg.simulator.tools.aggregator;

import java.util.ArrayList;
import java.util.Iterator;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.io.CommonStringHandling;
import lbg.peer.strategy.negotiation.ConsumptionNegotiationType;
import lbg.peer.strategy.negotiation.SupplyingNegotiationType;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingType;
import lbg.peer.strategy.scheduling.LocalSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingFilteringType;
import lbg.peer.strategy.scheduling.SupplyingRunningPreemptionType;
import lbg.peer.strategy.scheduling.SupplyingSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingWaitingPreemptionType;
import lbg.simulator.tools.spreadsheet.LogSpreadsheet;
import lbg.simulator.tools.spreadsheet.LogSpreadsheetSorter;

public class StrategyPerformanceAnalyzer {

	/** Constructor
	 *
	 * @param timestamp
	 *		timestamp
	 * @param spreadsheet_fn
	 *		filename of log spreadsheet
	 *
	 * @throws GridException
	 **/
	public StrategyPerformanceAnalyzer(/*@non_null*/ String timestamp, /*@non_null*/ String spreadsheet_fn) throws GridException {

		if(timestamp==null) {
			throw new GridException("StrategyPerformanceAnalyzer() illegal timestamp");
		}
		if(spreadsheet_fn==null) {
			throw new GridException("StrategyPerformanceAnalyzer() illegal spreadsheet filename");
		}

		this.timestamp = timestamp;
		this.spreadsheet_fn = spreadsheet_fn;
		// The list starts empty. Each analyzePolicyPerformance call appends one group analyzer, so
		// one analysis leaves eight entries in the call order of analyzeStrategyPerformance, and a
		// second analysis would append eight more.
		this.ppga_db = new ArrayList<PolicyPerformanceGroupAnalyzer>();
	}

	@Override
	public synchronized String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("[StrategyPerformanceAnalyzer]");
		return sb.toString();
	}

	/**
	 * Analyze strategy performance
	 *
	 * @throws GridException
	 **/
	public synchronized void analyzeStrategyPerformance() throws GridException {

		LogSpreadsheet spreadsheet = new LogSpreadsheet(spreadsheet_fn);
		// The completion-time column is sorted once, and the same array is passed to all eight
		// group analyzers. Each group sorts its own policy column by this same column name.
		Float[] ranked_mbrt = LogSpreadsheetSorter.getSortedDataColumn(spreadsheet, "grid.job_completion_time.mean");

		analyzePolicyPerformance(spreadsheet, ranked_mbrt, LocalSchedulingType.getPDPLabel());
		analyzePolicyPerformance(spreadsheet, ranked_mbrt, ConsumptionSchedulingType.getPDPLabel());
		analyzePolicyPerformance(spreadsheet, ranked_mbrt, SupplyingSchedulingType.getPDPLabel());
		analyzePolicyPerformance(spreadsheet, ranked_mbrt, SupplyingFilteringType.getPDPLabel());
		analyzePolicyPerformance(spreadsheet, ranked_mbrt, SupplyingRunningPreemptionType.getPDPLabel());
		analyzePolicyPerformance(spreadsheet, ranked_mbrt, SupplyingWaitingPreemptionType.getPDPLabel());
		analyzePolicyPerformance(spreadsheet, ranked_mbrt, ConsumptionNegotiationType.getPDPLabel());
		analyzePolicyPerformance(spreadsheet, ranked_mbrt, SupplyingNegotiationType.getPDPLabel());
	}

	/**
	 * Save strategy performance analysis report to disk
	 *
	 * @throws GridException
	 **/
	public synchronized void saveStrategyPerformanceAnalysisReport() throws GridException {

		final StringBuilder sb = new StringBuilder();

		Iterator<PolicyPerformanceGroupAnalyzer> it = ppga_db.iterator();
		while(it.hasNext()) {
			PolicyPerformanceGroupAnalyzer ppga = it.next();
			sb.append(ppga.outputAsCSV()).append("\n");
		}

		// The separator splits the report into two blocks that list the groups in the same order:
		// full CSV output per group first, then each group's summary. If save runs before any
		// analysis, ppga_db is empty and the report holds only this separator.
		sb.append("'================\n\n");

		it = ppga_db.iterator();
		while(it.hasNext()) {
			PolicyPerformanceGroupAnalyzer ppga = it.next();
			sb.append(ppga.outputAsCSVSummary()).append("\n");
		}

		// The timestamp from main gives every run its own report name, e.g. timestamp T yields
		// log_aggregator_strat_perf_rank_T.csv.
		final String report_filename = "log_aggregator_strat_perf_rank_" + this.timestamp + ".csv";
		CommonFileHandling.writeFile(report_filename, sb.toString());
		System.out.println("Wrote strategy performance analysis report to " + report_filename);
	}

	public static void main(String[] args) {

		try {
			checkArgs(args);
			
			final String timestamp = CommonStringHandling.generateTimeStamp();
			final String spreadsheet_fn = args[0];

			final StrategyPerformanceAnalyzer spa = new StrategyPerformanceAnalyzer(timestamp, spreadsheet_fn);
			spa.analyzeStrategyPerformance();
			spa.saveStrategyPerformanceAnalysisReport();

		} catch(GridException e) {
			e.printStackTrace();
			System.exit(1);

		} catch(Throwable thr) {
			thr.printStackTrace();
			System.exit(1);

		} finally {
			// The exit status is 0 on success; a failure exits with status 1 from its catch block.
			System.exit(0);
		}
	}

	private static void checkArgs(/*@non_null*/ String[] args) throws GridException {

		boolean ok = true;

		if(ok && args.length != 1) {
			ok = false;
		}
		// The length test runs only when exactly one argument exists, because ok is already false
		// otherwise. Only the length is tested: at least one character plus the four of ".csv",
		// i.e. five characters.
		if(ok && (args[0]==null || args[0].length() < (1+".csv".length()) )) {
			ok = false;
		}

		if(!ok) {
			System.out.println("Usage: java -cp classpath "
			+ StrategyPerformanceAnalyzer.class.getName() + " log_aggregator_report_*.csv\n");
			throw new GridException("checkArgs(): illegal arguments");
		}
	}

	private synchronized void analyzePolicyPerformance(
		/*@non_null*/ LogSpreadsheet spreadsheet,
		/*@non_null*/ Float[] ranked_mbrt,
		/*@non_null*/ String pdp_label)
	throws GridException {

		if(spreadsheet==null) {
			throw new GridException("analyzePolicyPerformance(): illegal log spreadsheet");
		}
		if(ranked_mbrt==null) {
			throw new GridException("analyzePolicyPerformance(): illegal ranked MBRTs");
		}
		if(pdp_label==null) {
			throw new GridException("analyzePolicyPerformance(): illegal PDP label");
		}

		String[] ranked_policies = LogSpreadsheetSorter.getSortedStrategyColumn(spreadsheet, "grid.job_completion_time.mean", pdp_label);
		// Every group analyzer gets the same five fixed ratios, from 1.0 down to 0.01. analyze
		// runs before the group is stored, so if it throws, the group is not added to ppga_db.
		PolicyPerformanceGroupAnalyzer ppga = new PolicyPerformanceGroupAnalyzer(pdp_label, ranked_policies, ranked_mbrt, best_row_analysis_ratios);
	    ppga.analyze();
		this.ppga_db.add(ppga);
	}
	
	/*@non_null*/ private static final float[] best_row_analysis_ratios = {
		1.0F,
		0.8F,
		0.2F,
		0.05F,
		0.01F
	};

	/*@non_null*/ private final String timestamp;
	/*@non_null*/ private final String spreadsheet_fn;
	
	/*@non_null*/ private final ArrayList<PolicyPerformanceGroupAnalyzer> ppga_db;
}
