package lbg.protocol.data;

import com.aelitis.azureus.core.AzureusCore;
import com.aelitis.azureus.core.AzureusCoreException;
import com.aelitis.azureus.core.AzureusCoreFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;

import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.core3.download.DownloadManagerFactory;
import org.gudy.azureus2.core3.download.DownloadManagerListener;
import org.gudy.azureus2.core3.torrent.TOTorrent;
import org.gudy.azureus2.core3.torrent.TOTorrentException;
import org.gudy.azureus2.core3.torrent.TOTorrentFactory;

/**
 * Grid data item holding a serialized {@link #torrent} that is downloaded
 * through the BitTorrent client when stored to a file.<br>
 * This data item wraps BitTorrent client behavior and is only functional when
 * instanciated with the BitTorrent backend.
 */
public class TorrentGridData extends GridData implements DownloadManagerListener {

    static final long serialVersionUID = -4028309881505044163L;

	/**
	 * The torrent, serialized as a map.
	 */
    private Map torrent;

    /**
	 * Has the value <code>null</code>, unless the torrent was previously
	 * downloaded.
	 */
	private File disk_file;

	private byte[] checksum;

	/**
	 * Transient, so after deserialization this is null until toFile creates a new manager.
	 */
	private transient DownloadManager dManager;

	/**
	 * @param id the user specific filename
	 * @param size the (average) data size or a simulation delay
	 * @param az_serialized_map the torrent serialized as a map
	 * @param checksum of the downloaded file
	 * @param manager the download Manager used for this GridData
	 * @throws GridException
	 * @see GridData#GridData(String,long)
	 */
	protected TorrentGridData(String id, long size, Map az_serialized_map,
			byte[] checksum, DownloadManager manager) throws GridException {
		super(id, size);
		torrent = az_serialized_map;
		disk_file = null; // does not exist till downloaded, for now
		this.checksum = checksum;
		dManager = manager;
	}

	@Override
	void setLocalFileCopy(File file) {
		// Once set, getInputStream reads this file without a prior toFile call.
		disk_file = file;
	}

	/**
	 * Downloads the item through BitTorrent to the given file
	 * and sets {@link #disk_file} to contain the correct path.
	 * 
	 * @see GridData#toFile(File)
	 */
	@Override
	public synchronized void toFile(File file) throws GridException {

		if (file == null)
			throw new GridException("TorrentGridData: null output file");

		// get Azureus instance for submitting the request
		AzureusCore core = null;
		try {
			// With no core available, this fails with a GridException before any file is written.
			core = AzureusCoreFactory.getSingleton();
		}
		catch (AzureusCoreException e) {
			throw new GridException("Core was not instanciated", e);
		}
		assert core != null;

		// save the torrent to disk, then create an empty data file if not
		// existant

		File torrent_file = new File(
				file.getAbsolutePath() +
				"_" + CommonMath.sampleUniformDist() +
				".torrent");

		// The random part keeps downloads of the same target from sharing a torrent file. For
		// example, "data.bin" becomes "data.bin_<random>.torrent". deleteOnExit removes it only
		// when the JVM ends.
		torrent_file.deleteOnExit();
		// An existing file with the generated name is refused, not overwritten.
		if (torrent_file.exists())
			throw new GridException(
					"Could not save torrent file before downloading " +
							id);

		try {
			TOTorrent t = TOTorrentFactory.deserialiseFromMap(torrent);
			t.serialiseToBEncodedFile(torrent_file);
		}
		catch (TOTorrentException e) {
			throw new GridException(
					"Could not save torrent file before downloading " +
							id, e);
		}

		// create the file that the download manager will write
		if (!file.exists()) {
			// An existing target file is kept as it is; the empty file is created only when
			// missing.
			try {
				FileOutputStream fos = new FileOutputStream(file);
				fos.close();
			}
			catch (IOException e) {
				throw new GridException(
						"Could not create file " +
								id + " before downloading");
			}
		}
		assert file.exists();

		// create a new download and store the path
		dManager = DownloadManagerFactory.create(core.getGlobalManager(),
				null,
				torrent_file.getAbsolutePath(), // the saved torrent file
				file.getAbsolutePath(), // the path of the downloaded data file
				0, // the initial state
				false,
				false,
				null,
				null);

		dManager.initialize();
		dManager.addListener(this);

		// wait for notify from the listener callbacks
		GridDataManager.DATALOGGER.finer("Started downloading " +
				id + " from BitTorrent");
		// Any listener event wakes this thread, so the state is read again on every pass, and the
		// loop ends once it reaches STATE_SEEDING or beyond. wait releases this object's monitor,
		// which the synchronized callbacks need.
		while ((dManager.getState() < DownloadManager.STATE_SEEDING)) {
			try {
				wait();
			} catch (InterruptedException e){
				// nothing to do here
			}
			// start the download once it is ready
			if (dManager.getState() == DownloadManager.STATE_READY)
				dManager.startDownload();
		}
		// Removed before the result is inspected, so later events no longer take this object's
		// lock.
		dManager.removeListener(this);

		// download should be finished at this point
		switch (dManager.getState()) {
			// Both seeding and stopped count as success and record the file; an error reports the
			// manager's error details.
			case DownloadManager.STATE_SEEDING: // fall through
			case DownloadManager.STATE_STOPPED:
				disk_file = file;
				GridDataManager.DATALOGGER.finer(
						"Finished downloading " +
								id + " from BitTorrent");
				break;
			case DownloadManager.STATE_ERROR:
				throw new GridException("Could not download " +
						id + ": " + dManager.getErrorDetails());
			default:
				throw new GridException("Could not download " +
						id + " for unknown reason");
		}
	}

	DownloadManager getDownloadManager() {
		return dManager;
	}

	@Override
	public byte[] getChecksum() throws GridException {
		// Returns the checksum given at construction, not one computed from the downloaded file.
		return checksum;
	}

	@Override
	public InputStream getInputStream() throws GridException {
		// Content exists only after toFile or setLocalFileCopy has set disk_file.
		if (disk_file == null)
			throw new GridException("File " + id + " was not retrieved");

		// if not: get the file that is now in path disk_file
		InputStream is = null;
		try {
			is = new FileInputStream(disk_file);
		}
		catch (FileNotFoundException e) {
			throw new GridException("Could not find file " + id, e);
		}

		return is;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TorrentGridData ");
		sb.append(torrent);
		if (disk_file != null) {
			sb.append(" at ");
			sb.append(disk_file.getAbsolutePath());
		} else
			sb.append(", not yet stored");
		return sb.toString();
	}

	/**
	 * Notifying all that a state has changed
	 */
	public synchronized void stateChanged(DownloadManager manager, int state) {
		processEvent();
	}

	/**
	 * Notifying all that download has finished
	 */
	public synchronized void downloadComplete(DownloadManager manager) {
		processEvent();
	}

	/**
	 * Notifying all that completion has changed
	 */
	public synchronized void completionChanged(DownloadManager manager,
			boolean bCompleted) {
		processEvent();
	}

	/**
	 * Notifying all that position has changed
	 */
	public synchronized void positionChanged(DownloadManager download,
			int oldPosition, int newPosition) {
		processEvent();
	}

	/**
	 * Notifying all that file priority has changed
	 */
	public synchronized void filePriorityChanged(DownloadManager download,
			DiskManagerFileInfo file) {
		processEvent();
	}

	/**
	 * Wakes up the thread waiting in {@link #toFile(File)}.
	 */
	private void processEvent() {
		// Every caller is synchronized on this object, as notifyAll requires.
		notifyAll();
	}
}
