/*
 * Holds a peer's id, its search timeout and a flag for head-job-only scheduling, built either from
 * a Properties file or, in simulator mode only, from explicit arguments. Both constructors assign
 * all three final fields first and then call checkProperties, which reads those fields and throws
 * GridException on a bad id or timeout. toString puts a header before the output of format(true).
 */
package lbg.peer.config;

import java.util.Properties;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;

public class PeerBasicConfiguration {

	// Peer id
	private final String PEER_ID;
	// Peer search timeout
	public final int SEARCH_TIMEOUT;
	// Scheduling in simulator: scheduling involves only the head job
	public final boolean SCHEDULE_HEAD_JOB_ONLY;
	
	
	/**
	 * Real-life mode constructor
	 * @param 	props	Properties from cfg file
	 * @throws 	GridException
	 */
	public PeerBasicConfiguration(Properties props) throws GridException {
		
		if (props == null) {
			// A null Properties is rejected before any key is looked up.
			throw new GridException("PeerBasicConfiguration(): illegal Properties");
		}
		
		PEER_ID = CommonStringHandling.loadProperty("PEER_ID", props);
		SEARCH_TIMEOUT = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("SEARCH_TIMEOUT", props));
		// Real-life mode never schedules by head job only; only the simulator constructor sets
		// this to true.
		SCHEDULE_HEAD_JOB_ONLY = false;
		
		checkProperties();
	}
	
	
	/**
	 * Simulator mode constructor
	 * @param 	peer_id			Peer id
	 * @param 	search_timeout	Timeout for search operations
	 * @throws 	GridException
	 */
	public PeerBasicConfiguration(final String peer_id, final int search_timeout) throws GridException {
		
		// This constructor works only in simulator mode and throws before any field is assigned.
		if (LightweightBarteringGrid.getMode() != VirtualizationLevel.SIM_MODE) {
			throw new GridException("PeerBasicConfiguration(): wrong constructor");
		}
		if (peer_id == null) {
			throw new GridException("PeerBasicConfiguration(): illegal Peer id");
		}
		
		PEER_ID = peer_id;
		// The timeout gets no range check here; checkProperties rejects negative values such as -1
		// but accepts 0.
		SEARCH_TIMEOUT = search_timeout;
		SCHEDULE_HEAD_JOB_ONLY = true;

		checkProperties();
	}
	
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("[PeerBasicConfiguration]");
		sb.append(format(true));
		
		return sb.toString();
	}
	
	/**
	 * Writes each field on its own line, each line preceded by a newline, so the result starts
	 * with "\n" and has no trailing newline; log_format adds a "  ->  " prefix to every line.
	 */
	public String format(boolean log_format) {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("PEER_ID = ");
		sb.append(PEER_ID);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("SEARCH_TIMEOUT = ");
		sb.append(SEARCH_TIMEOUT);
		sb.append("\n");
		if (log_format) {
			sb.append("  ->  ");
		}
		sb.append("SCHEDULE_HEAD_JOB_ONLY = ");
		sb.append(SCHEDULE_HEAD_JOB_ONLY);
		
		return sb.toString();
	}

	public String PEER_ID() {
		return PEER_ID;
	}
	
	
	/*
	 * Utils
	 */
	
	
	/**
	 * Check data inserted in Properties
	 * @throws GridException
	 */
	private void checkProperties() throws GridException {
		
		// An empty id ("") fails just like a null one.
		if ((PEER_ID == null) || (PEER_ID.length() < 1)) {
			throw new GridException("checkProperties(): illegal Peer id");
		}
		if (SEARCH_TIMEOUT < 0) {
			throw new GridException("checkProperties(): illegal search timeout");
		}

	}
	
}
