/*
 * Reads a whitespace-separated list of log file names, analyzes every log on a pool of worker
 * threads, then writes summary and spreadsheet reports and a strategy performance analysis. The
 * pool is given this Runnable. Each worker claims the next log index under sync_on_me, builds that
 * log's row in logs_csv_summary, and feeds the log's values into the shared GlobalPropertiesStore.
 * Failures are counted and their texts appended to shared StringBuffers. analyzeLogs starts the
 * pool and waits on this instance's monitor until every log is counted complete or a worker clears
 * global_run. aggregateLogs must come after it, because it reads the finished rows and store. main
 * calls the constructor, analyzeLogs and aggregateLogs in that order.
 */
package lbg.simulator.tools.aggregator;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.io.CommonStringHandling;
import lbg.simulator.tools.GlobalPropertiesStore;
import lbg.simulator.tools.LogAnalyzer;

public class LogAggregator  implements Runnable {
	
	public final int thread_pool_size;
	public final static int DEFAULT_THREAD_POOL_SIZE = 10;
	
	private final ThreadPool thread_pool;

	private final int logs_count;
	private final String[] logs_names;
	/**
	 * One CSV row per log, where log number l maps to slot l-1. A slot stays null until it is
	 * analyzed, and only the worker that claimed that number writes it.
	 */
	private final String[] logs_csv_summary;
	private final String scenario_base_name;
	private final GlobalPropertiesStore global_props_store;
	private final Object sync_on_me;
	/**
	 * Cleared by a worker that hits an unexpected Throwable outside the per-log handling. This
	 * ends every worker's loop and the wait in waitForThreadsToReturn.
	 */
	private boolean global_run;
	/**
	 * Counts how many log numbers have been handed out so far. The numbers handed out are 1-based.
	 */
	private int next_log_to_complete;
	/**
	 * Incremented in run()'s finally block even when a log fails, so it still reaches logs_count
	 * when errors occur.
	 */
	private int completed_logs;
	private AtomicInteger encountered_errors;
	private final StringBuffer sb_encountered_errors;
	private AtomicInteger encountered_exceptions;
	private final StringBuffer sb_encountered_exceptions;
	
	public static final String WELCOME_LA = "==== LBG Simulation Log Aggregator ====\n";
	
	/*
	 * MAIN CONSTRUCTOR
	 */
	
	public LogAggregator(final String list_of_logs, final int thread_pool_size) throws GridException {
		super();
		
		if(list_of_logs == null) {
			throw new GridException("LogAggregator(): illegal list of logs filenames");
		}

		// Accepts pool sizes from 1 to 1024 inclusive.
		if(thread_pool_size < 1 || thread_pool_size > 1024) {
			throw new GridException("LogAggregator(): illegal thread pool size");
		}
		
		System.out.println(LogAggregator.WELCOME_LA);
		thread_pool = new ThreadPool(this, thread_pool_size, false, false, "LogAggregator"); 
		this.thread_pool_size = thread_pool_size;
		global_run = true;
		next_log_to_complete = 0;
		completed_logs = 0;
		encountered_errors = new AtomicInteger(0);
		sb_encountered_errors = new StringBuffer();
		encountered_exceptions = new AtomicInteger(0);
		sb_encountered_exceptions = new StringBuffer();
		
		final ArrayList<String> al_log_names = loadLogNames(list_of_logs);
		logs_count = al_log_names.size();
		logs_names = al_log_names.toArray(new String[0]);
		logs_csv_summary = new String[logs_count];
		for (int i = 0; i < logs_count; i++) {
			logs_csv_summary[i] = null;
		}
		global_props_store = new GlobalPropertiesStore();
		
		sync_on_me = new Object();
		
		
		// The scenario base name comes from the first log only. loadLogNames guarantees the list
		// has at least one entry.
		this.scenario_base_name = extractBaseScenarioFilename(logs_names[0]);
		
	}
	
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[LogAggregator]");
		return sb.toString();
	}
	
	@Override
	public void run() {

		try{
			boolean thread_run = true;
			while (thread_run &&
				global_run) {

				int l = -1;
				synchronized(sync_on_me) {
					if(next_log_to_complete >= logs_count) {
						thread_run = false;
					} else {
						// The pre-increment yields a 1-based number. For example, with logs_count
						// 3 the workers claim 1, 2 and 3; the next check then finds 3 >= 3 and the
						// thread stops.
						l = ++next_log_to_complete;
					}
				}

				if(thread_run) {
					try {
						analyzeLog(l);
					} catch (Throwable e){
						encountered_errors.incrementAndGet();
						String stack_trace = CommonStringHandling.getStackTrace(e);
						sb_encountered_errors
						                          .append(logs_names[l - 1])
						                          .append(":\n")
						                                    .append(stack_trace)
						                                    .append("\n");
					} finally {
						int c_l = 0;
						synchronized(sync_on_me) {
							c_l = ++completed_logs;
						}

						// Prints progress every 100 completions and once at the last log. For
						// example, 250 logs print 100, 200 and 250. The && binds before the ||.
						if(c_l % 100 == 0 && c_l > 0 || c_l == logs_count) {
							System.out.print("\rAnalyzed " + c_l  + " logs");
						}
					}
				}
			}
			
		} catch (Throwable thr){
			encountered_errors.incrementAndGet();
			String stack_trace = CommonStringHandling.getStackTrace(thr);
			sb_encountered_errors
			                          .append("[log file unknown]")
			                          .append(":\n")
			                                    .append(stack_trace)
			                                    .append("\n");
			global_run = false;
		}

		// Each worker notifies once as it exits, which wakes waitForThreadsToReturn so it can
		// recheck its loop condition.
		synchronized(this) {
			notify();
		}
	}
	
	/**
	 * The instance monitor is held here and re-entered by waitForThreadsToReturn. Its wait()
	 * releases the monitor, which lets the workers enter synchronized(this) to notify.
	 */
	public synchronized void analyzeLogs() throws GridException {
		long t_begin = System.currentTimeMillis();
		thread_pool.startService();
		long t_end = System.currentTimeMillis();
		System.out.println(
				"Launched " + thread_pool_size +
				" threads in " + (t_end - t_begin) + " ms");
		t_begin = t_end;
		
		waitForThreadsToReturn(); 
		t_end = System.currentTimeMillis();
		// This duration covers only analysis; thread launch time was measured separately.
		System.out.println("\rAnalyzed " + logs_count + " logs in " + (t_end - t_begin) + " ms");
	}
	
	public synchronized void aggregateLogs() throws GridException{
		
		long t_begin = System.currentTimeMillis();
		

		// One timestamp names the summary, the spreadsheet and the strategy report, which ties the
		// three files of a run together.
		final String timestamp = CommonStringHandling.generateTimeStamp();
				
		
		LogAggregatorReportManager la_rep_mgr = 
				new LogAggregatorReportManager(timestamp, scenario_base_name, logs_count, logs_csv_summary, global_props_store, sb_encountered_errors.toString(), sb_encountered_exceptions.toString());
		
		la_rep_mgr.saveLogAnalysisSummary();
		
		la_rep_mgr.saveLogSpreadsheetReport();

		long t_end = System.currentTimeMillis();
		System.out.println("Aggregated " + global_props_store.size() + " properties from " + logs_count + " log files in " + (t_end - t_begin) + " ms");

		final int e_ex = encountered_exceptions.get();
		if(e_ex > 0) {
			// Picks singular or plural wording. For example, 1 prints "There was 1 Exception", and
			// 3 prints "There were 3 Exceptions".
			System.out.println("**** There w" + (e_ex > 1 ? "ere " : "as ") + encountered_exceptions + " Exception" + (e_ex > 1 ? "s" : "") + " in the logs ****");
		}
		
		final int e_er = encountered_errors.get();
		if(e_er > 0) {
			System.out.println("**** There w" + (e_er > 1 ? "ere " : "as ") + encountered_errors  + " error" + (e_er > 1 ? "s" : "") + " during the analysis of the logs ****");
		}

		t_begin = System.currentTimeMillis();
		// StrategyPerformanceAnalyzer is given the spreadsheet's file name, so it runs only after
		// saveLogSpreadsheetReport has written that file.
		final String spreadsheet_fn = la_rep_mgr.getSpreadsheetFilename();
		StrategyPerformanceAnalyzer spa =
				new StrategyPerformanceAnalyzer(timestamp, spreadsheet_fn);

		spa.analyzeStrategyPerformance();
		
		spa.saveStrategyPerformanceAnalysisReport();
		
		t_end = System.currentTimeMillis();
		System.out.println("Analyzed strategy performance from " + logs_count + " log files in " + (t_end - t_begin) + " ms");
		
	}
	
	public static void main(String[] args) {
		int exit_status = 0;

		try {
			long t_begin = System.currentTimeMillis();
			
			checkArgs(args);
			
			// checkArgs has already confirmed that args[1], when present, parses as an int.
			final int thread_pool_size =
					(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_THREAD_POOL_SIZE);
			
			LogAggregator l_ag = new LogAggregator(args[0], thread_pool_size);
			
			l_ag.analyzeLogs();
			
			l_ag.aggregateLogs();
			
			long t_end = System.currentTimeMillis();
			System.out.println("Analysis completed in " + (t_end - t_begin) + " ms");
			
		} catch (GridException e) {
			exit_status = 1;
			e.printStackTrace();
		} catch (Throwable thr) {
			exit_status = 1;
			thr.printStackTrace();
		} finally {
			// Exits with 1 after any GridException or other Throwable, and with 0 otherwise.
			// Because this runs in finally, it happens on every path.
			System.exit(exit_status);
		}

	}
	
	
	
	private synchronized void waitForThreadsToReturn()
			throws GridException {

		synchronized (this) {
			// Rechecks the condition after each wake-up and returns once every log is counted or
			// global_run is false.
			while (
					global_run && 
					completed_logs < logs_count
					) {
				try {
					wait();
				} catch (Exception e) {
					throw new GridException(e);
				}
			}
		}
	}
	
	private void analyzeLog( final int l )
			throws GridException {

		// l is the 1-based number claimed in run().
		if (l < 0 || l > logs_count) {
			throw new GridException("analyzeLog(): illegal log " + l);
		}
		
		// A non-null slot means this log number was already written, so the method refuses to
		// process it a second time.
		if(logs_csv_summary[l - 1] != null) {
			throw new GridException("analyzeLog(): log " + l + "already processed");
		}

		final String log_name = logs_names[l - 1];

		// Scenario columns are written first, and the log's status and values are appended after
		// them. Any exception from the analysis marks the row "DNF" and is rethrown so that
		// run() records it as an error.
		logs_csv_summary[l - 1] = LogAnalyzer.analyzeScenario(log_name);

		String props_values_csv_summary = null;
		try{
			props_values_csv_summary =
				LogAnalyzer.analyzeLog(log_name, global_props_store, sb_encountered_exceptions, encountered_exceptions);
		} catch (GridException | RuntimeException e) {
			logs_csv_summary[l - 1] = logs_csv_summary[l - 1] + ", DNF";
			throw e;
		}

		// The finished row is the log name and scenario strategy values, then ", OK" with the
		// property values or ", FAILED".
		logs_csv_summary[l - 1] = logs_csv_summary[l - 1] + props_values_csv_summary;
			
	}


	/**
	 * Accepts one or two arguments. The second must parse as an int, and the first must have at
	 * least 5 characters, the length of ".txt" plus one.
	 */
	private static void checkArgs(String[] args) throws GridException {
		/*
		 * args:
		 * - list_of_logs.txt
		 * [- thread_pool_size]
		 */
		
		boolean ok = true;
		if (ok && args == null) {
			ok = false;
		}
		// Rejects an empty array and any array with 3 or more entries.
		if (ok && (args.length <= 0 || args.length >= 3)) {
			ok = false;
		}
		if (ok && args.length >= 2) {
			ok = ok && args[1] != null;
			if (ok) {
				try {
					Integer.parseInt(args[1]);
				} catch (NumberFormatException e) {
					ok = false;
				}
			}
		}
		if (ok && args.length >= 1) {
			ok = ok && args[0] != null
					&& args[0].length() >= 1 + ".txt".length();
		}

		if (!ok) {
			System.out.println("Usage: java -cp classpath " +
					LogAggregator.class.getName() +
					" list_of_logs.txt [THREAD POOL SIZE]\n");
			throw new GridException("checkArgs(): illegal arguments");
		}
	}
	
	/**
	 * Aggregates all the log names from the list_of_logs.txt file into an
	 * ArrayList<String>
	 * @param list_of_logs the name of the file listing the logs to aggregate.
	 * @return an ArrayList containing all the names of the logs files to be aggregated.
	 * @throws GridException
	 */
	private static ArrayList<String> loadLogNames(String list_of_logs) throws GridException {
		
		if(list_of_logs == null) {
			throw new GridException("loadLogNames(): illegal list of logs filename");
		}
		
		String s = CommonFileHandling.readFile(list_of_logs);
		// The default StringTokenizer delimiters split on whitespace, so names may be separated by
		// spaces or newlines.
		StringTokenizer st = new StringTokenizer(s);
		ArrayList<String> al_log_names = new ArrayList<String>();
		while(st.hasMoreTokens()){
			String log_name = st.nextToken();
			if(!CommonFileHandling.isLogFilename(log_name)){
				throw new GridException("loadLogNames(): illegal log filename " + log_name);
			}
			al_log_names.add(log_name);
		}
		
		if(al_log_names.size() < 1) {
			throw new GridException("loadLogNames(): no log to aggregate");
		}
		
		return al_log_names;
	}
	
	/**
	 * This auxiliary method extracts the base name of the scenario file given a log_filename.
	 * @param one_log_name a String containing the name of one log file.
	 * @return a String containing the name of a scenario file.
	 * @throws GridException
	 */
	private static String extractBaseScenarioFilename(final String one_log_name) throws GridException {
		
		if(one_log_name == null) {
			throw new GridException("extractBaseScenarioFilename(): illegal log name");
		}

		// Only the text before the first "." is used. Trace: "log-foo-bar-7.txt" gives
		// "log-foo-bar-7"; "log" is eaten, "foo" and "bar" are kept with "-" between them, and the
		// last token "7" is dropped, giving "foo-bar.txt".
		StringTokenizer st = new StringTokenizer(one_log_name, ".");
		String dummy = st.nextToken();
		
		final String sep = "-";
		st = new StringTokenizer(dummy, sep);
		
		st.nextToken();// eat the "log" token
		
		StringBuilder sb = new StringBuilder();
		int acc = 0;
		while(st.hasMoreTokens()) {
			String tok = st.nextToken();
			// The last "-" token is skipped. The counter puts the separator only before the second
			// and later kept tokens.
			if(st.hasMoreTokens()) {
				if(++acc > 1) {
					sb.append(sep);
				}
				sb.append(tok);
			} 
		}
		
		sb.append(".txt");
		
		return sb.toString();
	}

}
