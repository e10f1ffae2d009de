package lbg.simulator.tools.aggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import lbg.simulator.tools.ToolRunner;

/**
 * StrategyPerformanceAnalyzer on a report of three runs of one policy set: the ranking holds, per
 * ratio of the best rows, the mean MBRT and rank of the policies those rows use.
 */
public class StrategyPerformanceAnalyzerTest {

	@Test
	public void ranksTheReportRows() throws Exception {
		File dir = Files.createTempDirectory("spa").toFile();
		try {
			ToolRunner.copyResource(dir, "report.csv");
			String out = ToolRunner.run(dir, StrategyPerformanceAnalyzer.class.getName(), "report.csv");
			assertTrue(out, out.startsWith("Wrote strategy performance analysis report to log_aggregator_strat_perf_rank_"));

			File[] f = dir.listFiles((d, n) -> n.startsWith("log_aggregator_strat_perf_rank_"));
			assertEquals(1, f.length);
			String rank = new String(Files.readAllBytes(f[0].toPath()), "UTF-8");
			// MBRTs 36.71, 41.0, 47.04: all three rows, then the best round(0.8 * 3) = 2, then the best one
			String mbrt_100 = Float.toString((36.71F + 41.0F + 47.04F) / 3);
			assertTrue(rank, rank.contains("MBRT, NonpreemptiveLocalScheduling, PreemptiveLocalScheduling\n'100%, "
					+ mbrt_100.substring(0, 6)));
			assertTrue(rank, rank.contains("\n'20%, 36.7"));
			assertTrue(rank, rank.contains("rank, NonpreemptiveLocalScheduling, PreemptiveLocalScheduling\n"
					+ "'100%, 2.0, \n'80%, 1.5, \n'20%, 1.0, \n"));
		} finally {
			ToolRunner.delete(dir);
		}
	}
}
