/*
 * Runs two demo applications in-process with compute() and checks the bytes getResult() returns.
 * The sleep case also checks that compute() blocks for at least the number of seconds passed as
 * its parameter.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The demo applications compute locally as a resource runs them.
 */
public class DemoApplicationsTest {

	@Test
	public void myappGreets() {
		myapp app = new myapp();
		app.compute();
		assertEquals("Hello, P2P Grid !", new String(app.getResult()));
	}

	@Test
	public void sleepSleepsItsParameter() {
		sleep app = new sleep();
		app.setParameters(new Object[] { "1" });
		long start = System.currentTimeMillis();
		app.compute();
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals("Slept 1 seconds", new String(app.getResult()));
	}

}
