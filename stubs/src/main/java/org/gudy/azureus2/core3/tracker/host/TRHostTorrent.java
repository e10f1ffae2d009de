/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.tracker.host;

/**
 * A torrent known to the tracker host; stopped until started.
 */
public class TRHostTorrent {

	private final TRHost host;
	private final String key;
	private boolean started;

	protected TRHostTorrent(TRHost host, String key) {
		this.host = host;
		this.key = key;
	}

	public synchronized void start() {
		started = true;
	}

	public synchronized void stop() {
		started = false;
	}

	/**
	 * Removes the torrent from its host.
	 * @throws TRHostTorrentRemovalVetoException if it is still started
	 */
	public synchronized void remove() throws TRHostTorrentRemovalVetoException {
		if (started)
			throw new TRHostTorrentRemovalVetoException("hosted torrent must be stopped before removal");
		host.forget(key);
	}
}
