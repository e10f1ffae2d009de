/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.util;

import java.util.Locale;

import org.gudy.azureus2.core3.download.DownloadManagerStats;

/**
 * Human-readable byte counts and rates.
 */
public class DisplayFormatters {

	private static final String[] UNITS = { "B", "KiB", "MiB", "GiB", "TiB" };

	/** The bytes received so far. */
	public static String formatDownloaded(DownloadManagerStats stats) {
		return formatByteCount(stats.getTotalDataBytesReceived());
	}

	public static String formatByteCountToKiBEtcPerSec(long bytes_per_second) {
		return formatByteCount(bytes_per_second) + "/s";
	}

	private static String formatByteCount(long bytes) {
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
	}
}
