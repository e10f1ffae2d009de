/*
 * Middleware kinds for which JDFWriterFactory can create a writer.
 */
package lbg.simulator.tools.jdf;

public enum Middleware {

	LBGRID,
	
	OURGRID;
	
}
