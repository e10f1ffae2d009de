/*
 * Holds a Resource's cache directory, an optional statistics directory and a supplying cache
 * capacity. The Properties constructor reads all three and validates them through checkProperties.
 * The simulation-mode constructor sets only the capacity and leaves both directories null. format
 * prints the cache directory and the capacity, so STATS_DIR is reached through its getter.
 */
package lbg.resource.config;

import java.util.Properties;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;

/**
 * Resource meta data configuration
 */

public class ResourceDataConfiguration {
	
	
	// Resource cache directory
	private final String CACHE_DIR;
	// Resource statistics directory (optional)
	private final String STATS_DIR;
	// Resource Supplying cache capacity
	private int SUPPLYING_CACHE_CAPACITY;
	
	
	
	public ResourceDataConfiguration(Properties props) throws GridException {
		if (props == null) throw new GridException("ResourceDataConfiguration(): illegal Properties");
		
		this.CACHE_DIR = CommonStringHandling.loadProperty("CACHE_DIR", props);
		this.STATS_DIR = CommonStringHandling.loadProperty("STATS_DIR", props);
		String candidate_capacity = CommonStringHandling.loadProperty("SUPPLYING_CACHE_CAPACITY", props);
		// A missing or empty capacity becomes -1, which checkProperties lets through; non-numeric
		// text such as "abc" makes Integer.parseInt throw NumberFormatException, which is not a
		// GridException.
		this.SUPPLYING_CACHE_CAPACITY = (candidate_capacity != null && candidate_capacity.length() != 0) ? 
				Integer.parseInt(candidate_capacity) : -1;
		
		checkProperties();
	}
	
	
	
	public ResourceDataConfiguration(int SUPPLYING_CACHE_CAPACITY) throws GridException {
		// Usable in simulation mode; any other mode throws here.
		if(LightweightBarteringGrid.getMode() != VirtualizationLevel.SIM_MODE) throw new GridException("ResourceDataConfiguration(): wrong constructor");
		
		// Here 0 and above are accepted and checkProperties is not run, so the -1-or-at-least-1
		// rule of the Properties path does not apply and CACHE_DIR stays null.
		if (SUPPLYING_CACHE_CAPACITY < 0) throw new GridException("ResourceDataConfiguration(): illegal Supplying cache capacity");
		
		this.CACHE_DIR = null;
		this.STATS_DIR = null;
		this.SUPPLYING_CACHE_CAPACITY = SUPPLYING_CACHE_CAPACITY;
	}
	
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[ResourceDataConfiguration]");
		sb.append(this.format(true));
		return sb.toString();
	}
	
	
	public String format(boolean log_format) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		
		if (log_format) sb.append("  ->  ");		
		sb.append("CACHE_DIR = ");
		sb.append(this.CACHE_DIR);
		sb.append("\n");
		
		if (log_format) sb.append("  ->  ");		
		sb.append("SUPPLYING_CACHE_CAPACITY = ");
		sb.append(this.SUPPLYING_CACHE_CAPACITY);
		
		return sb.toString();
	}
	
	
	
	public String CACHE_DIR() {
		return CACHE_DIR;
	}
	

	public String STATS_DIR() {
		return STATS_DIR;
	}
	

	public int SUPPLYING_CACHE_CAPACITY() {
		return SUPPLYING_CACHE_CAPACITY;
	}
	

	private void checkProperties() throws GridException {
		// STATS_DIR is not checked and may stay null.
		if (CACHE_DIR == null || CACHE_DIR.length() < 1) throw new GridException("ResourceDataConfiguration(): illegal Resource cache directory");
		// The capacity must be -1 or at least 1: 0 and -5 throw, while -1 and 8 pass.
		if (SUPPLYING_CACHE_CAPACITY < 1 && SUPPLYING_CACHE_CAPACITY != -1) throw new GridException("ResourceDataConfiguration(): illegal Resource Supplying cache capacity");
	}
	
}
