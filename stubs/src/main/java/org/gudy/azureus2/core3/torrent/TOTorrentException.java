/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.torrent;

/**
 * A torrent could not be created, read or written.
 */
public class TOTorrentException extends Exception {

	static final long serialVersionUID = 1L;

	public TOTorrentException(String message) {
		super(message);
	}

	public TOTorrentException(String message, Throwable cause) {
		super(message, cause);
	}
}
