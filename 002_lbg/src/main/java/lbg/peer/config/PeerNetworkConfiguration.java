/*
 * Holds a peer's network settings: its hostname, seven server ports, the host and port of the
 * resource Search Service, and a web port fixed at 50119. The real-life constructor reads every
 * value except the web port from Properties. The simulator-only constructor uses the local host
 * name for both hostnames and 24 for every port. Both constructors end with checkProperties, which
 * throws GridException at the first empty hostname or at any port that
 * CommonNetHandling.isValidPort rejects, so no instance exists with such values. toString and
 * format render the settings for logs. SEARCH_HOSTNAME and SEARCH_PORT are read through their
 * public fields, since they have no accessors.
 */
package lbg.peer.config;

import java.util.Properties;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.net.CommonNetHandling;

public class PeerNetworkConfiguration {

	// Peer hostname (or IP address)
	private final String PEER_HOSTNAME;
	// Server port for Peer connections
	private final int PEER_PORT;
	// Server port for Resource transactions
	private final int RESOURCE_PORT;
	// Server port for User connections
	private final int USER_PORT;
	// Tracker server port for BitTorrent connections
	private final int BITTORRENT_TRACKER_PORT;
	// Server port for BitTorrent data
	private final int BITTORRENT_DATA_PORT;
	// Server port for FTP transfers
	private final int FTP_DATA_PORT;
	// Server port for FTP connections
	private final int FTP_REQUEST_PORT;
	// Web server port for web interface access
	public final int WEB_PORT = 50119;
	
	// Hostname (or IP address) of resource Search Service
	public final String SEARCH_HOSTNAME;
	// Port on which the resource Search Service listens
	public final int SEARCH_PORT;
	
	
	/**
	 * Real-life mode constructor
	 * @param 	props	Properties from cfg file
	 * @throws 	GridException
	 */
	public PeerNetworkConfiguration(Properties props) throws GridException {
		
		// A null Properties is rejected before any key is read.
		if (props == null) {
			throw new GridException("PeerNetworkConfiguration(): illegal Properties");
		}
		
		// Values are only stored here. All validation waits for checkProperties at the end,
		// because it reads the fields, so every field must be assigned first.
		PEER_HOSTNAME = CommonStringHandling.loadProperty("PEER_HOSTNAME", props);
		PEER_PORT = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("PEER_PORT", props));
		RESOURCE_PORT = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("RESOURCE_PORT", props));
		USER_PORT = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("USER_PORT", props));
		BITTORRENT_TRACKER_PORT = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("BITTORRENT_TRACKER_PORT", props));
		BITTORRENT_DATA_PORT = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("BITTORRENT_DATA_PORT", props));
		FTP_DATA_PORT = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("FTP_DATA_PORT", props));
		FTP_REQUEST_PORT = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("FTP_REQUEST_PORT", props));
		// The Search Service location comes from the same file as the peer's own ports.
		SEARCH_HOSTNAME = CommonStringHandling.loadProperty("SEARCH_HOSTNAME", props);
		SEARCH_PORT = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("SEARCH_PORT", props));
		
		checkProperties();
	}
	

	/**
	 * Simulator mode constructor
	 * @throws GridException
	 */
	public PeerNetworkConfiguration() throws GridException {
		
		// This constructor works only in simulator mode and throws before any field is assigned.
		if (LightweightBarteringGrid.getMode() != VirtualizationLevel.SIM_MODE) {
			throw new GridException("PeerNetworkConfiguration(): wrong constructor");
		}
		
		// Both hostnames get the same local host name. If that name comes back null or empty,
		// checkProperties throws.
		PEER_HOSTNAME = CommonNetHandling.getLocalHostName();
		// All seven server ports share the value 24. They still go through isValidPort, so
		// simulator construction succeeds only if 24 counts as a valid port.
		PEER_PORT = 24; RESOURCE_PORT = 24; USER_PORT = 24; BITTORRENT_TRACKER_PORT = 24;
		BITTORRENT_DATA_PORT = 24; FTP_DATA_PORT = 24; FTP_REQUEST_PORT = 24;
		SEARCH_HOSTNAME = CommonNetHandling.getLocalHostName();
		SEARCH_PORT = 24;
		
		checkProperties();
	}
	
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("[PeerNetworkConfiguration]");
		sb.append(format(true));
		
		return sb.toString();
	}
	
	/**
	 * Writes each field on its own line, each line preceded by a newline, so the result starts
	 * with "\n" and has no trailing newline. With log_format true, every line gets the "  ->  "
	 * prefix used by toString. The web port is not included.
	 */
	public String format(boolean log_format) {
		
		StringBuilder sb = new StringBuilder();

		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("PEER_HOSTNAME            = ");
		sb.append(PEER_HOSTNAME);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("PEER_PORT                = ");
		sb.append(PEER_PORT);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("RESOURCE_PORT            = ");
		sb.append(RESOURCE_PORT);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("USER_PORT                = ");
		sb.append(USER_PORT);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("BITTORRENT_TRACKER_PORT  = ");
		sb.append(BITTORRENT_TRACKER_PORT);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("BITTORRENT_DATA_PORT     = ");
		sb.append(BITTORRENT_DATA_PORT);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("FTP_DATA_PORT            = ");
		sb.append(FTP_DATA_PORT);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("FTP_REQUEST_PORT         = ");
		sb.append(FTP_REQUEST_PORT);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("SEARCH_HOSTNAME          = ");
		sb.append(SEARCH_HOSTNAME);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("SEARCH_PORT              = ");
		sb.append(SEARCH_PORT);
		
		return sb.toString();
	}
	
	public String hostname() {
		return PEER_HOSTNAME;
	}
	public int peerPort() {
		return PEER_PORT;
	}
	public int resourcePort() {
		return RESOURCE_PORT;
	}
	public int userPort() {
		return USER_PORT;
	}
	public int btTrackerPort() {
		return BITTORRENT_TRACKER_PORT;
	}
	public int btDataPort() {
		return BITTORRENT_DATA_PORT;
	}
	public int ftpDataPort() {
		return FTP_DATA_PORT;
	}
	public int ftpRequestPort() {
		return FTP_REQUEST_PORT;
	}
	/**
	 * Returns the fixed 50119 in both modes. It is never read from Properties and never validated.
	 */
	public int webPort() {
		return WEB_PORT;
	}
	
	
	/*
	 * Utils
	 */
	
	
	/**
	 * Check data inserted in Properties
	 * @throws GridException
	 */
	private void checkProperties() throws GridException {
		
		// Checks run in the order the fields are declared, and the first failure throws. A config
		// with both a bad hostname and a bad port reports only the hostname.
		if ((PEER_HOSTNAME == null) || (PEER_HOSTNAME.length() < 1)) {
			throw new GridException("checkProperties(): illegal Peer hostname");
		}
		if (!CommonNetHandling.isValidPort(PEER_PORT)) {
			throw new GridException("checkProperties(): illegal Peer port");
		}
		if (!CommonNetHandling.isValidPort(RESOURCE_PORT)) {
			throw new GridException("checkProperties(): illegal Resource port");
		}
		if (!CommonNetHandling.isValidPort(USER_PORT)) {
			throw new GridException("checkProperties(): illegal User port");
		}
		if (!CommonNetHandling.isValidPort(BITTORRENT_TRACKER_PORT)) {
			throw new GridException("checkProperties(): illegal BitTorrent tracker port");
		}
		if (!CommonNetHandling.isValidPort(BITTORRENT_DATA_PORT)) {
			throw new GridException("checkProperties(): illegal BitTorrent data port");
		}
		if (!CommonNetHandling.isValidPort(FTP_DATA_PORT)) {
			throw new GridException("checkProperties(): illegal FTP data port");
		}
		if (!CommonNetHandling.isValidPort(FTP_REQUEST_PORT)) {
			throw new GridException("checkProperties(): illegal FTP request port");
		}
		if ((SEARCH_HOSTNAME == null) || (SEARCH_HOSTNAME.length() < 1)) {
			throw new GridException("checkProperties(): illegal Peer hostname");
		}
		// The search port is validated last, after the search hostname check.
		if (!CommonNetHandling.isValidPort(SEARCH_PORT)) {
			throw new GridException("checkProperties(): illegal search port");
		}
		
	}
	
}
