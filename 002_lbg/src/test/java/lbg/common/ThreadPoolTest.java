/*
 * Checks that constructing a ThreadPool starts nothing, and that only one start takes effect.
 */
package lbg.common;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Nothing runs before startService(), and starting twice starts the threads once.
 */
public class ThreadPoolTest {

	@Test
	public void startsOnce() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch done = new CountDownLatch(3);
		ThreadPool pool = new ThreadPool(new Runnable() {
			public void run() {
				runs.incrementAndGet();
				done.countDown();
			}
		}, 3, true, false, "test");
		// The pause gives threads time to run had the constructor started them; zero runs proves
		// it did not.
		Thread.sleep(100);
		assertEquals(0, runs.get());
		pool.startService();
		pool.startService();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The pause lets a second start's threads run too; exactly 3 runs means one start.
		Thread.sleep(100);
		assertEquals(3, runs.get());
	}

}
