/*
 * Setters a task description accepts, each rejecting illegal values with GridException, plus
 * format, which renders the task under a given name for a job file.
 */
package lbg.simulator.tools.jdf;

import lbg.common.exception.GridException;

public interface TaskDescription {

	void setInputs(String[] inputs) throws GridException;

	void setParameters(String[] parameters) throws GridException;

	void setJar(String jar) throws GridException;

	void setMainClass(String main_class) throws GridException;

	void setRemoteCmd(String remote_cmd) throws GridException;

	void setOutputs(String[] outputs) throws GridException;

	String format(String task_name) throws GridException;

}
