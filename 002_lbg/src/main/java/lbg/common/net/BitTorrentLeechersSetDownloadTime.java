package lbg.common.net;

import lbg.common.exception.GridException;

/**
 * Download time for a set of BitTorrent leechers.
 * <p>
 * This class models the time T(s,n) required for downloading a file of
 * size s megabytes to a set of n BitTorrent leechers.
 * <p>
 * The leechers are hypothesized to have the same upload bandwidth
 * and network latency.
 */
public class BitTorrentLeechersSetDownloadTime {
	/**
	 * Default BitTorrent network latency in seconds.
	 */
	public static final double ALPHA_BT = 5;

	/**
	 * Default network sender upload bandwidth in megabytes/second.
	 */
	public static final double BETA_SENDER = 100.0 / 8;

	/**
	 * Get an instance of this class.
	 * 
	 * @throws GridException
	 *         input error
	 */
	public BitTorrentLeechersSetDownloadTime()
	throws GridException {
		super();
	} // BitTorrentLeechersSetDownloadTime

	// generic object methods

	/**
	 * Get a String representation of this BT leechers set model.
	 * 
	 * @return String representation
	 */
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("[BitTorrentLeechersSetDownloadTime]");
		return sb.toString();
	} // toString

	// prediction methods

	/**
	 * Predict the download time for a set of BitTorrent leechers using
	 * default parameters.
	 * 
	 * @param s
	 *        file size in megabytes
	 * @param n
	 *        number of leechers
	 * @return predicted download time in seconds
	 * @throws GridException input error
	 */
	public double myPredict(double s, int n)
	throws GridException {
		// Uses a fixed 20 s latency rather than ALPHA_BT, and splits the sender bandwidth over 2n
		// peers. For n = 10, beta = 12.5 / 20 = 0.625 MB/s. Since n is at least 1, beta stays
		// positive and passes the range check in predict.
		return predict(
		    s, n, 20.0, BETA_SENDER / (2 * n)); // lower bandwidth
	} // myPredict

	/**
	 * Predict the download time for a set of BitTorrent leechers using
	 * heuristic BT modelling.
	 * <p>
	 * The prediction is (alpha + ratio * s / beta) * log_ratio(n).
	 * 
	 * @param s
	 *        file size in megabytes
	 * @param n
	 *        number of leechers
	 * @param alpha
	 *        BT latency in seconds
	 * @param beta
	 *        upload bandwidth in megabytes/second
	 * @return predicted download time in seconds
	 * @throws GridException input error
	 */
	public double predict(double s, int n, double alpha, double beta)
	throws GridException {
		// Accepted ranges are s in (0, 2000], n in [1, 10000], alpha in [0, 1000] and beta in (0,
		// 2000]. Anything outside them throws before any arithmetic runs.
		if ((s <= 0) || s > 2000) {
			throw new GridException("predict(): illegal file size " + s
			    + " megabytes");
		}
		if ((n < 1) || (n > 10000)) {
			throw new GridException("predict(): illegal number of leechers " + n);
		}
		if ((alpha < 0) || alpha > 1000) {
			throw new GridException("predict(): illegal BT latency " + alpha);
		}
		if ((beta <= 0) || beta > 2000) {
			throw new GridException("predict(): illegal bandwidth " + beta
			    + " megabytes / second");
		}

		// The ratio appears twice: it scales the transfer term and is the base of the logarithm.
		final double ratio = 5; // assumed collaboration ratio
		double transfer_term = alpha + (ratio * s / beta);
		// This is the logarithm of n to base ratio. For n = 1 it is 0, so a single leecher is
		// predicted to take 0 s.
		double log_term = Math.log(n) / Math.log(ratio);

		// For s = 100, n = 25, alpha = 5 and beta = 12.5: (5 + 5 * 100 / 12.5) * 2 = 45 * 2 = 90
		// s.
		return transfer_term * log_term;
	} // predict

	/**
	 * BT leechers set download time testing method.
	 * <p>
	 * Get from command line the file size in megabytes and the leechers number.
	 * 
	 * @param args
	 *        run-time parameters
	 */
	public static void main(String[] args) {
		System.out.println("BT leechers set download time modelling\n");

		System.out.println("Usage: java " + BitTorrentLeechersSetDownloadTime
		    .class.getName() + " file_size leechers_number\n");

		try {
			BitTorrentLeechersSetDownloadTime bt_model
			    = new BitTorrentLeechersSetDownloadTime();

			// Both arguments are parsed as integers, so the command line accepts whole megabytes
			// only.
			int s = Integer.parseInt(args[0]);
			int n = Integer.parseInt(args[1]);

			double prediction = bt_model.myPredict(s, n);
			System.out.println("T(" + s + "," + n + ") = " + prediction);
		}
		catch (GridException e) {
			System.out.println(e);
			System.exit(1);
		}
	} // main
} // BitTorrentLeechersSetDownloadTime
