/*
 * Drives a LiveResource whose owner peer is a dynamic proxy. The proxy records each reported call
 * as its method name followed by any byte[] argument decoded as text. Each test ships one nested
 * GridApplication as raw class bytes inside a Task and then inspects the recorded calls. A thrown
 * exception and a class-loader creation must each give exactly one preemption report carrying the
 * failure text. Cancelling a running task must leave the list empty and the resource idle.
 */
package lbg.resource.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.io.CommonFileHandling;
import lbg.peer.service.InternalPeerHandle;
import lbg.protocol.api.GridApplication;
import lbg.protocol.data.GridData;
import lbg.resource.LiveResource;
import lbg.resource.config.ResourceBasicConfiguration;
import lbg.resource.config.ResourceDataConfiguration;
import lbg.resource.config.ResourceNetworkConfiguration;
import lbg.task.Task;

/**
 * A LiveResource runs tasks through LiveTaskExecutionHandler: a failing application is reported
 * to the owner peer as a preemption with its output as logs, and a cancelled task reports
 * nothing.
 */
public class LiveTaskExecutionHandlerTest {

	/** A grid application that prints a line, then fails. */
	public static class FailingApp implements GridApplication {
		/**
		 * The setters do nothing: tasks built here carry no parameters and no input data.
		 */
		public void setParameters(Object[] values) {}
		public void setInputData(GridData[] input) {}
		public void setSupplier(String address) {}
		public void setPlaypen(String playpen) {}
		/**
		 * The printed line must show up in the reported logs, so the application's standard output
		 * reaches the preemption report along with the exception message.
		 */
		public void compute() {
			System.out.println("about to fail");
			throw new IllegalStateException("boom");
		}
		public byte[] getResult() { return new byte[0]; }
	}

	/** A grid application that works for a few seconds. */
	public static class SlowApp implements GridApplication {
		public void setParameters(Object[] values) {}
		public void setInputData(GridData[] input) {}
		public void setSupplier(String address) {}
		public void setPlaypen(String playpen) {}
		public void compute() {
			// Three seconds gives the cancel test time to abort it mid-run; an interrupt only ends
			// the sleep early and compute then returns normally.
			try { Thread.sleep(3000); } catch (InterruptedException e) {}
		}
		public byte[] getResult() { return "done".getBytes(); }
	}

	/** A grid application that creates a class loader. */
	public static class LoaderApp implements GridApplication {
		public void setParameters(Object[] values) {}
		public void setInputData(GridData[] input) {}
		public void setSupplier(String address) {}
		public void setPlaypen(String playpen) {}
		/**
		 * The test expects this construction to fail inside the resource and the failure text to
		 * name createClassLoader.
		 */
		public void compute() { new java.net.URLClassLoader(new java.net.URL[0]); }
		public byte[] getResult() { return new byte[0]; }
	}

	/** calls received by the owner peer: method name and logs (if any) */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private File dir;
	private LiveResource resource;

	@Before
	public void setUp() throws Exception {
		// Live mode is selected before the LiveResource is built.
		LightweightBarteringGrid.setMode(VirtualizationLevel.LIVE_MODE);
		dir = Files.createTempDirectory("lteh").toFile();
		// Starts from the shipped resource configuration and redirects only the cache and stats
		// directories into the temp directory.
		Properties conf = CommonFileHandling.loadProperties("conf/resource.properties");
		conf.setProperty("CACHE_DIR", new File(dir, "cache").getPath());
		conf.setProperty("STATS_DIR", new File(dir, "stats").getPath());
		// Identity queries and removeResource are answered here without being recorded, so the
		// list holds only the calls the tests assert on.
		InternalPeerHandle owner = (InternalPeerHandle) Proxy.newProxyInstance(
				InternalPeerHandle.class.getClassLoader(), new Class<?>[] {InternalPeerHandle.class},
				(proxy, m, args) -> {
					switch (m.getName()) {
						case "id": return "owner";
						case "hostname": return "127.0.0.1";
						case "toString": return "[owner]";
						case "hashCode": return 0;
						case "equals": return args[0] == proxy;
						case "removeResource": return null;
					}
					// If several byte[] arguments are passed, the last one wins. A call without
					// any is recorded as the name plus a trailing space, which the startsWith
					// checks rely on.
					String logs = "";
					for (Object a : args)
						if (a instanceof byte[]) logs = new String((byte[]) a);
					calls.add(m.getName() + " " + logs);
					return null;
				});
		resource = new LiveResource(new ResourceBasicConfiguration(conf), new ResourceNetworkConfiguration(conf),
				new ResourceDataConfiguration(conf), owner);
	}

	@After
	public void tearDown() throws Exception {
		// the stats directory stays: the data manager writes its statistics there at exit
		CommonFileHandling.removeDirectory(new File(dir, "cache").getPath(), true);
	}

	private static Task task(Class<?> app) throws Exception {
		byte[] code;
		// Reads the compiled class from the test classpath. For FailingApp the resource name is
		// LiveTaskExecutionHandlerTest$FailingApp.class, resolved relative to the class's own
		// package.
		try (InputStream in = app.getResourceAsStream(app.getName().substring(app.getName().lastIndexOf('.') + 1) + ".class")) {
			code = in.readAllBytes();
		}
		// The class name goes both in the array paired with the code bytes and as a separate
		// argument.
		return new Task("owner", 0, 0, 0, new byte[][] {code}, new String[] {app.getName()}, app.getName(),
				new Object[0], new GridData[0][], 42L);
	}

	private void awaitCall() throws Exception {
		// Returns as soon as one call is recorded, or after 300 × 100 ms = 30 s; the caller's
		// assertions then fail if nothing arrived.
		for (int i = 0; i < 300 && calls.isEmpty(); i++) Thread.sleep(100);
	}

	@Test
	public void failingApplicationIsReportedAsPreemption() throws Exception {
		resource.runTask(task(FailingApp.class));
		awaitCall();
		// Exactly one call: the failure is reported once and nothing else is sent.
		assertEquals(calls.toString(), 1, calls.size());
		String call = calls.get(0);
		assertTrue(call, call.startsWith("preemptLocalTaskOnLocalResource "));
		assertTrue(call, call.contains("about to fail"));
		assertTrue(call, call.contains("boom"));
	}

	@Test
	public void applicationMayNotCreateAClassLoader() throws Exception {
		resource.runTask(task(LoaderApp.class));
		awaitCall();
		assertEquals(calls.toString(), 1, calls.size());
		assertTrue(calls.get(0), calls.get(0).startsWith("preemptLocalTaskOnLocalResource "));
		assertTrue(calls.get(0), calls.get(0).contains("createClassLoader"));
	}

	@Test
	public void nothingIsReportedAfterAbort() throws Exception {
		resource.runTask(task(SlowApp.class));
		// At 1.5 s SlowApp is still sleeping. The next 4 s wait outlasts its remaining 1.5 s, so
		// any late report would already be in the list when it is checked.
		Thread.sleep(1500);
		resource.cancelTask();
		Thread.sleep(4000);
		assertEquals("[]", calls.toString());
		assertTrue(resource.idle());
	}
}
