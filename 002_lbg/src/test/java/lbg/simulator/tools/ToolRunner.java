package lbg.simulator.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a tool's main in its own JVM inside a scratch directory, as a user would from a shell (the
 * tools read and write in the working directory and end with System.exit).
 */
public final class ToolRunner {

	private ToolRunner() {
	}

	/** Copies a test resource of this package into dir under the same name. */
	public static File copyResource(File dir, String name) throws IOException {
		File f = new File(dir, name);
		try (InputStream in = ToolRunner.class.getResourceAsStream(name)) {
			if (in == null)
				throw new IOException("missing test resource " + name);
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f;
	}

	/** Runs main_class with args in dir and returns what it printed (stdout and stderr). */
	public static String run(File dir, String main_class, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Djava.awt.headless=true");
		cmd.add("-cp");
		StringBuilder cp = new StringBuilder();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			cp.append(cp.length() > 0 ? File.pathSeparator : "").append(new File(e).getAbsolutePath());
		cmd.add(cp.toString());
		cmd.add(main_class);
		cmd.addAll(Arrays.asList(args));
		File out = new File(dir, "__stdout.txt");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(out).start();
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError(main_class + " did not end");
		}
		String s = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		out.delete();
		return s;
	}

	/** Removes dir and everything in it. */
	public static void delete(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		dir.delete();
	}
}
