package lbg.simulator.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The rules the aggregator rests on: a log holding "Exception: " is FAILED and adds nothing to the
 * store; otherwise every "~>" record is parsed into the store and the values come back sorted by
 * key. (The analyzer reads bare log names from the working directory.)
 */
public class LogAnalyzerTest {

	private static String analyze(String contents, GlobalPropertiesStore store, StringBuffer sb_exc,
			AtomicInteger exc) throws Exception {
		File log = new File("log-LogAnalyzerTest-" + System.nanoTime() + ".txt");
		try {
			Files.write(log.toPath(), contents.getBytes("UTF-8"));
			return LogAnalyzer.analyzeLog(log.getName(), store, sb_exc, exc);
		} finally {
			log.delete();
		}
	}

	@Test
	public void logWithExceptionIsFailed() throws Exception {
		GlobalPropertiesStore store = new GlobalPropertiesStore();
		StringBuffer sb_exc = new StringBuffer();
		AtomicInteger exc = new AtomicInteger();
		String log = "banner\n"
				+ "lbg.common.exception.GridException: loadProperty(): key PEER_POWER undefined\n"
				+ "\tat lbg.common.io.CommonStringHandling.loadProperty(CommonStringHandling.java:28)\n\n"
				+ "  ~>  simulation.real_time = 1\n";
		assertEquals(", FAILED", analyze(log, store, sb_exc, exc));
		assertEquals(1, exc.get());
		assertEquals(0, store.size());
		assertEquals(true, sb_exc.toString().contains("key PEER_POWER undefined\n\tat lbg.common.io."));
	}

	@Test
	public void recordsAreParsedIntoTheStore() throws Exception {
		GlobalPropertiesStore store = new GlobalPropertiesStore();
		StringBuffer sb_exc = new StringBuffer();
		AtomicInteger exc = new AtomicInteger();
		String log = "[Simulation successfully ends]\n"
				+ "  ~>  simulation.real_time = 2\n"
				+ "  ->  [EventList] current time=900\n"
				+ "  ~>  peer00.favors_balance.mean = NaN\n"
				+ "  ~>  grid.job_completion_time.mean = 250.50\n";
		assertEquals(", OK, 250.50, NaN, 2", analyze(log, store, sb_exc, exc));
		assertEquals(0, exc.get());
		// NaN is left out of the statistics
		assertEquals(2, store.size());
		assertEquals(250.5, store.getMeasurement("grid.job_completion_time.mean").getMean(), 1e-9);
		assertEquals(2.0, store.getMeasurement("simulation.real_time").getMax(), 1e-9);
	}
}
