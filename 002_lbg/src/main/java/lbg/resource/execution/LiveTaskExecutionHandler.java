package lbg.resource.execution;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.middleware.execution.GridClassLoader;
import lbg.peer.service.InternalPeerHandle;
import lbg.protocol.api.GridApplication;
import lbg.protocol.data.GridData;
import lbg.protocol.data.InlineGridData;
import lbg.resource.LiveResource;
import lbg.task.Task;

/**
 * Runs one Task on a LiveResource. Once the task's input data are in the resource's cache, the
 * grid application runs in a child JVM (heap bounded by the memory size, confined by the
 * container policy to the cache and playpen); what the application prints becomes the task logs.
 * The result is handed to the resource, a failure is reported to the owner peer as a preemption,
 * and nothing is reported after {@link #abort()}.
 *
 * <p>The child JVM runs {@link #main(String[])} of this class on the task directory.</p>
 */
public class LiveTaskExecutionHandler implements Runnable {

	static final Logger RESLOGGER = Logger.getLogger("lbg.resource");

	/** what the child JVM reads: the Task, its input data and the supplier address */
	static final String TASK_FILE = "task.ser";
	/** what the child JVM writes: the application's result */
	static final String RESULT_FILE = "task.result";
	/** what the child JVM writes: the application's output */
	static final String LOG_FILE = "task.log";

	private final LiveResource resource;
	private final InternalPeerHandle owner;
	private final Task task;
	private final int mem_size;

	private boolean aborted;
	private Process container;

	/**
	 * Class constructor.
	 * @param resource the resource running the task
	 * @param owner the resource's owner peer
	 * @param task the task to run
	 * @param mem_size heap size of the container JVM, in MB
	 */
	public LiveTaskExecutionHandler(LiveResource resource, InternalPeerHandle owner, Task task, int mem_size)
			throws GridException {
		if( resource == null || owner == null || task == null || mem_size < 1 )
			throw new GridException("LiveTaskExecutionHandler(): illegal parameters");
		this.resource = resource;
		this.owner = owner;
		this.task = task;
		this.mem_size = mem_size;
		aborted = false;
		container = null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[LiveTaskExecutionHandler ");
		sb.append(resultID());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Stops the task: the container JVM is killed and the outcome is not reported.
	 */
	public synchronized void abort() {
		aborted = true;
		if( container != null )
			container.destroyForcibly();
	}

	/** Id of the task's result data, unique per task. */
	private String resultID() {
		return task.consumerID() + "." + task.jobID() + "." + task.botID() + "." + task.id();
	}

	public void run() {
		byte[] logs = new byte[0];
		GridData result = null;
		File task_dir = null;
		try {
			GridData[] input = resource.gdm().extract(task.getRawInputDataSet());
			resource.gdm().waitFor(input);

			ContainerPolicyManager cpm = new ContainerPolicyManager(
					new File(resource.getDataConfig().CACHE_DIR()).getAbsolutePath());
			cpm.writePolicy();
			task_dir = new File(cpm.playpen_dir + resultID());
			if( task_dir.exists() )
				CommonFileHandling.removeDirectory(task_dir.getPath());
			CommonFileHandling.createDirectory(task_dir.getPath());

			try( ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(task_dir, TASK_FILE))) ) {
				oos.writeObject(new Object[] {task, input, owner.hostname()});
			}

			ProcessBuilder pb = new ProcessBuilder(
					System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-Xmx" + mem_size + "m",
					"-Djava.security.manager",
					"-Djava.security.policy==" + cpm.container_policy_path,
					"-cp", System.getProperty("java.class.path"),
					LiveTaskExecutionHandler.class.getName(),
					task_dir.getPath());
			pb.redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			Process p;
			synchronized( this ) {
				if( aborted )
					return;
				p = container = pb.start();
			}
			int exit_code = p.waitFor();

			File log_file = new File(task_dir, LOG_FILE);
			if( log_file.exists() )
				logs = Files.readAllBytes(log_file.toPath());
			File result_file = new File(task_dir, RESULT_FILE);
			if( exit_code != 0 || ! result_file.exists() )
				throw new GridException("Grid application of " + this + " failed, container exit code " + exit_code);
			result = new InlineGridData(resultID(), Files.readAllBytes(result_file.toPath()));
		} catch( Exception e ) {
			synchronized( this ) {
				if( ! aborted )
					RESLOGGER.log(Level.WARNING, "Task execution failed", e);
			}
			result = null;
		} finally {
			if( task_dir != null )
				try { CommonFileHandling.removeDirectory(task_dir.getPath(), true); } catch( GridException e ) {}
		}

		// Lock order of the resource: its cancelTask() aborts this handler under the same lock,
		// so the outcome is reported only if no abort came first.
		synchronized( resource ) {
			synchronized( this ) {
				if( aborted )
					return;
			}
			try {
				if( result != null )
					resource.completeTask(result, logs);
				else if( task.consumerID().equals(owner.id()) )
					owner.preemptLocalTaskOnLocalResource(task, logs);
				else
					owner.preemptSupplyingTaskOnLocalResource(task.consumerID(), task, logs);
			} catch( GridException e ) {
				RESLOGGER.log(Level.WARNING, "Failed to report the outcome of " + this, e);
			}
		}
	}

	/**
	 * Container side, run in the child JVM: loads the task's application and runs it in
	 * GridApplication's order, with the output redirected to the log file and the result written
	 * to the result file of the task directory.
	 * @param args the task directory
	 */
	public static void main(String[] args) throws Exception {
		File task_dir = new File(args[0]);
		PrintStream log = new PrintStream(new FileOutputStream(new File(task_dir, LOG_FILE)), true);
		System.setOut(log);
		System.setErr(log);

		Object[] what;
		try( ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(task_dir, TASK_FILE))) ) {
			what = (Object[]) ois.readObject();
		}
		Task task = (Task) what[0];

		GridApplication app = new GridClassLoader().load(task);
		app.setParameters(task.params());
		app.setInputData((GridData[]) what[1]);
		app.setSupplier((String) what[2]);
		app.setPlaypen(task_dir.getPath());
		app.compute();
		byte[] result = app.getResult();

		try( FileOutputStream fos = new FileOutputStream(new File(task_dir, RESULT_FILE)) ) {
			fos.write(result != null ? result : new byte[0]);
		}
		log.flush();
	}

}
