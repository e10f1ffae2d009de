/*
 * Holds one task's JAR name, main class, parameters and input files and renders them as key =
 * value lines prefixed by a task name. Setters throw GridException on a null argument, and the
 * array setters also on any empty element. Fields left null by the no-argument constructor still
 * appear in format output as a bare key with no value.
 */
package lbg.simulator.tools.jdf;

import lbg.common.exception.GridException;

public class LBGridTaskDescription implements TaskDescription {

		private String[] inputs; //datas
		
		private String[] parameters;
		
		private String jar;
		
		private String main_class;
		
		
		/**
		 * Routes every argument through its setter, so each one, including remote_cmd and outputs,
		 * must be non-null.
		 */
		protected LBGridTaskDescription(String[] inputs, String[] parameters, String jar, String main_class, String remote_cmd, String[] outputs) throws GridException {

			this.setInputs(inputs);
			this.setParameters(parameters);
			this.setJar(jar);
			this.setMainClass(main_class);
			this.setRemoteCmd(remote_cmd);
			this.setOutputs(outputs);	
		}

		public LBGridTaskDescription() throws GridException {
			
			inputs = null;
			parameters = null;
			main_class = null;
			jar = null;
		
		}
		

		@Override
		public synchronized String toString() {

			final StringBuilder sb = new StringBuilder();

			sb.append("[LBGridTaskDescription]");

			return sb.toString();

		}

		@Override
		public synchronized void setInputs(String[] inputs) throws GridException {
			
			if (inputs == null) throw new GridException("setInputs(): illegal inputs array");
			
			// Only empty strings are caught here; a null element makes length() throw
			// NullPointerException instead of GridException.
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
	
			this.parameters = parameters.clone();
		
		}

		@Override
		public synchronized void setJar(String jar) throws GridException {
			
			if (jar == null) throw new GridException("setJar(): illegal jar");
			
			this.jar = jar;
			
		}

		@Override
		public synchronized void setMainClass(String main_class) throws GridException {

			if (main_class == null) throw new GridException("setMainClass(): illegal main class");
			
			this.main_class = main_class;
			
		}

		@Override
		public synchronized void setRemoteCmd(String remote_cmd) throws GridException {

			if (remote_cmd == null) throw new GridException("setRemoteCmd(): illegal remote command");
			
		}

		@Override
		public synchronized void setOutputs(String[] outputs) throws GridException {
		
			if (outputs == null) throw new GridException("setOutputs(): illegal outputs array");
			
			for (String s : outputs) {
			
				if (s.length() < 1) throw new GridException("setOutputs(): illegal outputs array");
			
			}
			
		}

		@Override
		public synchronized String format(String task_name) throws GridException {
			
			if ((task_name == null) || (task_name.length() < 1)) throw new GridException("getLBGridFormatting(): illegal Task name");
					
			final StringBuilder sb = new StringBuilder();
			
			sb.
			append(task_name).append(".jar");
			
			// Each key line is always written; the " = value" part appears only when the field is
			// set.
			if (jar != null) sb.append(" = ").append(jar);
			
			sb.append('\n');
			
			
			sb.
			append(task_name).append(".main_class");

			if (main_class != null) sb.append(" = ").append(main_class);

			sb.append('\n');
			
			
			sb.
			append(task_name).append(".parameters");

			// Parameters stay null for tasks built by LBGridJDFWriter, which never sets them, so
			// the output holds a bare "lbg_task1.parameters" line.
			if (parameters != null) {
				sb.append(" = ");
				int i = 0;
				for (String parameter : parameters) {
					sb.append(parameter);
					// The pre-increment counts the element just written, so a comma follows every
					// entry but the last: {"a","b"} gives "a, b".
					if (++i < parameters.length) sb.append(", ");
				} 
			}
			
			sb.append('\n');
			
			
			sb.
			append(task_name).append(".datas");

			// For task lbg_task1 with inputs {"sc1.txt","dep.jar"} this line reads
			// "lbg_task1.datas = sc1.txt, dep.jar".
			if (inputs != null) {
				sb.append(" = ");
				int i = 0;
				for (String input : inputs) {
					sb.append(input);
					if (++i < inputs.length) sb.append(", ");
				} 	
			}
		
			sb.append('\n');
			
			return sb.toString();
			
		}


}
