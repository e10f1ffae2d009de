/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.gudy.azureus2.core3.global.GlobalManager;
import org.gudy.azureus2.core3.torrent.TOTorrent;
import org.gudy.azureus2.core3.torrent.TOTorrentException;
import org.gudy.azureus2.core3.torrent.TOTorrentFactory;
import org.gudy.azureus2.core3.tracker.client.TRTrackerScraperResponse;

/**
 * One download of a torrent's file. initialize() reads the torrent and checks the data file
 * (allocating, checking, then ready); startDownload() seeds at once if the file is complete,
 * otherwise copies the torrent's recorded file into it (downloading, finishing, seeding) or
 * goes to error. State changes are made by the calling thread; listeners hear of them on one
 * shared event thread, and a listener added is told the current state.
 */
public class DownloadManager {

	public static final int STATE_WAITING = 0;
	public static final int STATE_ALLOCATING = 20;
	public static final int STATE_CHECKING = 30;
	public static final int STATE_READY = 40;
	public static final int STATE_DOWNLOADING = 50;
	public static final int STATE_FINISHING = 55;
	public static final int STATE_SEEDING = 60;
	public static final int STATE_STOPPED = 70;
	public static final int STATE_ERROR = 100;

	private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "download-events");
		t.setDaemon(true);
		return t;
	});

	private final GlobalManager global_manager;
	private final String torrent_file;
	private final String data_file;
	private final List<DownloadManagerListener> listeners = new CopyOnWriteArrayList<DownloadManagerListener>();
	private final DownloadManagerStats stats = new DownloadManagerStats();

	private volatile int state;
	private volatile String error_details = "";
	private volatile TOTorrent torrent;
	private boolean complete;

	DownloadManager(GlobalManager global_manager, String torrent_file, String data_file, int initial_state) {
		this.global_manager = global_manager;
		this.torrent_file = torrent_file;
		this.data_file = data_file;
		this.state = initial_state;
	}

	/** Reads the torrent and checks the data file; ends ready, or in error. */
	public synchronized void initialize() {
		setState(STATE_ALLOCATING);
		try {
			torrent = TOTorrentFactory.deserialiseFromBEncodedFile(new File(torrent_file));
			stats.setSize(torrent.getSize());
			File data = new File(data_file);
			if (!data.exists())
				Files.createFile(data.toPath());
			setState(STATE_CHECKING);
			complete = data.length() == torrent.getSize() && Arrays.equals(sha1(data), torrent.getContentHash());
			stats.setComplete(complete);
			setState(STATE_READY);
		}
		catch (TOTorrentException | IOException e) {
			fail(e);
		}
	}

	/** Seeds a complete file, or fetches it first; does nothing unless ready. */
	public synchronized void startDownload() {
		if (state != STATE_READY)
			return;
		if (complete) {
			setState(STATE_SEEDING);
			return;
		}
		setState(STATE_DOWNLOADING);
		stats.transferStarted();
		File source = torrent.getSourceFile();
		try (InputStream in = Files.newInputStream(source.toPath());
				OutputStream out = Files.newOutputStream(new File(data_file).toPath())) {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				sha1.update(buffer, 0, n);
				stats.received(n);
			}
			if (!Arrays.equals(sha1.digest(), torrent.getContentHash()))
				throw new IOException(source + " does not match the torrent's hash");
		}
		catch (IOException | NoSuchAlgorithmException e) {
			stats.transferEnded(false);
			fail(e);
			return;
		}
		complete = true;
		stats.transferEnded(true);
		setState(STATE_FINISHING);
		for (DownloadManagerListener l : listeners) {
			deliver(l, () -> l.downloadComplete(this));
			deliver(l, () -> l.completionChanged(this, true));
		}
		setState(STATE_SEEDING);
	}

	/**
	 * Stops the download.
	 * @param state_after_stopping the state it ends in
	 * @param remove_torrent whether to delete the torrent file
	 * @param remove_data whether to delete the data file
	 */
	public synchronized void stopIt(int state_after_stopping, boolean remove_torrent, boolean remove_data) {
		if (remove_torrent)
			new File(torrent_file).delete();
		if (remove_data)
			new File(data_file).delete();
		setState(state_after_stopping);
	}

	public int getState() {
		return state;
	}

	public String getErrorDetails() {
		return error_details;
	}

	/** The torrent, once initialize() has read it. */
	public TOTorrent getTorrent() {
		return torrent;
	}

	public void addListener(DownloadManagerListener listener) {
		listeners.add(listener);
		deliver(listener, () -> listener.stateChanged(this, state));
	}

	public void removeListener(DownloadManagerListener listener) {
		listeners.remove(listener);
	}

	public String getTrackerStatus() {
		return torrent == null ? "no torrent" : "announce " + torrent.getAnnounceURL();
	}

	/** Seeding downloads of the same torrent in this JVM, other than this one. */
	public int getNbSeeds() {
		return count(true, false);
	}

	/** Active, unfinished downloads of the same torrent in this JVM, other than this one. */
	public int getNbPeers() {
		return count(false, false);
	}

	public DownloadManagerStats getStats() {
		return stats;
	}

	/** Seeds and peers of the same torrent in this JVM, this one included. */
	public TRTrackerScraperResponse getTrackerScrapeResponse() {
		return new TRTrackerScraperResponse(count(true, true), count(false, true));
	}

	private int count(boolean seeding, boolean include_self) {
		if (torrent == null)
			return 0;
		int n = 0;
		try {
			byte[] hash = torrent.getHash();
			for (DownloadManager m : global_manager.getDownloadManagers()) {
				if ((m == this && !include_self) || m.getTorrent() == null
						|| !Arrays.equals(hash, m.getTorrent().getHash()))
					continue;
				int s = m.getState();
				if (seeding ? s == STATE_SEEDING : s < STATE_SEEDING)
					n++;
			}
		}
		catch (TOTorrentException e) {
		}
		return n;
	}

	private void fail(Exception e) {
		error_details = e.toString();
		setState(STATE_ERROR);
	}

	private void setState(int new_state) {
		state = new_state;
		for (DownloadManagerListener l : listeners)
			deliver(l, () -> l.stateChanged(this, new_state));
	}

	/** Runs the event on the event thread if the listener is still registered then. */
	private void deliver(DownloadManagerListener listener, Runnable event) {
		events.execute(() -> {
			if (listeners.contains(listener))
				event.run();
		});
	}

	private static byte[] sha1(File file) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0)
				sha1.update(buffer, 0, n);
			return sha1.digest();
		}
		catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
