/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.download;

/**
 * Transfer figures of a download.
 */
public class DownloadManagerStats {

	private long size;
	private long received;
	private long start_millis;
	private boolean complete;
	private boolean transferring;

	synchronized void setSize(long size) {
		this.size = size;
	}

	synchronized void transferStarted() {
		received = 0;
		start_millis = System.currentTimeMillis();
		transferring = true;
	}

	synchronized void received(long bytes) {
		received += bytes;
	}

	synchronized void transferEnded(boolean complete) {
		transferring = false;
		this.complete = complete;
	}

	synchronized void setComplete(boolean complete) {
		this.complete = complete;
	}

	/** Completion in thousandths. */
	public synchronized int getCompleted() {
		if (complete)
			return 1000;
		return size == 0 ? 0 : (int) (received * 1000 / size);
	}

	/** Bytes per second while a transfer runs, else 0. */
	public synchronized long getDataReceiveRate() {
		if (!transferring)
			return 0;
		long elapsed = Math.max(1, System.currentTimeMillis() - start_millis);
		return received * 1000 / elapsed;
	}

	/** Always 0: other downloads read the file directly, so nothing is sent. */
	public long getDataSendRate() {
		return 0;
	}

	public synchronized long getTotalDataBytesReceived() {
		return received;
	}
}
