/*
 * Prints a one-line status report for an Azureus download each time the download manager fires one
 * of its listener events. One shared instance is handed out by getInstance. Every callback is
 * synchronized and delegates to reportDownload, which writes to the stream set by setPrintStream,
 * or to System.out until that is changed.
 */
package lbg.protocol.data;

import java.io.PrintStream;

import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.core3.download.DownloadManagerListener;
import org.gudy.azureus2.core3.download.DownloadManagerStats;
import org.gudy.azureus2.core3.util.DisplayFormatters;

public class AzureusListener implements DownloadManagerListener {

	private PrintStream out = System.out;
	private static AzureusListener instance = null;

	protected AzureusListener() {
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public synchronized static AzureusListener getInstance() {
		if (instance == null)
			instance = new AzureusListener();
		return instance;
	}

	public synchronized void setPrintStream(PrintStream ps) {
		this.out = ps;
	}

	public void reportDownload(DownloadManager manager) {
		StringBuilder msg = new StringBuilder();
		int state = manager.getState();

		// download manager state codes
		switch (state) {

		case DownloadManager.STATE_WAITING:
			msg.append("Waiting");
			break;

		case DownloadManager.STATE_ALLOCATING:
			msg.append("Allocating");
			break;

		case DownloadManager.STATE_CHECKING:
			msg.append("Checking");
			break;

		case DownloadManager.STATE_ERROR:
			// Only the error state appends extra details from the manager.
			msg.append("Error : " + manager.getErrorDetails());
			break;

		case DownloadManager.STATE_READY:
			msg.append("Ready");
			break;

		case DownloadManager.STATE_DOWNLOADING:
			msg.append("Downloading");
			break;

		case DownloadManager.STATE_FINISHING:
			msg.append("Finishing");
			break;

		case DownloadManager.STATE_SEEDING:
			msg.append("Seeding");
			break;

		case DownloadManager.STATE_STOPPED:
			msg.append("Stopped");
			break;

		// Codes outside the listed states are reported by their raw number.
		default:
			msg.append("Unknown state " + state);
		}

		msg.append(" (" + manager.getTrackerStatus() + ") "

		+ manager.getNbSeeds() + " seeds, " + manager.getNbPeers()
				+ " peers");

		DownloadManagerStats stats = manager.getStats();

		// getCompleted is split by ten into a whole part and a tenth digit, so a value of 457
		// prints as 45.7%.
		msg.append(


		"   " + stats.getCompleted() / 10 + "." + stats.getCompleted() % 10

		+ "% (" + DisplayFormatters.formatDownloaded(stats) + ")"

		+ " Down: "
				+ DisplayFormatters.formatByteCountToKiBEtcPerSec(stats
						.getDataReceiveRate()) + " Up: "
				+ DisplayFormatters.formatByteCountToKiBEtcPerSec(stats
						.getDataSendRate()));

		// Flushed after each line so reports appear at once, even on a buffered stream.
		out.print(msg.toString() + "\n");
		out.flush();

	}

	/**
	 * Each callback ignores its extra arguments and just reprints the whole status of the affected
	 * download.
	 */
	public synchronized void stateChanged(DownloadManager manager, int state) {
		reportDownload(manager);
	}

	public synchronized void downloadComplete(DownloadManager manager) {
		reportDownload(manager);
	}

	public synchronized void completionChanged(DownloadManager manager,
			boolean bCompleted) {
		reportDownload(manager);
	}

	public synchronized void positionChanged(DownloadManager download,

	int oldPosition, int newPosition) {
		reportDownload(download);
	}

	public synchronized void filePriorityChanged(DownloadManager manager,
			DiskManagerFileInfo file) {
		reportDownload(manager);
	}

}
