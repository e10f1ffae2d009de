/*
 * Builds a job description for the OURGRID middleware from a scenario path, a JAR path and an
 * iterator of generated scenario file names. The constructor validates its arguments and derives
 * the names, then buildJDF drains the iterator and creates one OurGridTaskDescription per
 * scenario, holding its staged inputs, a shell command that runs the JAR on that scenario, and the
 * log file to fetch back. The rendered text and the .jdf name are cached for the getters and
 * writeJDF.
 */
package lbg.simulator.tools.jdf;

import java.util.ArrayList;
import java.util.Iterator;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.io.CommonStringHandling;

public class OurGridJDFWriter implements JDFWriter {
	
	private final boolean upload_jar_dep;

	/**
	 * Fetched once per writer; used both as extra staged inputs and as the -cp entries of every
	 * command.
	 */
	private final String[] jar_dependencies;
	
	private final String job_label;
	
	private final String scenario_complete_filename;
	
	private final String scenario_filename;
	
	private final String scenario_base_name;
	

	private final String jar_complete_filename;

	private final String jar_filename;
	

	/**
	 * Drained by buildJDF inside the constructor, so the caller's iterator is exhausted
	 * afterwards.
	 */
	private final Iterator<String> scenarii;

	private final ArrayList<TaskDescription> tasks_d;
	

	private String jdf_filename;

	private String jdf_content;
	
	
	protected OurGridJDFWriter(String job_label, String scenario_complete_filename, String jar_complete_filename, Iterator<String> scenarii, String main_class, boolean upload_jar_dep) throws GridException {
		
		if ((job_label == null) || (job_label.length() < 1)) throw new GridException("OurGridJDFWriter(): illegal Job label");
		
		// Requires at least five characters, so a bare ".txt" fails while "a.txt" passes; the JAR
		// check uses the same rule with ".jar".
		if ((scenario_complete_filename == null) || (scenario_complete_filename.length() < (".txt".length() + 1))) throw new GridException("OurGridJDFWriter(): illegal Scenario filename");
		
		if ((jar_complete_filename == null) || (jar_complete_filename.length() < (".jar".length() + 1))) throw new GridException("OurGridJDFWriter(): illegal JAR filename " + jar_complete_filename);

		// An empty iterator is rejected so that the job always holds at least one task.
		if ((scenarii == null) || (scenarii.hasNext() == false)) throw new GridException("OurGridJDFWriter(): illegal Scenarii");
		
		this.upload_jar_dep = upload_jar_dep;
		
		jar_dependencies = LightweightBarteringGrid.getJarDependencies();

		
		this.scenario_complete_filename = scenario_complete_filename;
		
		scenario_filename = CommonFileHandling.extractFileNameFromPath(this.scenario_complete_filename);
		
		this.scenario_base_name = CommonFileHandling.extractBaseFileNameFromFileName(scenario_filename, ".txt");
		
		
		this.jar_complete_filename = jar_complete_filename;
		
		this.jar_filename = CommonFileHandling.extractFileNameFromPath(this.jar_complete_filename);
		
		
		this.job_label = job_label;
		
		this.scenarii = scenarii;
		
		this.tasks_d = new ArrayList<TaskDescription>();
		
		// Must stay last, because buildJDF reads every field assigned above.
		buildJDF();
		
		
	}

	
	@Override
	public synchronized String toString() {

		final StringBuilder sb = new StringBuilder();

		sb.append("[OurGridJDFWriter]");

		return sb.toString();

	}

	
	public synchronized String getJDFContent() throws GridException {
		return jdf_content;
	}

	public synchronized String getJDFFileName() throws GridException {
		return jdf_filename;
	}
	
	public synchronized void writeJDF() throws GridException {

		// Saves under the bare .jdf name, which carries no directory from the scenario path.
		CommonFileHandling.writeFile(jdf_filename, jdf_content);

		System.out.println("Wrote Job Description File to " + jdf_filename);
		
	}

	
	private synchronized void buildJDF() throws GridException {

		//create list of task descriptions
		while (scenarii.hasNext() == true) {
		
			final String gen_sc_fn = scenarii.next();
			final TaskDescription task_d = new OurGridTaskDescription();
			
			// The JAR is staged with every task as its first input, ahead of the scenario.
			final String[] s_local_inputs = new String[2];
			s_local_inputs[0] = jar_filename;
			s_local_inputs[1] = gen_sc_fn;
			
			// When upload_jar_dep is true, the dependency JARs follow the JAR and the scenario in
			// the staged inputs.
			final String[] s_inputs = (upload_jar_dep == true) ? CommonStringHandling.mergeArrays(s_local_inputs, jar_dependencies) : s_local_inputs;	
			task_d.setInputs(s_inputs);
			
			
			final StringBuilder sb_cmd = new StringBuilder();
			// chmod removes group and other read and execute rights from /tmp entries matching
			// *grid*; the && makes the java run depend on that step succeeding.
			sb_cmd.append("chmod go-rx /tmp/*grid* && ");
			sb_cmd.append("$HOME/java/bin/java ");
			sb_cmd.append("-Xmx800M -Xprof -ea ");
			
			//jar dependencies
			final int dep_count = jar_dependencies.length;
			int cur_dep = 0;
			// With no dependencies the -cp option is left out entirely; with {"a.jar","b.jar"} it
			// becomes "-cp $PLAYPEN/a.jar:$PLAYPEN/b.jar", because the colon is added only before
			// a further entry.
			if (dep_count > 0) {
				sb_cmd.append("-cp ");
				for (String dep : jar_dependencies) {
					sb_cmd.append("$PLAYPEN/");
					sb_cmd.append(dep);
					if (++cur_dep < dep_count) sb_cmd.append(":");
				}
			}
			
			//jar + input-files
			sb_cmd.append(" ");
			// Runs the task JAR from $PLAYPEN with the staged scenario as its argument and sends
			// standard output to a log file in $PLAYPEN.
			sb_cmd.append("-jar $PLAYPEN/");
			sb_cmd.append(jar_filename);
			sb_cmd.append(" ");
			sb_cmd.append("$PLAYPEN/");
			sb_cmd.append(gen_sc_fn);
			sb_cmd.append(" > ");
		
			sb_cmd.append("$PLAYPEN/");
			// Built separately so that the same log name serves both the redirect and the output
			// to fetch: scenario sc1.txt logs to log-sc1.txt.
			final StringBuilder sb_output = new StringBuilder();
			sb_output.append("log-");
			sb_output.append(gen_sc_fn);
			sb_cmd.append(sb_output);

			//cleanup
			sb_cmd.
			append(" && (( [ $((`ls /tmp/ourgrid*.tmp|wc -l`)) ").
			append("-gt 2000 ] && rm /tmp/ourgrid*.tmp ) || true)");

			// The cleanup just appended deletes /tmp/ourgrid*.tmp once more than 2000 such files
			// exist; the trailing || true keeps that step from failing the whole command.
			task_d.setRemoteCmd(sb_cmd.toString());
			
			
			final String[] s_outputs = new String[1];
			s_outputs[0] = sb_output.toString();
			task_d.setOutputs(s_outputs);
			
			tasks_d.add(task_d);
						
		}
		

		//jdf filename
		final StringBuilder sb_jdf_filename = new StringBuilder();
		sb_jdf_filename.append(scenario_base_name);
		sb_jdf_filename.append(".jdf");

		final StringBuilder sb_jdf_content = new StringBuilder();

		// The header is a job: section whose tab-indented label line carries job_label.
		sb_jdf_content.
		append("# OurGrid Job Description File").append('\n').
		append(CommonStringHandling.doNotEditNotice()).append('\n').
		append("job:").append('\n').
		append('\t').
		append("label:  ").
		append(job_label).append('\n').append('\n');

		for (TaskDescription task_d : tasks_d) {		
			// Every block is headed "task:" rather than a numbered name; the extra newline leaves
			// a blank line between consecutive blocks.
			sb_jdf_content.append(task_d.format("task:")).append('\n');		
		}
		
		jdf_filename = sb_jdf_filename.toString();

		jdf_content = sb_jdf_content.toString();
		
		System.out.println("Created Job Description File " + jdf_filename);
		
	}

	
}
