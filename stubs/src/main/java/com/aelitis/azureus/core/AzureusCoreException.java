/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package com.aelitis.azureus.core;

/**
 * Thrown when the core is missing or created twice.
 */
public class AzureusCoreException extends RuntimeException {

	static final long serialVersionUID = 1L;

	public AzureusCoreException(String message) {
		super(message);
	}
}
