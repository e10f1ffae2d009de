/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package com.aelitis.azureus.core;

/**
 * Creates the one core of the JVM and gives it back.
 */
public class AzureusCoreFactory {

	private static AzureusCore singleton;

	/** Creates the core; fails if one exists. */
	public static synchronized AzureusCore create() {
		if (singleton != null)
			throw new AzureusCoreException("core already created");
		singleton = new AzureusCore();
		return singleton;
	}

	/** The core; fails if none was created. */
	public static synchronized AzureusCore getSingleton() {
		if (singleton == null)
			throw new AzureusCoreException("core not created");
		return singleton;
	}
}
