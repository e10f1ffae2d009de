/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package com.aelitis.azureus.core;

import org.gudy.azureus2.core3.global.GlobalManager;

/**
 * The core: owns the global manager of this JVM's downloads.
 */
public class AzureusCore {

	private final GlobalManager global_manager = new GlobalManager();
	private boolean started;

	AzureusCore() {
	}

	/** Starts the core; a core starts once. */
	public synchronized void start() {
		if (started)
			throw new AzureusCoreException("core already started");
		started = true;
	}

	public GlobalManager getGlobalManager() {
		return global_manager;
	}
}
