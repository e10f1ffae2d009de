package lbg.common.net;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;

/**
 * Network common handling.
 * <p>
 * Abstract class common network handling provides some static methods
 * for common network tasks.
 */
public abstract class CommonNetHandling {
	/**
	 * Check for legal port value.
	 * 
	 * @param p
	 *        port value
	 * @return <code>true</code> iff port value is legal
	 */
	public static boolean isValidPort(int p) {
		// Port 0 is excluded, so the accepted range is 1 to 65535 inclusive.
		if ((p > 0) && (p < 65536))
			return true;
		else
			return false;
	} // isValidPort

	/**
	 * Get local host name.
	 * 
	 * @return local host name
	 * @throws GridException
	 *         input error
	 */
	public static String getLocalHostName()
	throws GridException {
		InetAddress addr = null;

		try {
			// Resolution failure of the local host is rethrown as GridException, so callers deal
			// with a single exception type.
			addr = InetAddress.getLocalHost();
		}
		catch (UnknownHostException e) {
			throw new GridException(e);
		}
		return addr.getHostName();
	} // getLocalHostName

	/**
	 * Load a URL at the given address.
	 * 
	 * @param target_url
	 *        target URL address
	 * @return corresponding URL resource
	 * @throws GridException
	 *         run-time error
	 */
	private static URL loadURL(String target_url)
	throws GridException {
		// A null address is reported as GridException, like a malformed one.
		if (target_url == null)
			throw new GridException("loadURL(): illegal target URL");

		URL url = null;

		try {
			url = new URL(target_url);
		}
		catch (MalformedURLException e) {
			throw new GridException(e);
		}

		return url;
	} // loadURL

	/**
	 * Safe load URL at the given address.
	 * 
	 * @param target_url
	 *        target URL address
	 * @return corresponding URL resource
	 */
	public static URL loadURLSafely(String target_url) {
		URL url = null;

		try {
			url = loadURL(target_url);
		}
		catch (GridException e) {
			// Null and malformed addresses both come back as null, so callers must test the
			// result.
			url = null;
		}
		return url;
	} // loadURLSafely

	/**
	 * Load a randomly chosen URL at a given target address.
	 * 
	 * @param target_url
	 *        target URL addresses
	 * @return randomly chosen corresponding URL resource
	 */
	public static URL loadRandomURLSafely(String[] target_url) {
		URL url = null;

		try {
			// The index is drawn between 0 and length - 1. A GridException from either the
			// sampling or the load yields null.
			int idx = CommonMath.sampleUniformDist(0, target_url.length - 1);
			url = loadURL(target_url[idx]);
		}
		catch (GridException e) {
			url = null;
		}

		return url;
	} // loadRandomURLSafely

	/**
	 * Get the number of cores on this host.
	 * 
	 * @return number of available cores
	 */
	public static int getCoresCount() {
		return Runtime.getRuntime().availableProcessors();
	} // getCoresCount
} // CommonNetHandling
