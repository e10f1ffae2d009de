/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.download;

import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;

/**
 * Events of a download, delivered on the download event thread.
 */
public interface DownloadManagerListener {

	void stateChanged(DownloadManager manager, int state);

	void downloadComplete(DownloadManager manager);

	void completionChanged(DownloadManager manager, boolean completed);

	void positionChanged(DownloadManager download, int old_position, int new_position);

	void filePriorityChanged(DownloadManager download, DiskManagerFileInfo file);
}
