/*
 * Holds one global mean time between failures for a Resource; the sole constructor works only in
 * simulation mode and throws otherwise. The value must be zero or more, and format and toString
 * render it as a single MTBF = value line.
 */
package lbg.resource.config;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;

/**
 * Resource Reliability configuration
 */

public class ResourceReliabilityConfiguration {
	

	// Global mean time between failures
	private int MTBF;
	
	
	
	public ResourceReliabilityConfiguration(int mtbf) throws GridException {
		if(LightweightBarteringGrid.getMode() != VirtualizationLevel.SIM_MODE) throw new GridException("ResourceReliabilityConfiguration(): wrong constructor");
		
		// Zero is accepted: mtbf 0 passes, while -1 throws here before checkProperties runs the
		// same test.
		if(mtbf < 0) throw new GridException("ResourceReliabilityConfiguration(): illegal mean time between failures");

		this.MTBF = mtbf;

		checkProperties();
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[ResourceReliabilityConfiguration]");
		sb.append(this.format(true));
		return sb.toString();
	}
	
	
	public String format(boolean log_format) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n");

		if (log_format) sb.append("  ->  ");		
		sb.append("MTBF = ");
		sb.append(this.MTBF);
		
		return sb.toString();
	}
	
	
	
	public int MTBF() {
		return MTBF;
	}
	

	private void checkProperties() throws GridException {
		if (MTBF < 0) throw new GridException("checkProperties(): illegal mean time between failures");
	}
	
}
