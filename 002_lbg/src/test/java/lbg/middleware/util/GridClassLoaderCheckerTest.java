/*
 * Compiles single default-package sources into a fresh temporary directory, jars them, and runs
 * GridClassLoaderChecker's main on each jar with its main class name. One case passes and prints
 * only "Done." on stderr; the other must throw.
 */
package lbg.middleware.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GridClassLoaderChecker on the demo application sleep of 001_part, and on a jar whose main class
 * is not a GridApplication.
 */
public class GridClassLoaderCheckerTest {

	private File dir;

	@Before
	public void scratch() throws Exception {
		dir = Files.createTempDirectory("gclc").toFile();
	}

	@After
	public void clean() {
		delete(dir);
	}

	@Test
	public void loadsTheSleepDemoAsGridApplication() throws Exception {
		// demoSource locates 001_part's sleep.java, and jarOf compiles and packs it.
		File jar = jarOf(demoSource("sleep.java"));
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The checker reports on stderr, so stderr is captured and then restored in finally.
		System.setErr(new PrintStream(printed, true));
		try {
			GridClassLoaderChecker.main(new String[] { jar.getPath(), "sleep" });
		} finally {
			System.setErr(err);
		}
		assertEquals("Done.", printed.toString().trim());
	}

	@Test
	public void refusesAMainClassThatIsNotAGridApplication() throws Exception {
		File src = new File(dir, "notapp.java");
		// The class has a main method but does not implement GridApplication.
		Files.write(src.toPath(), "public class notapp { public static void main(String[] a) {} }".getBytes());
		File jar = jarOf(src);
		try {
			GridClassLoaderChecker.main(new String[] { jar.getPath(), "notapp" });
			fail("notapp accepted");
		} catch (Exception e) {
			String messages = "";
			// The message may sit on a wrapped cause, so every message down the cause chain is
			// gathered.
			for (Throwable c = e; c != null; c = c.getCause())
				messages += c.getMessage() + "\n";
			assertTrue(messages, messages.contains("not a GridApplication"));
		}
	}

	/** The demo source of 001_part, seen from this module or from the repository root. */
	private static File demoSource(String name) {
		// Relative paths are tried for both possible working directories: the module first, then
		// the repository root.
		for (String base : new String[] { "../001_part", "001_part" }) {
			File f = new File(base + "/src/main/java/" + name);
			if (f.isFile())
				return f;
		}
		throw new AssertionError("cannot find 001_part's " + name);
	}

	/** Compiles one default-package source against the test class path and jars its classes. */
	private File jarOf(File src) throws Exception {
		File classes = new File(dir, "classes");
		classes.mkdirs();
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// -nowarn keeps javac's output quiet, and the test class path lets the sources see the
		// grid types.
		int rc = javac.run(null, null, null, "-nowarn", "-cp", System.getProperty("java.class.path"),
				"-d", classes.getPath(), src.getPath());
		assertEquals("javac " + src, 0, rc);
		File jar = new File(dir, src.getName().replace(".java", ".jar"));
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// Entries are flat because the sources have no package. Each class file is deleted
			// once it is jarred, so the next jarOf in the same test starts from an empty
			// directory.
			for (File c : classes.listFiles()) {
				out.putNextEntry(new JarEntry(c.getName()));
				out.write(Files.readAllBytes(c.toPath()));
				out.closeEntry();
				c.delete();
			}
		}
		return jar;
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file, which ends the recursion.
		File[] files = f.listFiles();
		if (files != null)
			for (File g : files)
				delete(g);
		f.delete();
	}
}
