/*
 * Starts every live component in one JVM on loopback and drives a job end to end. The shipped conf
 * files are loaded, rewritten with fresh ports and temporary directories, and stored again for the
 * launchers' -c and -f options. Launchers run on daemon threads, and the test polls ports and the
 * output directory, because none of them signals readiness. The @Test timeout is the only bound on
 * that polling.
 */
package lbg.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

import lbg.common.io.CommonFileHandling;
import lbg.user.server.LiveUserAgentServer;

/**
 * One-machine live grid on loopback, started through the launchers in the README's order:
 * search engine, peer, resource, then a user agent submitting the sleep job of the shipped job
 * file, whose result and log come back to the agent's output directory. Then the line protocol
 * server of the same peer refuses a missing job file and still shuts its agent down.
 */
public class LiveGridTest {

	/**
	 * Binding port 0 lets the OS pick a free port; the socket closes before returning so a
	 * launcher can bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/**
	 * Gives up quietly after 100 tries 100 ms apart, about 10 seconds, so a later step is what
	 * fails if nothing listens.
	 */
	static void awaitListening(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (Exception e) { Thread.sleep(100); }
		}
	}

	/**
	 * Daemon threads never keep the JVM alive once the test ends.
	 */
	static void start(String name, Runnable main) {
		Thread t = new Thread(main, name);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Writes the edited properties where a launcher can read them.
	 */
	static File store(Properties p, File f) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) { p.store(out, null); }
		return f;
	}

	/** Compiles 001_part's sleep application and jars its class alone. */
	static File sleepJar(File dir) throws Exception {
		File classes = new File(dir, "app");
		classes.mkdirs();
		// javac returns 0 on success. It compiles against the test class path so the grid types
		// the application uses resolve, and the source path is relative to the module directory.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("java.class.path"), "-d", classes.getPath(), "../001_part/src/main/java/sleep.java"));
		File jar = new File(dir, "sleep.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// sleep has no package, so its class goes at the jar root.
			out.putNextEntry(new JarEntry("sleep.class"));
			out.write(Files.readAllBytes(new File(classes, "sleep.class").toPath()));
		}
		return jar;
	}

	@Test(timeout = 120000)
	public void sleepJobResultReachesTheUser() throws Exception {
		File dir = Files.createTempDirectory("livegrid").toFile().getCanonicalFile();
		sleepJar(dir);
		int se_port = freePort(), peer_port = freePort(), res_port = freePort(), user_port = freePort();

		Properties peer = CommonFileHandling.loadProperties("conf/peer.properties");
		peer.setProperty("PEER_PORT", "" + peer_port);
		// The peer gets its own fresh RESOURCE_PORT, separate from res_port, which is the
		// resource's own RESOURCE_PORT.
		peer.setProperty("RESOURCE_PORT", "" + freePort());
		peer.setProperty("USER_PORT", "" + user_port);
		peer.setProperty("SEARCH_PORT", "" + se_port);
		peer.setProperty("CACHE_DIR", new File(dir, "peer-cache").getPath());
		File peer_conf = store(peer, new File(dir, "peer.properties"));

		Properties res = CommonFileHandling.loadProperties("conf/resource.properties");
		res.setProperty("RESOURCE_PORT", "" + res_port);
		res.setProperty("PEER_PORT", "" + peer_port);
		res.setProperty("CACHE_DIR", new File(dir, "res-cache").getPath());
		res.setProperty("STATS_DIR", new File(dir, "res-stats").getPath());
		File res_conf = store(res, new File(dir, "resource.properties"));

		Properties job = CommonFileHandling.loadProperties("conf/sleep.jdf");
		// Points the job's jar entry at the jar that sleepJar wrote beside the stored job file.
		job.setProperty("sleep1.jar", "sleep.jar");
		File jdf = store(job, new File(dir, "sleep.jdf"));
		File out = new File(dir, "out");
		out.mkdirs();

		// The search engine's main returns, so it runs on the test thread; the other launchers get
		// threads of their own.
		LaunchSearchEngine.main(new String[] {"-i", "se1", "-h", "127.0.0.1", "-p", "" + se_port});
		start("peer", () -> { try { LaunchPeer.main(new String[] {"-c", peer_conf.getPath(),
				"-i", "peer01", "-h", "127.0.0.1", "-q"}); } catch (Exception e) { e.printStackTrace(); } });
		// the peer's web status server (fixed port) starts last
		awaitListening(50119);
		start("resource", () -> { try { LaunchResource.main(new String[] {"-c", res_conf.getPath(),
				"-i", "res01", "-h", "127.0.0.1", "-q"}); } catch (Exception e) { e.printStackTrace(); } });
		start("user", () -> { try { LaunchUserAgent.main(new String[] {"-H", "127.0.0.1", "-P", "" + user_port,
				"-h", "127.0.0.1", "-p", "" + freePort(), "-i", "user01", "-o", out.getPath(),
				"-s", new File(dir, "stats").getPath(), "-f", jdf.getPath()}); } catch (Exception e) { e.printStackTrace(); } });

		File result = null, log = null;
		// The loop has no bound of its own; the 120 s test timeout stops it if the result or the
		// log never appears.
		while (result == null || log == null) {
			Thread.sleep(200);
			for (File f : out.listFiles()) {
				// Results are named from the user agent's id with a .dat suffix; logs take a
				// "log-" prefix.
				if (f.getName().startsWith("user01.") && f.getName().endsWith(".dat")) result = f;
				if (f.getName().startsWith("log-user01.")) log = f;
			}
		}
		assertNotNull(result);
		// The sleep job's result is exactly this text.
		assertEquals("Slept 1 seconds", new String(Files.readAllBytes(result.toPath())));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Dozing off... ZZZ..."));

		int server_port = freePort(), server_user_port = freePort();
		// The server takes its own port, its own agent's host, port and output directory, and then
		// the peer's host and user port.
		start("server", () -> LiveUserAgentServer.main(new String[] {"" + server_port, "127.0.0.1",
				"" + server_user_port, new File(dir, "server").getPath(), "127.0.0.1", "" + user_port}));
		Socket s = null;
		// Retries until the server thread is listening.
		while (s == null) {
			try { s = new Socket("127.0.0.1", server_port); } catch (Exception e) { Thread.sleep(100); }
		}
		try (Socket server = s) {
			// A read timeout makes a silent server fail the test instead of hanging until the
			// overall timeout.
			server.setSoTimeout(30000);
			PrintStream w = new PrintStream(server.getOutputStream(), true);
			BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// Each request is a command line followed by its argument line; the job file named
			// here does not exist.
			w.print("JobSubmission\n" + new File(dir, "missing.jdf").getPath() + "\n");
			w.flush();
			// A refusal is "NOK" followed by a line that names the job file.
			assertEquals("NOK", r.readLine());
			assertTrue(r.readLine().contains("missing.jdf"));
			// ShutdownUser takes no argument line, and the server answers "OK".
			w.print("ShutdownUser\n");
			w.flush();
			assertEquals("OK", r.readLine());
		}
	}
}
