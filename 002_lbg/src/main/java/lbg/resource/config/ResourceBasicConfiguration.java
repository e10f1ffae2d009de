/*
 * Holds a Resource's identifier and its power, either read from a Properties set or, in simulation
 * mode, passed in directly. Both constructors end with checkProperties, so any instance that is
 * built has a non-empty id and a power of at least 1. format renders both values, optionally
 * indented for logs, and toString prefixes that text with the class tag.
 */
package lbg.resource.config;

import java.util.Properties;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;

/**
 * Basic Resource configuration
 */

public class ResourceBasicConfiguration {
	
	
	// Hold the unique ID
	private String RESOURCE_ID;
	// power as normalized to the worst existing architecture in the grid
	private int RESOURCE_POWER; 
	
	
	
	
	public ResourceBasicConfiguration(Properties props) throws GridException {
		if (props == null) throw new GridException("ResourceBasicConfiguration(): illegal Properties");
		
		this.RESOURCE_ID = CommonStringHandling.loadProperty("RESOURCE_ID", props);
		// The power text is turned into an int by loadInt; whatever loadInt yields for missing or
		// bad text, a result below 1 is then rejected by checkProperties.
		this.RESOURCE_POWER = CommonStringHandling.loadInt(CommonStringHandling.loadProperty("RESOURCE_POWER", props));
		
		checkProperties();
	}
	
	
	
	public ResourceBasicConfiguration(String resource_id, int resource_power) throws GridException {
		// This constructor is meant for simulation mode; in any other mode it throws before
		// looking at its arguments.
		if(LightweightBarteringGrid.getMode() != VirtualizationLevel.SIM_MODE) throw new GridException("ResourceBasicConfiguration(): wrong constructor");
		
		// An empty id passes this test but is rejected by checkProperties at the end.
		if (resource_id == null) throw new GridException("ResourceBasicConfiguration(): illegal Resource id");
		if (resource_power < 1) throw new GridException("ResourceBasicConfiguration(): illegal Resource power");

		this.RESOURCE_ID = resource_id;
		this.RESOURCE_POWER = resource_power;
		
		checkProperties();
	}
	
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[ResourceBasicConfiguration]");
		sb.append(this.format(true));
		return sb.toString();
	}
	

	public String format(boolean log_format) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		
		// With log_format true each line gets the "  ->  " prefix, e.g. "\n  ->  RESOURCE_ID =
		// r1\n  ->  RESOURCE_POWER = 4"; false gives bare key = value lines.
		if (log_format) sb.append("  ->  ");		
		sb.append("RESOURCE_ID = ");
		sb.append(this.RESOURCE_ID);
		sb.append("\n");
		
		if (log_format) sb.append("  ->  ");		
		sb.append("RESOURCE_POWER = ");
		sb.append(this.RESOURCE_POWER);
		
		return sb.toString();
	}
	
	
	
	public String RESOURCE_ID() {
		return RESOURCE_ID;
	}
	

	public int RESOURCE_POWER() {
		return RESOURCE_POWER;
	}
	

	private void checkProperties() throws GridException {
		if (RESOURCE_ID == null || RESOURCE_ID.length() < 1) throw new GridException("checkProperties(): illegal Resource id");
		if (RESOURCE_POWER < 1) throw new GridException("checkProperties(): illegal Resource power");
	}
	
}
