/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.global;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.core3.torrent.TOTorrent;
import org.gudy.azureus2.core3.torrent.TOTorrentException;

/**
 * The downloads of this JVM, in creation order.
 */
public class GlobalManager {

	private final List<DownloadManager> managers = new ArrayList<DownloadManager>();

	/** Records a download; done by the factory. */
	public synchronized void addDownloadManager(DownloadManager manager) {
		managers.add(manager);
	}

	/** A snapshot of the recorded downloads. */
	public synchronized List<DownloadManager> getDownloadManagers() {
		return new ArrayList<DownloadManager>(managers);
	}

	/**
	 * Forgets a download.
	 * @throws GlobalManagerDownloadRemovalVetoException if it is neither stopped nor in error
	 */
	public synchronized void removeDownloadManager(DownloadManager manager)
			throws GlobalManagerDownloadRemovalVetoException {
		int state = manager.getState();
		if (state != DownloadManager.STATE_STOPPED && state != DownloadManager.STATE_ERROR)
			throw new GlobalManagerDownloadRemovalVetoException("download must be stopped before removal (state " + state + ")");
		managers.remove(manager);
	}

	/** The first recorded download of that torrent, or null. */
	public synchronized DownloadManager getDownloadManager(TOTorrent torrent) {
		try {
			byte[] hash = torrent.getHash();
			for (DownloadManager manager : managers)
				if (manager.getTorrent() != null && Arrays.equals(hash, manager.getTorrent().getHash()))
					return manager;
		}
		catch (TOTorrentException e) {
		}
		return null;
	}
}
