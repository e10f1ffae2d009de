/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.tracker.host.impl;

import org.gudy.azureus2.core3.tracker.host.TRHost;
import org.gudy.azureus2.core3.tracker.host.TRHostTorrent;

/**
 * A torrent that is published (passive) rather than hosted.
 */
public class TRHostTorrentPublishImpl extends TRHostTorrent {

	public TRHostTorrentPublishImpl(TRHost host, String key) {
		super(host, key);
	}
}
