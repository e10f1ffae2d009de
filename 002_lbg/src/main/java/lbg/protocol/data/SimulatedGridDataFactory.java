package lbg.protocol.data;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.simulator.Scenario;

/**
 * Simple factory to create simulated {@link GridData}s with automatically
 * generated names built from the peer id and a salt, and sizes sampled by
 * {@link CommonMath#sampleRandomFileSize(String)}.
 */
public class SimulatedGridDataFactory {

	private final boolean random_salt;

	private final int max_files_in_bot;

	private int next_salt;

	/**
	 * @param rnd_salt if <code>true</code>, new files follow the simulator rng
	 * @param max_salt_value max number of supported files in the factory
	 * @throws GridException if the max_salt_value is negative
	 */
	public SimulatedGridDataFactory(boolean rnd_salt, int max_salt_value) throws GridException {
		// Zero is accepted, but such a factory then refuses every createSimulatedGridData call.
		if (max_salt_value < 0)
			throw new GridException("SimulatedGridDataFactory(): illegal maximum salt value");
		random_salt = rnd_salt;
		max_files_in_bot = max_salt_value;
		// Salts start at 1 in both modes.
		next_salt = 1;
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[SimulatedGridDataFactory]");
		return sb.toString();
	}

	/**
	 * @param peer_id
	 * @param suffix
	 * @throws GridException
	 * @see #createSimulatedGridData(String)
	 */
	public synchronized SimulatedGridData createSimulatedGridData(
			String peer_id, String suffix)
			throws GridException {
		// corner cases
		if (max_files_in_bot < 1)
			throw new GridException("createSimulatedGridData(): illegal access");
		// Checked before createFileName, so a call that fails here does not advance the salt.
		if (LightweightBarteringGrid.getMode() != VirtualizationLevel.SIM_MODE)
			throw new GridException("SimulatedGridData(): wrong constructor");
		if (peer_id == null)
			throw new GridException("createSimulatedGridData(): illegal Peer id");
		// regular case
		StringBuilder sb_filename = createFileName(peer_id);
		if (suffix != null)
			sb_filename.append(suffix);
		String filename = sb_filename.toString();
		// The size is sampled from the complete name, suffix included.
		long size = CommonMath.sampleRandomFileSize(filename);
		return new SimulatedGridData(filename, size);
	}

	/**
	 * Generates a simulated {@link GridData} belonging to the specified
	 * peer id, without a name suffix.
	 * 
	 * @param peer_id the filename is built accordingly
	 * @return a new bartering data item
	 * @throws GridException if something goes wrong
	 * @see #createSimulatedGridData(String, String)
	 */
	public synchronized SimulatedGridData createSimulatedGridData(String peer_id)
			throws GridException {
		return createSimulatedGridData(peer_id, null);
	}

	/**
	 * Generates a simulated array of {@link GridData}s to be associated with
	 * the bartering data interface, one data item per entry of the configured
	 * data per task.<br>
	 * Uses {@link #createSimulatedGridData(String, String)}.
	 * 
	 * @param consumer_peer_id the peer id of the tasks' consumer
	 * @return the simulated data
	 * @throws GridException
	 * @see #createSimulatedGridData(String, String)
	 */
	public synchronized GridData[][] createSimulatedGridDataArray(
			String consumer_peer_id) throws GridException {
		if (consumer_peer_id == null)
			throw new GridException("generateSimulatedGridData(): illegal Consumer Peer id");
		
		Scenario sc = LightweightBarteringGrid.getScenario();
		// One data item per configured entry; zero gives an empty array, and a negative value is
		// rejected.
		int size = sc.getGridConfiguration().DATA_PER_TASK(consumer_peer_id);
		if (size < 0)
			throw new GridException("generateSimulatedGridData(): illegal size");

		GridData[][] dataset = new GridData[size][];
		for (int i = 0; i < size; i++) {
			// Each row holds exactly one item with suffix "_0", "_1", ..., so names in one array
			// differ even when salts repeat.
			dataset[i] = new GridData[] {
					createSimulatedGridData(consumer_peer_id, "_" + Integer.toString(i)) };
		}

		return dataset;
	}

	/**
	 * Builds a file name from the peer id and the current salt, then moves
	 * on to the next salt (random or rotating modulo {@link #max_files_in_bot}).
	 * 
	 * @param peer_id the filename is built accordingly
	 * @return the file name
	 * @throws GridException if something goes wrong
	 * @see #max_files_in_bot
	 */
	private synchronized StringBuilder createFileName(String peer_id)
			throws GridException {
		StringBuilder sb_filename = new StringBuilder();
		// Name layout: peer id, ".simuser.simdata", zero-padded salt, then any suffix the caller
		// appends.
		sb_filename.append(peer_id);
		sb_filename.append(".simuser.simdata");
		// 1. max is an inclusive value, 2. it's a number, so we need leading
		// zeros
		sb_filename
				.append(CommonStringHandling.fillWithHeadingZerosLimit(
						next_salt, max_files_in_bot));
		if (random_salt) {
			// In random mode the next salt comes from sampleUniformDist(1, 8), whatever
			// max_files_in_bot is.
			next_salt = CommonMath.sampleUniformDist(1, 8);
		} else {
			next_salt++;
			// Rotating mode cycles through max_files_in_bot values; with max 3 the salts run 1, 2,
			// 0, 1, 2, 0.
			next_salt = next_salt % max_files_in_bot;
		}
		return sb_filename;
	}

	/**
	 * @param filename the file for which the random size will be created
	 * @return a random file size for the given file name
	 */
	private synchronized long createFileSize(String filename) throws GridException {
		if (filename == null)
			throw new GridException("createFileSize(): illegal file name");
		return CommonMath.sampleRandomFileSize(filename);
	}

}
