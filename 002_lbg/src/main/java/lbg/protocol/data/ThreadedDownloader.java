package lbg.protocol.data;

import java.util.concurrent.atomic.AtomicBoolean;

import lbg.common.exception.GridException;

/**
 * Concurrent downloader that is instanciated by the
 * {@link GridDataManager} to perform threaded downloads.<br>
 * The thread runs within its (void) {@link #run()} method until stopped.
 * Downloads a list of {@link GridData} objects. The {@link #run()} method
 * iterates through the list and stores every item. If
 * {@link #setDownloadQueue(GridData[])} is
 * called, the existing list gets replaced by the new one. If {@link #stop()} is
 * called, the downloader terminates after the current item.
 * If
 * {@link #setDownloadQueue(GridData[])} was called but download did not start,
 * then it starts.
 */
class ThreadedDownloader implements Runnable {

	/**
	 * Current downloaded position in the array.
	 */
	private int current;

	/**
	 * List to download.
	 */
	private GridData[] queue;

	/**
	 * original value: <code>false</code>.
	 */
	private AtomicBoolean stopped;

	/**
	 * Stores boolean information <code>true</code> if the downloaded queue has
	 * changed. Needed to reset the download from first position in the list.
	 */
	private boolean queue_has_changed;

	/**
	 * Current download exception.
	 */
	private GridException excep;

	private final GridDataManager gdm;

	/**
	 * Constructor
	 */
	ThreadedDownloader(GridDataManager gdm) {
		this.gdm = gdm;
		this.current = 0;
		this.queue = null;
		this.stopped = new AtomicBoolean(false);
		this.queue_has_changed = true;
		this.excep = null;

		// The worker starts in the constructor as a daemon, so it never blocks JVM exit.
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Sets the {@link #queue} to download and {@link #notify()}.
	 * Calling this method twice with different data arrays results in setting
	 * the
	 * {@link #queue_has_changed} to true
	 * 
	 * @param items the array of {@link GridData} to download
	 */
	synchronized void setDownloadQueue(GridData[] items) throws GridException {

		// Once stopped, the downloader cannot take a new queue.
		if (stopped.get())
			throw new GridException("Downloader asked to download items but was previously stopped");
		this.queue = items;
		queue_has_changed = true;
		notify();
	}

	/**
	 * Sets {@link #stopped} to true and {@link #notify()}.
	 */
	synchronized void stop() {

		stopped.set(true);
		queue_has_changed = true;
		notify();
	}

	/**
	 * @return the current {@link #excep}.
	 */
	synchronized GridException getException() {
		return excep;
	}

	/**
	 * Loops until {@link #stopped} is set to true.<br>
	 * Waits for a queue to be set, then stores its items one by one.
	 */
	public void run() {

		while (!stopped.get()) { // repeat downloads until stop
			// wait until method setDownloadQueue is called
			synchronized (this) {
				// The loop repeats after spurious or interrupted wake-ups; only a non-null queue
				// lets it go on.
				while (queue == null) {
					// wait notify from #setDownloadQueue()
					try {
						wait();
					} catch (InterruptedException e) {
						// do nothing, repeat
					}
				}
				// Cleared here, so only a setDownloadQueue or stop made after this point aborts
				// the pass below.
				queue_has_changed = false;
			}

			// we have a new queue, download now
			excep = null;
			current = 0;
			while (current < queue.length) {
				// prepare next download
				GridData gd = null;
				synchronized (this) {
					// Checked before each item, so a new queue or stop takes effect after the
					// current store returns.
					if (queue_has_changed) { // restart with the new queue!
						current = 0;
						break;
					}

					gd = queue[current];
				}

				// download next element
				try {
					gdm.store(gd, false);
				} catch (GridException e) {
					// A failure does not end the pass; the remaining items are still stored.
					excep = e;
				}

				this.current++;
			}
			synchronized (this) {
				// A queue replaced during the pass is kept, and the outer loop restarts on it
				// unless stopped.
				if (!queue_has_changed)
					queue = null; // we processed the complete queue
			}
		}
	}
}
