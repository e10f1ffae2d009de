/*
 * Contract for building a job description's text and file name, then saving it to disk.
 */
package lbg.simulator.tools.jdf;

import lbg.common.exception.GridException;

public interface JDFWriter {

	String getJDFFileName() throws GridException;
	
	String getJDFContent() throws GridException;

	void writeJDF() throws GridException;
	
}
