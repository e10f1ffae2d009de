/*
 * Runs ScenarioRandomizer as a separate tool on a copied study file and on a jar whose manifest
 * names a main class. It then checks the files left in the directory: three new scenarios and a
 * .jdf job file with one task per scenario. Each new scenario has a SIMULATION_SEED that differs
 * from the base seed and from the other new seeds, and keeps PEER_POWER unchanged. The temporary
 * directory is deleted in a finally block, so a failing assertion still leaves nothing behind.
 */
package lbg.simulator.tools.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

import lbg.simulator.tools.ToolRunner;

/**
 * ScenarioRandomizer writes ncopy scenarios, each with its own seed, and one LBGrid job file with
 * one task per scenario (the main class read from the jar's manifest).
 */
public class ScenarioRandomizerTest {

	@Test
	public void writesThreeScenariosAndTheJobFile() throws Exception {
		File dir = Files.createTempDirectory("randomizer").toFile();
		try {
			ToolRunner.copyResource(dir, "study-0.txt");
			Manifest mf = new Manifest();
			mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "lbg.simulator.Simulator");
			// An empty jar holding only a manifest is enough here; the job file's main_class line
			// is checked against the MAIN_CLASS written here.
			new JarOutputStream(new FileOutputStream(new File(dir, "lbg.jar")), mf).close();

			String out = ToolRunner.run(dir, ScenarioRandomizer.class.getName(), "study-0.txt", "lbg.jar", "3", "LBGRID");
			assertTrue(out, out.startsWith("Generated 3 scenarii\n"));

			// Two inputs (study-0.txt, lbg.jar), plus three scenarios, plus the .jdf make 2 + 3 +
			// 1 = 6 entries, so any extra file written fails the test.
			assertEquals(2 + 3 + 1, dir.list().length);
			// Set.add returns false on a repeated seed, which fails the assertion with that seed
			// as its message.
			Set<String> seeds = new HashSet<String>();
			for (String sc : new String[] { "study-0.txt", "study-0-0.txt", "study-0-1.txt", "study-0-2.txt" }) {
				Properties p = new Properties();
				try (FileInputStream in = new FileInputStream(new File(dir, sc))) {
					p.load(in);
				}
				// the base seed and the three new ones all differ
				assertTrue(p.getProperty("SIMULATION_SEED"), seeds.add(p.getProperty("SIMULATION_SEED")));
				assertEquals("{ 12, 8 }", p.getProperty("PEER_POWER"));
			}
			String jdf = new String(Files.readAllBytes(new File(dir, "study-0.jdf").toPath()), "UTF-8");
			// Task names count from 1 while scenario files count from 0, so lbg_task3 carries
			// study-0-2.txt.
			assertTrue(jdf, jdf.contains("task_list = lbg_task1, lbg_task2, lbg_task3\n"));
			assertTrue(jdf, jdf.contains("lbg_task3.jar = lbg.jar\nlbg_task3.main_class = lbg.simulator.Simulator\n"
					+ "lbg_task3.parameters\nlbg_task3.datas = study-0-2.txt\n"));
		} finally {
			ToolRunner.delete(dir);
		}
	}
}
