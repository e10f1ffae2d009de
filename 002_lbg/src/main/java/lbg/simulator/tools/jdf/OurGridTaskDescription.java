/*
 * Holds one task's input files, remote shell command and output files and renders them as an
 * indented block: an init section with a put line per input, a remote line, and a final section
 * with a get line per output. Parameters, JAR and main class are checked for null and for empty
 * elements, but they do not appear in the rendered block.
 */
package lbg.simulator.tools.jdf;

import lbg.common.exception.GridException;

public class OurGridTaskDescription implements TaskDescription {

	
		private String[] inputs; //datas
		
		private String remote_cmd;
		
		private String[] outputs;
		
		
		/**
		 * Routes every argument through its setter, so each one must be non-null and no array may
		 * hold an empty string.
		 */
		protected OurGridTaskDescription(String[] inputs, String[] parameters, String jar, String main_class, String remote_cmd, String[] outputs) throws GridException {
			
			this.setInputs(inputs);
			this.setParameters(parameters);
			this.setJar(jar);
			this.setMainClass(main_class);
			this.setRemoteCmd(remote_cmd);
			this.setOutputs(outputs);	
		}

		public OurGridTaskDescription() throws GridException {
			
			inputs = null;
			remote_cmd = null;
			outputs = null;
		
		}
		

		@Override
		public synchronized String toString() {

			final StringBuilder sb = new StringBuilder();

			sb.append("[OurGridTaskDescription]");

			return sb.toString();

		}

		@Override
		public synchronized void setInputs(String[] inputs) throws GridException {
			
			if (inputs == null) throw new GridException("setInputs(): illegal inputs array");
			
			for (String s : inputs) {
			
				if (s.length() < 1) throw new GridException("setInputs(): illegal input data file");
			
			}
		
			// Copies the array so that later changes to the caller's array do not alter this task.
			this.inputs = inputs.clone();
			
		}

		@Override
		public synchronized void setParameters(String[] parameters) throws GridException {
	
			if (parameters == null) throw new GridException("setParameters(): illegal parameters array");
			
			for (String s : parameters) {
			
				if (s.length() < 1) throw new GridException("setParameters(): illegal parameter");
			
			}
	
		}

		@Override
		public synchronized void setJar(String jar) throws GridException {
			
			if (jar == null) throw new GridException("setJar(): illegal jar");
			
		}

		@Override
		public synchronized void setMainClass(String main_class) throws GridException {

			if (main_class == null) throw new GridException("setMainClass(): illegal main class");
			
		}

		@Override
		public synchronized void setRemoteCmd(String remote_cmd) throws GridException {

			if (remote_cmd == null) throw new GridException("setRemoteCmd(): illegal remote command");
			
			this.remote_cmd = remote_cmd;
			
		}

		@Override
		public synchronized void setOutputs(String[] outputs) throws GridException {
		
			if (outputs == null) throw new GridException("setOutputs(): illegal outputs array");
			
			for (String s : outputs) {
			
				if (s.length() < 1) throw new GridException("setOutputs(): illegal outputs array");
			
			}
			
			// Copied for the same reason as the inputs.
			this.outputs = outputs.clone();
			
		}

		@Override
		public synchronized String format(String task_name) throws GridException {
			
			if ((task_name == null) || (task_name.length() < 1)) throw new GridException("getOurGridFormatting(): illegal Task name");
					
			// The block opens with the task name alone on its line; OurGridJDFWriter passes
			// "task:" for every task.
			final StringBuilder sb = new StringBuilder(task_name);
			sb.append('\n');
			
			// Each section is left out completely while its field is still null, as after the
			// no-argument constructor.
			if (inputs != null) {
				
				sb.append('\t').append("init:").append('\n');
				
				for (String s : inputs) {
					
					// Each input is put under the same name on both sides, for example "put
					// app.jar app.jar".
					sb.append('\t').append('\t').append("put ").append(s).append(' ').append(s).append('\n');				
		
				}
				
			}
			
			if (remote_cmd != null) {
				
				sb.append('\t').append("remote: ").append(remote_cmd).append('\n');
				
			}
			
			if (outputs != null) {
				
				sb.append('\t').append("final:").append('\n');
				
				for (String s : outputs) {
					
					// Outputs are fetched from $PLAYPEN into a local file of the same name, for
					// example "get $PLAYPEN/log-sc1.txt log-sc1.txt".
					sb.append('\t').append('\t').append("get $PLAYPEN/").append(s).append(' ').append(s).append('\n');			
					
				} 	
			}
		
			
			return sb.toString();
			
		}


}
