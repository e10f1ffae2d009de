/*
 * Starts a live user agent connected to a Peer, submits one job per -f properties file, then keeps
 * the process running until the agent stops. Each file is loaded into Properties and turned into a
 * JobDescriptor by PropertiesJobLoader before it is handed to the agent. The launcher does not
 * track completions itself; it only polls the agent's isAlive() once per second.
 */
package lbg.middleware;

import java.io.File;
import java.text.ParseException;
import java.util.Properties;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.io.ArgsParser;
import lbg.common.io.CommonFileHandling;
import lbg.common.net.CommonNetHandling;
import lbg.middleware.util.PropertiesJobLoader;
import lbg.peer.workflow.JobDescriptor;
import lbg.protocol.rpc.HandleDownloader;
import lbg.user.LiveUserAgent;

/**
 * a simple user agent that immediately sends the jobs described in the given
 * files to the specified Peer, then waits for their results
 */
public class LaunchUserAgent {
	
	/**
	 * Blocks until the agent stops; parse errors or -help return before the agent is created.
	 */
	public static void main(String[] argv) throws GridException {
		// configure a command line parser:
		// command line syntax looks like:
		// java lbg.middleware.LaunchUserAgent -H peerhost -P peerport -h userhost -o /path/to/output-dir -f job1.properties -f jboN.properties ...
		ArgsParser ap = new ArgsParser("java lbg.LaunchUserAgent");
		ap.addHelper('?', "-help", "Show this help and exit");
		ap.addStringOption('H', "-peerhost", true, null, "Peer host");
		ap.addIntOption('P', "-peerport", true, null, "Peer port");
		ap.addStringOption('h', "-userhost", false, CommonNetHandling.getLocalHostName(), "User hostname");
		ap.addIntOption('p', "-userport", true, null, "User port");
		ap.addStringOption('i', "-id", true, null, "User ID");
		ap.addStringOption('o', null, false, System.getProperty("user.dir"), "Output directory for task result, defaults to current directory");
		ap.addStringOption('s', null, false, System.getProperty("user.dir"), "Stats directory for job runtime, defaults to current directory");
		// A list option, so -f can be repeated; each value is one job file, submitted in the given
		// order.
		ap.addListOption('f', "-file", true, "Job to submit (*.jdf files)");
		
		try {
			ap.parse(argv);
		} catch (ParseException pe) {
			System.err.println(pe.getMessage());
			System.err.println(ap.usage());
			return;
		}
		if (ap.getFlag('?')) {
			System.err.println("Lightweight Bartering Grid -- User launcher\n\n" + ap.usage());
			return;
		}
		
		// Live mode is set before the agent is constructed.
		LightweightBarteringGrid.setMode(VirtualizationLevel.LIVE_MODE);
		
		String peer_host = ap.strValueOf('H');
		int peer_port = ap.intValueOf('P');
		int local_port = ap.intValueOf('p');
		LiveUserAgent user_agent = new LiveUserAgent(
				ap.strValueOf('i'), ap.strValueOf('h'), local_port,
				HandleDownloader.downloadPeerHandle(peer_host, peer_port),
				ap.strValueOf('o'), ap.strValueOf('s')
		);
		user_agent.startService();
		System.out.println("\n" + LightweightBarteringGrid.welcome() + user_agent.toString());
		
		// The try encloses the whole loop, so a GridException in one file skips the remaining
		// files, yet the agent stays up and the wait below still runs.
		try {
			// submit all jobs in the specified files
			for (String job : ap.listValueOf('f')) {
				Properties props = CommonFileHandling.loadProperties(job);
				// The loader receives the job file's absolute parent directory with a trailing
				// separator; for example, jobs/a.jdf run from /work gives /work/jobs/.
				String basedir = new File(job).getAbsoluteFile().getParent() + CommonFileHandling.FILE_SEP;
				PropertiesJobLoader pjl = new PropertiesJobLoader();
				JobDescriptor jd = pjl.loadJobDescription(user_agent, props, basedir);
				int job_id = user_agent.submitJob(jd);
				System.out.println("Submitted job #" + job_id);
			}
		} catch (GridException e) {
			e.printStackTrace();
		}

		// just wait that all jobs are completed
		System.out.println("Waiting for results from Peer " + peer_host + ":" + peer_port);
		// Exits only when the agent stops running; the submitted job ids are printed but never
		// checked here.
		while (user_agent.isAlive()) {
			ThreadPool.sleep(1);
		}
		System.out.println("User Agent daemon terminated");
	}

}
