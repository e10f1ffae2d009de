package lbg.common;

import lbg.common.exception.GridException;

/**
 * A pool of threads that all run the same Runnable; nothing runs before startService().
 */
public class ThreadPool {

	public static final int DEFAULT_THREAD_POOL_SIZE = 4;

	private final Thread[] threads;

	private boolean started = false;

	/**
	 * @param daemon whether the threads are daemon threads
	 * @param high_priority whether the threads run above the normal priority
	 */
	public ThreadPool(Runnable target, int size, boolean daemon, boolean high_priority, String name) throws GridException {
		if (target == null || size < 1 || name == null) {
			throw new GridException("ThreadPool: a target, a size of at least 1 and a name are required");
		}
		threads = new Thread[size];
		for (int i = 0; i < size; i++) {
			threads[i] = new Thread(target, name + "-" + i);
			threads[i].setDaemon(daemon);
			if (high_priority) {
				threads[i].setPriority(Thread.NORM_PRIORITY + 1);
			}
		}
	}

	/**
	 * Starts the threads; later calls do nothing.
	 */
	public synchronized void startService() {
		if (started) {
			return;
		}
		started = true;
		for (Thread t : threads) {
			t.start();
		}
	}

	/**
	 * Blocks the calling thread for the given number of seconds.
	 */
	public static void sleep(long seconds) throws GridException {
		if (seconds < 0) {
			throw new GridException("ThreadPool.sleep: negative period " + seconds);
		}
		try {
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException e) {
			throw new GridException(e);
		}
	}

	/**
	 * Blocks the calling thread for the given number of milliseconds.
	 */
	public static void nap(long millis) throws GridException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new GridException(e);
		}
	}

}
