/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.torrent;

import java.io.File;
import java.net.URL;
import java.util.Map;

/**
 * Makes torrents from files and reads them back.
 */
public class TOTorrentFactory {

	/** A creator for the torrent of a regular file (directories are not supported here). */
	public static TOTorrentCreator createFromFileOrDirWithComputedPieceLength(File file, URL announce_url)
			throws TOTorrentException {
		if (file == null || !file.isFile())
			throw new TOTorrentException("not a regular file: " + file);
		return new TOTorrentCreator(file, announce_url);
	}

	public static TOTorrent deserialiseFromMap(Map<?, ?> map) throws TOTorrentException {
		if (map == null)
			throw new TOTorrentException("null torrent map");
		return new TOTorrent(TOTorrent.copy(map));
	}

	public static TOTorrent deserialiseFromBEncodedFile(File file) throws TOTorrentException {
		return TOTorrent.readBEncodedFile(file);
	}
}
