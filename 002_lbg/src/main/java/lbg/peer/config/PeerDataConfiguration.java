package lbg.peer.config;

import java.util.Properties;
import java.util.StringTokenizer;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.protocol.data.GridDataManager;
import lbg.simulator.config.GridConfiguration;

/**
 * Data and cache settings of a peer. Both constructors validate the cache directory and capacity
 * before returning.
 */
public class PeerDataConfiguration {

	// Cache directory
	private String CACHE_DIR;
	
	/*
	 *  Cache policy (hosting resources), as a set of flags.
	 *  0 stands for the no-hosting policy.
	 */
	private int DATA_HOST_POLICY;
	
	/*
	 *  Capacity of the Supplying Cache (-1 when not specified).
	 */
	private int SUPPLYING_CACHE_CAPACITY;
	
	/*
	 * Peer TTG policy
	 */
	private boolean PEER_TTG_POLICY;
	/*
	 * Peer storage affinity policy
	 */
	private boolean PEER_STORAGE_AFFINITY;
	
	/*
	 * Peer data replication policy
	 */
	private boolean PEER_DATA_REPLICATION;
	/*
	 * Ratio adjusting how resources are replicated by idle peers
	 */
	private float PEER_IDLE_REPLICATION_RATIO;
	
	
	/**
	 * Real-life mode constructor
	 * @param 	props	Properties from cfg file
	 * @throws 	GridException
	 */
	public PeerDataConfiguration(Properties props) throws GridException {
		
		if (props == null) {
			throw new GridException("PeerDataConfiguration(): illegal Properties");
		}

		CACHE_DIR = CommonStringHandling.loadProperty("CACHE_DIR", props);
		// This reads the raw property rather than going through loadProperty. An absent key gives
		// null, which buildHostPolicy turns into 0, the no-hosting policy.
		DATA_HOST_POLICY = buildHostPolicy(props.getProperty("DATA_HOST_POLICY"));

		String candidate_capacity = CommonStringHandling.loadProperty("SUPPLYING_CACHE_CAPACITY", props);
		// A missing or empty capacity becomes -1, meaning unspecified. Any other value must parse,
		// and must then be at least 1.
		if ((candidate_capacity == null) || (candidate_capacity.length() == 0)) {
			SUPPLYING_CACHE_CAPACITY = -1;
		} else {
			SUPPLYING_CACHE_CAPACITY = CommonStringHandling.loadInt(candidate_capacity);
		}
		PEER_TTG_POLICY = CommonStringHandling.loadBoolean(CommonStringHandling.loadProperty("PEER_TTG_POLICY", props));
		PEER_STORAGE_AFFINITY = CommonStringHandling.loadBoolean(CommonStringHandling.loadProperty("PEER_STORAGE_AFFINITY", props));
		PEER_DATA_REPLICATION = CommonStringHandling.loadBoolean(CommonStringHandling.loadProperty("PEER_DATA_REPLICATION", props));
		PEER_IDLE_REPLICATION_RATIO = CommonStringHandling.loadFloat(CommonStringHandling.loadProperty("PEER_IDLE_REPLICATION_RATIO", props));
		
		checkProperties();
	}
	

	/**
	 * Simulator mode constructor
	 * @param grid_config	Grid strategy configuration
	 * @param group_index	Index of the group to which this Peer belongs
	 * @throws GridException
	 */
	public PeerDataConfiguration(final GridConfiguration grid_config, final int group_index) throws GridException {
		
		if (LightweightBarteringGrid.getMode() != VirtualizationLevel.SIM_MODE) {
			throw new GridException("PeerDataConfiguration(): wrong constructor");
		}
		if (grid_config == null) {
			throw new GridException("PeerDataConfiguration(): illegal Grid Strategy configuration");
		}
		// The group index selects one entry from each per-group array below, so it must lie in [0,
		// size()).
		if ((group_index < 0) || (group_index >= grid_config.size())) {
			throw new GridException("PeerDataConfiguration(): illegal group index");
		}
		
		// The simulator uses a fixed cache directory, no hosting and an unspecified capacity. Only
		// the four policy values vary per group.
		CACHE_DIR = "/tmp/peer_cache_dir/";
		DATA_HOST_POLICY = 0;
		SUPPLYING_CACHE_CAPACITY = -1;
		PEER_TTG_POLICY = grid_config.PEER_TTG_POLICY()[group_index];
		PEER_STORAGE_AFFINITY = grid_config.PEER_STORAGE_AFFINITY()[group_index];
		PEER_DATA_REPLICATION = grid_config.PEER_DATA_REPLICATION()[group_index];
		PEER_IDLE_REPLICATION_RATIO = grid_config.PEER_IDLE_REPLICATION_RATIO()[group_index];
		
		checkProperties();
	}
	
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("[PeerDataConfiguration]");
		sb.append(format(true));
		
		return sb.toString();
	}
	
	public String format(boolean log_format) {
		
		StringBuilder sb = new StringBuilder();

		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("CACHE_DIR                    = ");
		sb.append(CACHE_DIR);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("DATA_HOST_POLICY             = ");
		sb.append(DATA_HOST_POLICY);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("SUPPLYING_CACHE_CAPACITY     = ");
		sb.append(SUPPLYING_CACHE_CAPACITY);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("PEER_TTG_POLICY              = ");
		sb.append(PEER_TTG_POLICY);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("PEER_STORAGE_AFFINITY        = ");
		sb.append(PEER_STORAGE_AFFINITY);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("PEER_DATA_REPLICATION        = ");
		sb.append(PEER_DATA_REPLICATION);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("PEER_IDLE_REPLICATION_RATIO  = ");
		sb.append(PEER_IDLE_REPLICATION_RATIO);
		
		return sb.toString();
	}
	
	public String CACHE_DIR() {
		return CACHE_DIR;
	}
	public int DATA_HOST_POLICY() {
		return DATA_HOST_POLICY;
	}
	public int SUPPLYING_CACHE_CAPACITY() {
		return SUPPLYING_CACHE_CAPACITY;
	}
	public boolean PEER_TTG_POLICY() {
		return PEER_TTG_POLICY;
	}
	public boolean PEER_STORAGE_AFFINITY() {
		return PEER_STORAGE_AFFINITY;
	}
	public boolean PEER_DATA_REPLICATION() {
		return PEER_DATA_REPLICATION;
	}
	public float PEER_IDLE_REPLICATION_RATIO() {
		return PEER_IDLE_REPLICATION_RATIO;
	}
	
	
	/*
	 * Utils
	 */
	

	/**
	 * Build data reception priority vector
	 * @param 	policy		Virgin policy
	 * @return	int[]		Code vector
	 * @throws 	GridException
	 */
	@Deprecated
	public static int[] buildRcvPolicy(final String policy) throws GridException {
		
		// A null policy returns null rather than throwing.
		if (policy == null) {
			return null;
		}
		
		// Commas may be surrounded by whitespace. An empty string gives one empty option, which is
		// unknown and throws.
		String[] options = policy.split("\\s*,\\s*");
		int[] prefs = new int[options.length + 1];
		// Slot 0 always holds SHARED_INLINE, so the vector is one longer than the option list. For
		// example, "TORRENT, FTP" gives [2, 0, 1].
		prefs[0] = GridDataManager.SHARED_INLINE;
		boolean has_torrent = false; boolean has_ftp = false;
		
		for (int i = 0; i < options.length; i++) {
			
			if (options[i].equals("INLINE")) {
				prefs[i + 1] = GridDataManager.SHARED_INLINE;
			}
			else {
				if (options[i].equals("TORRENT")) {
					prefs[i + 1] = GridDataManager.SHARED_TORRENT;
					has_torrent = true;
				}
				else {
					if (options[i].equals("FTP")) {
						prefs[i + 1] = GridDataManager.SHARED_FTP;
						has_ftp = true;
					}
					else {
						throw new GridException("Unknown reception policy: " + policy);
					}
				}
			}
		}
		
		// Repeats are kept, one slot each, but FTP and TORRENT must both appear at least once.
		// "INLINE,FTP" throws.
		if (has_ftp && has_torrent) {
			return prefs;
		}
		else {
			throw new GridException("Reception policy must include both FTP and TORRENT: you are forced to support both");
		}
	}
	
	/**
	 * Build data sharing policy overall value
	 * @param 	policy		Virgin policy
	 * @return	int    		Code
	 * @throws 	GridException
	 */
	private static int buildHostPolicy(String policy) throws GridException {
		
		int flags = 0;
		if ((policy != null) && !policy.equals("")) {
			// Tokens are not trimmed, so "TORRENT, FTP" fails on " FTP".
			StringTokenizer st = new StringTokenizer(policy, ",");
			while (st.hasMoreTokens()) {
				String tok = st.nextToken();
				if (tok.equals("TORRENT")) {
					// Flags are ORed, so repeats are harmless and order does not matter.
					// "TORRENT,FTP" gives HOST_TORRENT_TRACK | HOST_FTP = 7.
					flags |= GridDataManager.HOST_TORRENT_TRACK;
				}
				else {
					if (tok.equals("FTP")) {
						flags |= GridDataManager.HOST_FTP;
					}
					else {
						throw new GridException("Unknown sharing policy: " + policy);
					}
				}
			}
		}

		return flags;
	}
	
	
	/**
	 * Check data inserted in Properties
	 * @throws GridException
	 */
	private void checkProperties() throws GridException {
		
		if ((CACHE_DIR == null) || (CACHE_DIR.length() < 1)) {
			throw new GridException("PeerDataConfiguration(): illegal Peer cache directory");
		}
		// Capacity must be at least 1, or exactly -1 for unspecified. A capacity of 0 is rejected.
		if ((SUPPLYING_CACHE_CAPACITY < 1) && (SUPPLYING_CACHE_CAPACITY != -1)) {
			throw new GridException("PeerDataConfiguration(): illegal Resource Supplying cache capacity");
		}
		
	}
	
}
