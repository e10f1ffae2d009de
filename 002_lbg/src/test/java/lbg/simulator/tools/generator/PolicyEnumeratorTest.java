/*
 * Runs PolicyEnumerator in its own JVM on study-0.txt with four buckets and takes the scenario
 * count it prints. It checks that this many scenario files exist, that the four .jdf files hold
 * that many tasks in total, and that nothing else was written. A second test calls
 * generateScenariiBuckets directly to pin how items are spread.
 */
package lbg.simulator.tools.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import lbg.simulator.tools.ToolRunner;

/**
 * PolicyEnumerator writes one scenario per compatible policy combination (as many as it reports)
 * and splits their OurGrid tasks over four job files.
 */
public class PolicyEnumeratorTest {

	@Test
	public void writesOneScenarioPerCombinationAndFourBuckets() throws Exception {
		File dir = Files.createTempDirectory("enumerator").toFile();
		try {
			ToolRunner.copyResource(dir, "study-0.txt");
			String out = ToolRunner.run(dir, PolicyEnumerator.class.getName(), "study-0.txt", "lbg.jar", "OURGRID", "4");
			Matcher m = Pattern.compile("Generated (\\d+) scenarii").matcher(out);
			assertTrue(out, m.find());
			int n = Integer.parseInt(m.group(1));
			assertTrue(out, n > 1);

			// Generated names are the base name, a dash and seven digits, such as
			// study-0-0000001.txt.
			assertEquals(n, dir.list((d, f) -> f.matches("study-0-\\d{7}\\.txt")).length);
			int tasks = 0;
			for (int b = 1; b <= 4; b++) {
				String jdf = new String(Files.readAllBytes(new File(dir, "study-0" + b + ".jdf").toPath()), "UTF-8");
				// Splitting on the task header gives one piece more than there are tasks; limit -1
				// keeps a trailing empty piece so the count stays right.
				tasks += jdf.split("\ntask:\n", -1).length - 1;
			}
			assertEquals(n, tasks);
			// The copied scenario, the n generated scenarios and the four job files.
			assertEquals(1 + n + 4, dir.list().length);
		} finally {
			ToolRunner.delete(dir);
		}
	}

	@Test
	public void bucketsKeepTheirSizeUntilTheLaterOnesWouldGetNone() throws Exception {
		ArrayList<Set<String>> buckets = ScenarioSetGenerator.generateScenariiBuckets(
				Arrays.asList("a", "b", "c", "d", "e").iterator(), 5, 4);
		// Five items into four buckets: the first gets two and each later bucket one, so none is
		// left empty.
		assertEquals("[[a, b], [c], [d], [e]]", buckets.toString());
		buckets = ScenarioSetGenerator.generateScenariiBuckets(Arrays.asList("a", "b").iterator(), 2, 2);
		assertEquals("[[a], [b]]", buckets.toString());
	}
}
