/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.tracker.host;

import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.gudy.azureus2.core3.torrent.TOTorrent;
import org.gudy.azureus2.core3.torrent.TOTorrentException;
import org.gudy.azureus2.core3.tracker.host.impl.TRHostTorrentPublishImpl;

/**
 * The torrents this JVM's tracker knows, by torrent hash.
 */
public class TRHost {

	private final Map<String, TRHostTorrent> torrents = new HashMap<String, TRHostTorrent>();

	TRHost() {
	}

	/**
	 * Hosts a torrent, or gives back the entry of one already hosted with the same hash.
	 * @param persistent ignored
	 * @param passive whether the torrent is only published
	 */
	public synchronized TRHostTorrent hostTorrent(TOTorrent torrent, boolean persistent, boolean passive)
			throws TRHostException {
		String key;
		try {
			key = HexFormat.of().formatHex(torrent.getHash());
		}
		catch (TOTorrentException e) {
			throw new TRHostException("cannot hash torrent", e);
		}
		TRHostTorrent hosted = torrents.get(key);
		if (hosted == null) {
			hosted = passive ? new TRHostTorrentPublishImpl(this, key) : new TRHostTorrent(this, key);
			torrents.put(key, hosted);
		}
		return hosted;
	}

	/** The entry of a hosted torrent, or null. */
	public synchronized TRHostTorrent getHostTorrent(TOTorrent torrent) {
		try {
			return torrents.get(HexFormat.of().formatHex(torrent.getHash()));
		}
		catch (TOTorrentException e) {
			return null;
		}
	}

	synchronized void forget(String key) {
		torrents.remove(key);
	}
}
