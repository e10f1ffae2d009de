/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.download;

import org.gudy.azureus2.core3.global.GlobalManager;

/**
 * Makes downloads and records them in the global manager.
 */
public class DownloadManagerFactory {

	/**
	 * @param global_manager where the download is recorded
	 * @param torrent_hash ignored (the hash is read from the torrent file)
	 * @param torrent_file the torrent file, read by initialize()
	 * @param data_file the file downloaded to, or seeded from if complete
	 * @param initial_state the state before initialize()
	 * @param persistent ignored
	 * @param for_seeding ignored
	 * @param file_priorities ignored
	 * @param adapter ignored
	 */
	public static DownloadManager create(GlobalManager global_manager, byte[] torrent_hash, String torrent_file,
			String data_file, int initial_state, boolean persistent, boolean for_seeding,
			Object file_priorities, Object adapter) {
		DownloadManager manager = new DownloadManager(global_manager, torrent_file, data_file, initial_state);
		global_manager.addDownloadManager(manager);
		return manager;
	}
}
