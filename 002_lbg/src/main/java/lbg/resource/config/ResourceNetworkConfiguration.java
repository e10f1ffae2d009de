/*
 * Holds the network endpoints of a Resource: its own host and port, its owner Peer's host and
 * port, and the BitTorrent and FTP data ports. The Properties constructor reads all six values and
 * then runs checkProperties, which may fill in the Resource host name and rejects empty hosts and
 * any port that CommonNetHandling.isValidPort refuses. The simulation-mode constructor sets fixed
 * values and skips those checks. format writes each setting as one key = value line.
 */
package lbg.resource.config;

import java.util.Properties;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.net.CommonNetHandling;

/**
 * Resource network related configuration
 */

public class ResourceNetworkConfiguration {

	// Resource hostname
	private String RESOURCE_HOSTNAME;
	// Resource port
	private int RESOURCE_PORT;
	// owner Peer hostname
	private String PEER_HOST;
	// owner Peer port
	private int PEER_PORT;
	// BitTorrent data port
	private int BITTORRENT_DATA_PORT;
	// FTP data port
	private int FTP_DATA_PORT;
	
	
	
	
	public ResourceNetworkConfiguration(Properties props) throws GridException {
		if (props == null) throw new GridException("ResourceNetworkConfiguration(): illegal Properties");
		
		this.RESOURCE_HOSTNAME = CommonStringHandling.loadProperty("RESOURCE_HOSTNAME", props);
		// Port text is parsed by loadInt and only then validated by checkProperties, so a bad port
		// surfaces as a GridException at the end of the constructor.
		this.RESOURCE_PORT = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("RESOURCE_PORT", props));
		
		this.PEER_HOST = CommonStringHandling.loadProperty("PEER_HOST", props);
		this.PEER_PORT = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("PEER_PORT", props));
		
		this.BITTORRENT_DATA_PORT = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("BITTORRENT_DATA_PORT", props));
		this.FTP_DATA_PORT = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("FTP_DATA_PORT", props));

		checkProperties();
	}
	
	
	
	public ResourceNetworkConfiguration() throws GridException {
		// Usable in simulation mode; any other mode throws before any field is set.
		if(LightweightBarteringGrid.getMode() != VirtualizationLevel.SIM_MODE) throw new GridException("ResourceDataConfiguration(): wrong constructor");
		
		// Fixed values: all four ports get the same number, and no validation runs on this path.
		RESOURCE_HOSTNAME = "worker.fakedomain.matrix";
		RESOURCE_PORT = 31337;
		PEER_HOST = "peer.fakedomain.matrix";
		PEER_PORT = 31337;
		BITTORRENT_DATA_PORT = 31337;
		FTP_DATA_PORT = 31337;
	}
	
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[ResourceNetworkConfiguration]");
		sb.append(this.format(true));
		return sb.toString();
	}
	
	
	/**
	 * The last line has no trailing newline, so text appended after format continues on the
	 * FTP_DATA_PORT line.
	 */
	public String format(boolean log_format) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n");

		if (log_format) sb.append("  ->  ");		
		sb.append("RESOURCE_HOSTNAME = ");
		sb.append(this.RESOURCE_HOSTNAME);
		sb.append("\n");

		if (log_format) sb.append("  ->  ");		
		sb.append("RESOURCE_PORT = ");
		sb.append(this.RESOURCE_PORT);
		sb.append("\n");

		if (log_format) sb.append("  ->  ");		
		sb.append("PEER_HOST = ");
		sb.append(this.PEER_HOST);
		sb.append("\n");

		if (log_format) sb.append("  ->  ");		
		sb.append("PEER_PORT = ");
		sb.append(this.PEER_PORT);
		sb.append("\n");

		if (log_format) sb.append("  ->  ");		
		sb.append("BITTORRENT_DATA_PORT = ");
		sb.append(this.BITTORRENT_DATA_PORT);
		sb.append("\n");

		if (log_format) sb.append("  ->  ");		
		sb.append("FTP_DATA_PORT = ");
		sb.append(this.FTP_DATA_PORT);
		
		return sb.toString();
	}
	
	
	
	public String hostname() {
		return RESOURCE_HOSTNAME;
	}
	

	public int resourcePort() {
		return RESOURCE_PORT;
	}
	

	/**
	 * Returns the owner Peer's host name; the Resource's own host name comes from hostname().
	 */
	public String HOST() {
		return PEER_HOST;
	}
	

	public int peerPort() {
		return PEER_PORT;
	}
	

	public int btDataPort() {
		return BITTORRENT_DATA_PORT;
	}
	

	public int ftpDataPort() {
		return FTP_DATA_PORT;
	}
	
	
	private void checkProperties() throws GridException {
		// A null RESOURCE_HOSTNAME falls back to the local host name from CommonNetHandling, while
		// an empty string is kept and then fails the next check. Because this step writes the
		// field, hostname() reflects the fallback only after checkProperties has run, which the
		// Properties constructor does before returning.
		if (RESOURCE_HOSTNAME == null) RESOURCE_HOSTNAME = CommonNetHandling.getLocalHostName();
		if (RESOURCE_HOSTNAME == null || RESOURCE_HOSTNAME.length() < 1) 
			throw new GridException("checkProperties(): illegal Resource hostname");
	
		if (!CommonNetHandling.isValidPort(RESOURCE_PORT)) 
			throw new GridException("checkProperties(): illegal Resource port");
		
		// The Peer host has no fallback: null or empty throws.
		if (PEER_HOST == null || PEER_HOST.length() < 1) 
			throw new GridException("checkProperties(): illegal owner Peer hostname");
		
		if (!CommonNetHandling.isValidPort(PEER_PORT)) 
			throw new GridException("checkProperties(): illegal owner Peer port");

		if (!CommonNetHandling.isValidPort(BITTORRENT_DATA_PORT)) 
			throw new GridException("checkProperties(): illegal BitTorrent data port");

		if (!CommonNetHandling.isValidPort(FTP_DATA_PORT)) 
			throw new GridException("checkProperties(): illegal FTP data port");
	}
	
}
