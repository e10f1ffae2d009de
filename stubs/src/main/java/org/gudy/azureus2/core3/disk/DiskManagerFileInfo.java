/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.disk;

/**
 * A file of a download; named by the listener interface only.
 */
public interface DiskManagerFileInfo {
}
