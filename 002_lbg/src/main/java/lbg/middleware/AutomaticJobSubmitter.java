/*
 * Runs a live user agent that keeps submitting generated jobs to a Peer and waits for their
 * results. main parses the options, builds the submission times generator, the job configurator
 * and a started LiveUserAgent, then calls submitJobs. Each submitted id is recorded in
 * submitted_jobs, and the constructor registers this object as the agent's listener so that
 * jobCompletion can remove finished ids and push them onto q. waitForJobsCompletion blocks on q
 * until submitted_jobs is empty. It is used after every job in blocking mode, or once after the
 * last submission otherwise.
 */
package lbg.middleware;

import java.text.ParseException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.io.ArgsParser;
import lbg.middleware.util.JobConfigurator;
import lbg.middleware.util.SubmissionTimesDistribution;
import lbg.middleware.util.SubmissionTimesGenerator;
import lbg.middleware.util.SubmissionTimesTrace;
import lbg.middleware.util.SubmissionUtils;
import lbg.peer.workflow.JobDescriptor;
import lbg.protocol.rpc.HandleDownloader;
import lbg.task.Task;
import lbg.user.LiveUserAgent;
import lbg.user.LiveUserAgentListener;
import lbg.user.UserAgent;

/**
 * a user agent that automatically submits generated jobs to a Peer,
 * following a configurable submission times generator
 */

public class AutomaticJobSubmitter implements LiveUserAgentListener {
	/**
	 * event queue used to notify main user agent thread of job completion.
	 * Track-keeping is done through the submitted_jobs Set: if the user agent
	 * really tracks job completion, it does have to take something from here
	 */
	private final LinkedBlockingQueue<Integer> q;
	/**
	 * Agent that performs the submissions; its isAlive() also ends the submission loop early.
	 */
	private final LiveUserAgent ua;
	private final JobConfigurator jc;
	/**
	 * When true, each job must finish before the next one is generated; when false, jobs are sent
	 * back to back and all results are awaited at the end.
	 */
	private final boolean block_before_resubmission;
	private final SubmissionTimesGenerator stg;
	/**
	 * Remaining submissions, decremented after each one; a negative start value never reaches
	 * zero, e.g. -1 becomes -2, -3, and so on, which is how the infinite mode works.
	 */
	private int jobs_to_submit;
	/**
	 * Ids submitted but not yet reported complete; every access synchronizes on the set itself,
	 * because completion callbacks touch it while submitJobs is running.
	 */
	private final Set<Integer> submitted_jobs;
	/**
	 * Count of completion callbacks received; submitJobs uses it together with the set to tell
	 * whether a run has already happened.
	 */
	private int completed_jobs;


	/**
	 * Zero jobs is refused because the loop in submitJobs would submit nothing. The listener is
	 * registered last, so a callback can only arrive once every field is set.
	 */
	public AutomaticJobSubmitter(LiveUserAgent ua, JobConfigurator jc,
			int jobs_to_submit, boolean block_before_resubmission, SubmissionTimesGenerator stg) throws GridException {
		if (ua == null)
			throw new GridException("AutomaticJobSubmitter(): illegal UserAgent");
		if (jc == null)
			throw new GridException("AutomaticJobSubmitter(): illegal Job configurator");
		// a negative count stands for an infinite number of Jobs
		if (jobs_to_submit == 0)
			throw new GridException("AutomaticJobSubmitter(): illegal Job count");
		if (stg == null)
			throw new GridException("AutomaticJobSubmitter(): illegal submission times generator");

		this.q = new LinkedBlockingQueue<Integer>();
		this.ua = ua;
		this.jc = jc;
		this.jobs_to_submit = jobs_to_submit;
		this.submitted_jobs = new TreeSet<Integer>();
		this.completed_jobs = 0;
		this.block_before_resubmission = block_before_resubmission;
		this.stg = stg;

		this.ua.registerListener(this);
	}
	
	/**
	 * Not synchronized on this object, so it can run while submitJobs holds that monitor during a
	 * wait. An id that was never recorded is logged but still queued, and the waiter then simply
	 * rechecks the set.
	 */
	public void jobCompletion(JobDescriptor jd, int job_id) throws GridException {
		boolean removed_submitted_job = false;
		synchronized (this.submitted_jobs) {
			removed_submitted_job = this.submitted_jobs.remove(job_id);
		}
		if (! removed_submitted_job) {
			USERLOGGER.info("AutomaticJobSubmitter @ " + ua.host() + ": unexpectedly got completed Job " + job_id);
		}
		// Queuing the id wakes a thread blocked in waitForJobsCompletion; the value itself is
		// ignored there.
		try {
			this.q.put(job_id);
		} catch (InterruptedException e) {
			throw new GridException(e);
		}
		this.completed_jobs++;
	}

	public void taskCompletion(Task t) {
		/* do nothing here */
	}


	/**
	 * Runs the whole submission session in the calling thread and returns only after the last
	 * results are awaited plus a short pause.
	 */
	public synchronized void submitJobs() throws GridException {
		synchronized (this.submitted_jobs) {
			// Any recorded or completed job means a session already ran, so a repeated call only
			// reports progress instead of starting a second round.
			if (this.submitted_jobs.size() > 0 || this.completed_jobs > 0) {
				System.out.println("AutomaticJobSubmitter @ " + this.ua.host() + ": already submitted "
						+ (this.submitted_jobs.size() + this.completed_jobs) + " Jobs, " + this.jobs_to_submit + " to go");
				return;
			}
		}
		
		System.out.println("AutomaticJobSubmitter @ " + this.ua.host() + ": submitting "
				+ (this.jobs_to_submit >= 0 ? this.jobs_to_submit : "an infinite number of")
				+ " Jobs of " + this.jc.getTasksPerJob() + " Tasks "
				+ "with input data files each,\n"
				+ this.stg.summary() + (this.block_before_resubmission ? ", waiting results of each Job before resubmitting" : "") + ",\n"
				+ this.jc.getDataCount() + " distinct input data files "
				+ "will be uploaded to the Peer");
		
		// The first job goes out immediately; the generator's delay only applies between
		// submissions.
		this.stg.skipWaitingBeforeFirstSubmission();
		
		// Stops when the agent dies or the count reaches zero. A negative count only stops through
		// the agent.
		while (this.ua.isAlive() && this.jobs_to_submit != 0) {
			JobDescriptor jd = this.jc.configureJobDescriptor();
			int job_id = this.submitJob(this.ua, jd);
			System.out.println("UserAgent @ " + this.ua.host() + ": submitted job #" + job_id + " to Peer @ " + this.ua.usedPeer().id());
			this.jobs_to_submit--;
			// In blocking mode only this one job is outstanding, so the wait returns as soon as it
			// completes.
			if (this.block_before_resubmission) {
				// wait for results to be retrieved, so as to generate the next Job
				this.waitForJobsCompletion();
			}
			// No delay after the last job, so the session does not pause before the final wait.
			if (this.jobs_to_submit != 0) {
				this.stg.waitBeforeNextSubmission();
			}
		}
		
		// Without this final wait the method could return while results were still being
		// downloaded.
		if (! this.block_before_resubmission) {
			// wait for all jobs to be completed, to avoid closing the ua before results of Jobs are downloaded
			System.out.println("AutomaticJobSubmitter @ " + this.ua.host() + ": submitted all Jobs, will "
					+ "exit when all Job results have been retrieved.");
			this.waitForJobsCompletion();
		}
		
		// a bit of suspense time, prior to quitting
		ThreadPool.sleep(2);
		System.out.println("AutomaticJobSubmitter @ " + this.ua.host() + ": shutdown");
	}

	/**
	 * Builds every component from the command line and runs one submission session; any failure,
	 * including in construction, is printed as a stack trace.
	 */
	public static void main(String[] argv) {
		try {
			ArgsParser ap = new ArgsParser("java lbg.middleware.AutomaticJobSubmitter");
			ap.addHelper('?', "-help", "Show this help and exit");
			ap.addStringOption('H', "-peerhost", true, null, "Peer host");
			ap.addIntOption('P', "-peerport", true, null, "Peer port");
			ap.addStringOption('h', "-userhost", true, null, "User host, as seen from the rest of the grid");
			ap.addIntOption('p', "-userport", true, null, "User port");
			ap.addStringOption('i', "-id", true, null, "User ID");
			ap.addStringOption('o', null, false, System.getProperty("user.dir"), "Output directory for task result, defaults to current directory");
			ap.addStringOption('s', null, false, System.getProperty("user.dir"), "Stats directory for job runtime result, defaults to current directory");
			ap.addStringOption('j', "-jar", false, "jars/gridhasher.jar", "Path to Grid application jar, defaults to jars/gridhasher.jar");
			ap.addStringOption('m', "-mainclass", false, "lbg.examples.hash.GridHasher", "Main class of Grid application, defaults to lbg.examples.hash.GridHasher");

			// The -1 default becomes jobs_to_submit and selects the endless mode described above.
			ap.addIntOption('n', "-num_jobs", false, -1, "Number of job submissions, defaults to infinite (sends always the same job)");
			ap.addIntOption(' ', "-sleep_lo", false, 60, "Low boundary of the time interval (in seconds) to sleep between submissions, defaults to 60");
			ap.addIntOption(' ', "-sleep_hi", false, 60, "High boundary of the time interval (in seconds) to sleep between submissions, defaults to 60");
			ap.addStringOption(' ', "-trace", false, null, "filename of submission times trace (mutually exclusive with the --sleep_xx options)");
			ap.addStringOption(' ', "-block", false, "true", "Block before resubmission flag, defaults to true");

			ap.addIntOption('t', null, false, 10, "Tasks per job, defaults to 10");
			ap.addIntOption('d', null, false, 3, "Data's per Task, defaults to 3");
			ap.addIntOption(' ', "-ddr", false, 30, "Share data ration (in percents), defaults to 30");
			ap.addStringOption(' ', "-dir", false, System.getProperty("user.dir"), "Where to find random data files, default to working directory");
			ap.addIntOption(' ', "-size", false, 256, "Random data size in MB, default to 256");
			ap.addFlag(' ', "-regen_datas", 	"Regenerate different data's for each Job submission " +
					"(only relevant for more than one Job). Else, the same data would be used for each Job.");
			ap.addStringOption(' ', "-ftp_host", false, null, "FTP server hosting data files for user");
			ap.addIntOption(' ', "-ftp_port", false, 2424, "FTP server hosting data files for user");
			
			try {
				ap.parse(argv);
			} catch (ParseException pe) {
				System.err.println(pe.getMessage());
				System.err.println(ap.usage());
				return;
			}
			if (ap.getFlag('?')) {
				System.err.println("Lightweight Bartering Grid -- AutomaticJobSubmitter\n\n" + ap.usage());
				return;
			}
	
			String peer_host = ap.strValueOf('H');
			int peer_port = ap.intValueOf('P');
			int local_port = ap.intValueOf('p');
			int num_jobs = ap.intValueOf('n');

			// A trace file takes precedence: when -trace is given, the --sleep_lo and --sleep_hi
			// values are ignored.
			SubmissionTimesGenerator stg = null;
			if (ap.strValueOf("-trace") != null) {
				// get inter-submission times from trace
				stg = new SubmissionTimesTrace(ap.strValueOf("-trace"), num_jobs);
			} else {
				int inter_submission_lo = ap.intValueOf("-sleep_lo");
				int inter_submission_hi = ap.intValueOf("-sleep_hi");
				stg = new SubmissionTimesDistribution(inter_submission_lo, inter_submission_hi);
			}

			// Boolean.valueOf yields true only for the string true in any letter case; any other
			// value turns blocking off.
			boolean bbr = Boolean.valueOf(ap.strValueOf("-block"));

			LightweightBarteringGrid.setMode(VirtualizationLevel.LIVE_MODE);
			
			// once_for_all is the inverse of --regen_datas, so by default the same data files are
			// reused for every job.
			JobConfigurator jc = new JobConfigurator(
					ap.intValueOf('t'), ap.intValueOf('d'), ap.intValueOf("-ddr"),
					ap.intValueOf("-size"), /* once_for_all = */ (! ap.getFlag("-regen_datas")),
					ap.strValueOf("-ftp_host"), ap.intValueOf("-ftp_port"),
					ap.strValueOf("-dir"),
					SubmissionUtils.loadJar(ap.strValueOf('j')), ap.strValueOf('m')
			);

			LiveUserAgent ua = new LiveUserAgent(
					ap.strValueOf('i'), ap.strValueOf('h'), local_port, 
					HandleDownloader.downloadPeerHandle(peer_host, peer_port), 
					ap.strValueOf('o'), ap.strValueOf('s')
			);
			ua.startService(true);

			AutomaticJobSubmitter ajs = new AutomaticJobSubmitter(ua, jc, num_jobs, bbr, stg);

			System.out.println(LightweightBarteringGrid.welcome());
			ajs.submitJobs();
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}


	/**
	 * Synchronized on this object like the other entry points, so submissions and waits from this
	 * class never interleave.
	 */
	private synchronized int submitJob(UserAgent user, JobDescriptor jd) throws GridException {
		// The agent's monitor, which its submitJob and notifyCompletedJob take, keeps the job's
		// completion callback out until the id is recorded.
		synchronized (user) {
			int job_id = user.submitJob(jd);
			synchronized (this.submitted_jobs) { this.submitted_jobs.add(job_id); }
			return job_id;
		}
	}


	/**
	 * Each take consumes one completion signal and then rechecks the set. For example, with jobs 4
	 * and 7 outstanding, the completion of 4 wakes the loop, 7 remains, and it blocks again until
	 * 7 arrives. The take runs outside the set's lock so that callbacks can still remove ids.
	 */
	private synchronized void waitForJobsCompletion() throws GridException {
		while (true) {
			synchronized (this.submitted_jobs) {
				if (this.submitted_jobs.size() == 0) {
					return;
				}
			}
			try {
				Integer job_id_as_key = this.q.take(); // ignore the value
				// even if this job is not in my submitted_jobs, this is exactly what I want!
			} catch (InterruptedException e) {
				throw new GridException(e);
			}
		}
	}
	
	
	/**
	 * Logger used only to report completions of ids that were never recorded.
	 */
	private final static Logger USERLOGGER = Logger.getLogger("lbg.user");
}
