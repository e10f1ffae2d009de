/*
 * Holds one Middleware and turns job inputs into the matching JDFWriter, either an LBGridJDFWriter
 * or an OurGridJDFWriter. Each writer builds its whole description inside its constructor, so a
 * writer returned by createJDFWriter is ready for writeJDF.
 */
package lbg.simulator.tools.jdf;

import java.util.Iterator;

import lbg.common.exception.GridException;

public class JDFWriterFactory {

	private final Middleware m;
	
	private final boolean upload_jar_dep;
	
	public JDFWriterFactory(Middleware m, boolean upload_jar_dep) throws GridException {
		// Rejected here so that a bad factory fails at construction rather than at the switch in
		// createJDFWriter.
		if (m == null) throw new GridException("JDFWriterFactory(): illegal middleware");
		this.m = m;
		this.upload_jar_dep = upload_jar_dep;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("[JDFWriterFactory] Middleware=");
		sb.append(m);
		return sb.toString();
	}

	public JDFWriter createJDFWriter(String job_label, String scenario_complete_filename, String jar_complete_filename, Iterator<String> scenarii, String main_class) throws GridException {
		switch(m) {
		case OURGRID:
			// OURGRID writers always get true here, so dependency JARs are staged with every task
			// whatever upload_jar_dep holds.
			return (new OurGridJDFWriter(job_label, scenario_complete_filename, jar_complete_filename, scenarii, main_class, true));
		case LBGRID:
			return (new LBGridJDFWriter(job_label, scenario_complete_filename, jar_complete_filename, scenarii, main_class, upload_jar_dep));
		// Reached only by a Middleware constant that has no case above.
		default:
			throw new GridException("createJDFWriter(): unsupported middleware");
		}
	}
	
}
