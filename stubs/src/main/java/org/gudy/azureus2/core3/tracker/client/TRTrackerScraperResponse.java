/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.tracker.client;

/**
 * Seed and peer counts of a torrent.
 */
public class TRTrackerScraperResponse {

	private final int seeds;
	private final int peers;

	public TRTrackerScraperResponse(int seeds, int peers) {
		this.seeds = seeds;
		this.peers = peers;
	}

	public int getSeeds() {
		return seeds;
	}

	public int getPeers() {
		return peers;
	}
}
