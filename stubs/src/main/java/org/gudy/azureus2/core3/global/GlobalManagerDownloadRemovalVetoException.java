/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.global;

/**
 * Refuses to remove a download that is still active.
 */
public class GlobalManagerDownloadRemovalVetoException extends Exception {

	static final long serialVersionUID = 1L;

	public GlobalManagerDownloadRemovalVetoException(String message) {
		super(message);
	}
}
