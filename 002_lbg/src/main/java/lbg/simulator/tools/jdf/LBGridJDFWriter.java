/*
 * Turns one scenario path, a JAR path and an iterator of generated scenario file names into an
 * LBGrid job description. The constructor validates its arguments and derives the names, then
 * buildJDF drains the iterator into one LBGridTaskDescription per scenario and renders a header, a
 * task_list line and each task's formatted block. The results are cached in jdf_filename and
 * jdf_content, which the getters return and writeJDF saves; nothing recomputes them afterwards.
 */
package lbg.simulator.tools.jdf;

import java.util.ArrayList;
import java.util.Iterator;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.io.CommonStringHandling;

public class LBGridJDFWriter implements JDFWriter {
	
	private final boolean upload_jar_dep;
	
	/**
	 * Fetched once per writer and appended to every task's inputs when upload_jar_dep is true.
	 */
	private final String[] jar_dependencies;
	
	private final String job_label;
	
	private final String scenario_complete_filename;
	
	private final String scenario_filename;
	
	private final String scenario_base_name;
	
	private final String jar_complete_filename;

	private final String jar_filename;
	
	private final String main_class;
	
	
	/**
	 * Consumed entirely by buildJDF during construction, so the caller's iterator is exhausted
	 * once the writer exists.
	 */
	private final Iterator<String> scenarii;

	private final ArrayList<TaskDescription> tasks_d;
	
	private String jdf_filename;
	
	private String jdf_content;
	
	
	protected LBGridJDFWriter(String job_label, String scenario_complete_filename, String jar_complete_filename, Iterator<String> scenarii, String main_class, boolean upload_jar_dep) throws GridException {
		
		if ((job_label == null) || (job_label.length() < 1)) throw new GridException("LBGridJDFWriter(): illegal Job label");
		
		// The minimum length of five, one more than ".txt", rejects a bare ".txt"; "a.txt" is the
		// shortest name accepted. The JAR check below applies the same rule with ".jar".
		if ((scenario_complete_filename == null) || (scenario_complete_filename.length() < (".txt".length() + 1))) throw new GridException("LBGridJDFWriter(): illegal Scenario filename");
		
		if ((jar_complete_filename == null) || (jar_complete_filename.length() < (".jar".length() + 1))) throw new GridException("LBGridJDFWriter(): illegal JAR filename " + jar_complete_filename);

		// An empty iterator is rejected so that the job always lists at least one task.
		if ((scenarii == null) || (scenarii.hasNext() == false)) throw new GridException("LBGridJDFWriter(): illegal Scenarii");
		
		this.upload_jar_dep = upload_jar_dep;
		
		jar_dependencies = LightweightBarteringGrid.getJarDependencies();
		
		this.scenario_complete_filename = scenario_complete_filename;
		this.scenario_filename = CommonFileHandling.extractFileNameFromPath(this.scenario_complete_filename);
		this.scenario_base_name = CommonFileHandling.extractBaseFileNameFromFileName(scenario_filename, ".txt");
		
		this.jar_complete_filename = jar_complete_filename;
		this.jar_filename = CommonFileHandling.extractFileNameFromPath(this.jar_complete_filename);
		// A null main_class falls back to the one CommonFileHandling reads from the JAR at its
		// full path.
		this.main_class = (main_class != null ? main_class : CommonFileHandling.extractMainClass(this.jar_complete_filename));
		
		this.job_label = job_label;
		
		this.scenarii = scenarii;
		
		this.tasks_d = new ArrayList<TaskDescription>();
		
		// Must stay last, because buildJDF reads every field assigned above.
		buildJDF();
		
	}

	
	@Override
	public synchronized String toString() {

		final StringBuilder sb = new StringBuilder();

		sb.append("[LBGridJDFWriter]");

		return sb.toString();

	}
	
	
	public synchronized String getJDFContent() throws GridException {
		return jdf_content;
	}

	public synchronized String getJDFFileName() throws GridException {
		return jdf_filename;
	}
	
	public synchronized void writeJDF() throws GridException {

		// Saves under the bare .jdf name built in buildJDF, which carries no directory from the
		// scenario path.
		CommonFileHandling.writeFile(jdf_filename, jdf_content);

		System.out.println("Wrote Job Description File to " + jdf_filename);
		
	}

	
	private synchronized void buildJDF() throws GridException {

		//create list of task descriptions
		while (scenarii.hasNext() == true) {
		
			// Each generated scenario name becomes exactly one task, in iterator order.
			final String gen_sc_fn = scenarii.next();
			final TaskDescription task_d = new LBGridTaskDescription();
			final String[] s_local_inputs = new String[1];
			s_local_inputs[0] = gen_sc_fn;
			// Inputs are the scenario alone, or the scenario followed by the dependency JARs; the
			// task JAR is not an input here and is named through setJar instead.
			final String[] s_inputs = (upload_jar_dep == true) ? CommonStringHandling.mergeArrays(s_local_inputs, jar_dependencies) : s_local_inputs;
			task_d.setInputs(s_inputs);
			task_d.setJar(jar_filename);
			task_d.setMainClass(main_class);
			tasks_d.add(task_d);
						
		}
		
		
		//jdf filename
		final StringBuilder sb_jdf_filename = new StringBuilder();
		// The job file is named after the scenario's base name, not after the job label.
		sb_jdf_filename.append(scenario_base_name);
		sb_jdf_filename.append(".jdf");

		final StringBuilder sb_jdf_content = new StringBuilder();

		sb_jdf_content.
		append("# Lightweight Bartering Grid ").append("Job Description File").append('\n').
		append(CommonStringHandling.doNotEditNotice()).append('\n').
		append("# Job: ").
		append(job_label).append('\n').append('\n');
	
		// With three tasks this yields "task_list = lbg_task1, lbg_task2, lbg_task3"; the
		// post-increment compares the current index before advancing, so no comma follows the last
		// name.
		sb_jdf_content.append("task_list = ");
		int i = 1;
		final int s = tasks_d.size();
		for (TaskDescription task_d : tasks_d) {
			sb_jdf_content.append("lbg_task").append(i);
			if (i++ < s) sb_jdf_content.append(", ");
		}
		sb_jdf_content.append('\n').append('\n');
		

		// Numbering restarts at 1 so that each block's key prefix matches its entry in task_list.
		i = 1;
		for (TaskDescription task_d : tasks_d) {		
			sb_jdf_content.append(task_d.format("lbg_task" + i++)).append('\n');		
		}

		jdf_filename = sb_jdf_filename.toString();

		jdf_content = sb_jdf_content.toString();
		
		System.out.println("Created Job Description File " + jdf_filename);
		
	}

}
