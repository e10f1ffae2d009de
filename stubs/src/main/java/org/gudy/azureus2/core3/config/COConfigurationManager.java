/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration parameters. They are recorded only: with no network, no port is opened.
 */
public class COConfigurationManager {

	private static final Map<String, Object> parameters = new HashMap<String, Object>();

	/** Nothing is read from disk. */
	public static synchronized void initialise() {
	}

	public static synchronized void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public static synchronized void setParameter(String name, boolean value) {
		parameters.put(name, value);
	}

	public static synchronized void setParameter(String name, int value) {
		parameters.put(name, value);
	}
}
