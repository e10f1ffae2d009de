/*
 * Copies two scenarios and their logs into a fresh temp directory and lists the logs in list.txt.
 * It then runs LogAggregator there in a separate JVM through ToolRunner with arguments list.txt
 * and 2. The summary, report CSV and strategy ranking it writes are found by name prefix. They are
 * checked for the aggregated job completion time, the failed run's exception, the column order and
 * the per-run rows. The directory is removed in finally.
 */
package lbg.simulator.tools.aggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import lbg.simulator.tools.ToolRunner;

/**
 * LogAggregator on two simulation logs and their scenarios (one run ended, one failed on a
 * missing key): the summary, the report CSV and the strategy ranking CSV are written.
 */
public class LogAggregatorTest {

	private static String read(File dir, String prefix) throws Exception {
		// Exactly one file may start with the prefix; the rest of its name varies, so it is found
		// by listing.
		File[] f = dir.listFiles((d, n) -> n.startsWith(prefix));
		assertEquals(prefix, 1, f.length);
		return new String(Files.readAllBytes(f[0].toPath()), "UTF-8");
	}

	@Test
	public void aggregatesTwoLogs() throws Exception {
		File dir = Files.createTempDirectory("aggregator").toFile();
		try {
			for (String f : new String[] { "study-0.txt", "study-1.txt", "log-study-0.txt", "log-study-1.txt" })
				ToolRunner.copyResource(dir, f);
			Files.write(new File(dir, "list.txt").toPath(), "log-study-0.txt\nlog-study-1.txt\n".getBytes("UTF-8"));

			String out = ToolRunner.run(dir, LogAggregator.class.getName(), "list.txt", "2");
			assertTrue(out, out.contains("Analysis completed"));

			String summary = read(dir, "log_aggregator_summary_");
			assertTrue(summary, summary.contains("for scenario study.txt"));
			assertTrue(summary, summary.contains("grid.job_completion_time.mean\n\tmean=47.04\n\tmin=47.04 (log-study-0.txt)"));
			assertTrue(summary, summary.contains("log-study-1.txt:\nlbg.common.exception.GridException: loadProperty(): key PEER_POWER undefined"));

			List<String> report = Files.readAllLines(dir.toPath().resolve(
					dir.listFiles((d, n) -> n.startsWith("log_aggregator_report_"))[0].getName()));
			// A header line plus one row per log.
			assertEquals(3, report.size());
			assertTrue(report.get(0), report.get(0).startsWith("SCENARIO, PEER_DEFAULT_ACCOUNTANT, "));
			// The columns after STATUS are the measured keys in sorted order, ending with
			// simulation.real_time.
			assertTrue(report.get(0), report.get(0).endsWith(", STATUS, grid.blacklisting.suppliers.mean, grid.favors_ratio.mean, "
					+ "grid.job_completion_time.mean, grid.job_completion_time.mean.nm5, grid.job_completion_time.stddev, "
					+ "grid.utilization.mean, peer00.favors_balance.mean, peer01.favors_balance.mean, "
					+ "peer02.favors_balance.mean, peer03.favors_balance.mean, simulation.real_time"));
			assertTrue(report.get(1), report.get(1).startsWith("log-study-0.txt, OGTimeAccountant, "));
			assertTrue(report.get(1), report.get(1).endsWith(", OK, 0.0, 1.32, 47.04, 46.0, 23.73, 0.38, 88.0, "
					+ "95.33333333333333, 23.333333333333332, 20.333333333333332, 0"));
			// The failed run's row ends at FAILED, with no measurements.
			assertTrue(report.get(2), report.get(2).endsWith("FIFOSupplyingScheduling, FAILED"));

			String rank = read(dir, "log_aggregator_strat_perf_rank_");
			assertTrue(rank, rank.contains("'================"));
			assertTrue(rank, rank.contains("MBRT, NonpreemptiveLocalScheduling, PreemptiveLocalScheduling\n"));
		} finally {
			ToolRunner.delete(dir);
		}
	}
}
