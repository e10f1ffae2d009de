package lbg.user;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Logger;

import lbg.LightweightBarteringGrid;
import lbg.common.Tank;
import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.Measurement;
import lbg.common.math.MeasurementFactory;
import lbg.common.math.MeasurementSaver;
import lbg.common.net.CommonNetHandling;
import lbg.middleware.execution.GridClassLoader;
import lbg.peer.service.UserPeerHandle;
import lbg.peer.workflow.JobDescriptor;
import lbg.protocol.rpc.RemoteCall;
import lbg.protocol.rpc.RemoteCallDaemon;
import lbg.task.Task;
import lbg.user.service.UserService;
import lbg.user.service.UserServiceFactory;

/**
 * An UserAgent handling live output (i.e., it saves to disk any Task or Job it receives).
 * 
 */
public class LiveUserAgent extends UserAgent {

    /***********************************************************************************
     * Class attributes
     **********************************************************************************/

    private static Logger UA_LOGGER = Logger.getLogger("lbg.user");

    /***********************************************************************************
     * Attributes
     **********************************************************************************/

    /** A statistics descriptor to compute Job turn around times */
    private final Measurement measurement;

    /** The host name of this LiveUserAgent */
    private final String host;

    /** The port used for remote calls */
    private final int port;

    /** The directory in which the UserAgent can save files */
    private final String output_dir;

    /** The UserAgent's service that can be invoked remotely */
    private final UserService user_service;

    /** The Descriptors of the Jobs that this UserAgent has submitted */
    private final Map<Integer, JobDescriptor> submitted_jobs;

    /** A flag to uniquely determine whether to store data */
    private final boolean save_results;

    /**
     * A classloader to evaluate the loadability of Job-related Java code
     * @see #submitJob(JobDescriptor)
     */
    private final GridClassLoader job_checker;

    /**
     * A flag to indicate whether I am processing completed Tasks.
     * When such a flag equals false, I am *not* processing completed Tasks.
     * This attribute allows hasRunningJobs() to return true while completed Tasks
     * are being processed.
     */
    private boolean i_am_processing_uploaded_results = false;

    /** The number of completed Jobs */
    private long completed_jobs;

    /** The number of received Tasks */
    private long completed_tasks;

    /** The LiveUserAgentListeners */
    private final Vector<LiveUserAgentListener> listeners;

    /** The thread used to run the UserAgent's service */
    private Thread svc_thread;

    /** The UserAgent's status */
    private boolean online;

    /***********************************************************************************
     * Constructors
     **********************************************************************************/

    /**
     * Constructor that activates the recording of Job runtime statistics and the saving of results.
     * 
     * @param id            the id to use for the UserAgent
     * @param host          the host where the UserAgent will run
     * @param port          the port to use for remote calls
     * @param peer          the Handle of the peer to use
     * @param output_dir    the absolute path of the directory to which personal output files
     *                      must be saved
     * @param stats_dir     the absolute path to the directory to where Job statistics should be saved
     * 
     * @throws GridException
     */
    public LiveUserAgent(String id, String host, int port, UserPeerHandle peer, String output_dir, String stats_dir) throws GridException {

        // Both measurement and saving of Task data are on; stats_dir must then be non-null.
        this(id, host, port, peer, output_dir, stats_dir, true, true);
    }

    /**
     * Constructor for production mode: does *not* activate the recording of Job runtime statistics.
     * 
     * @param id            the id to use for the UserAgent
     * @param host          the host where the UserAgent will run
     * @param port          the port to use for remote calls
     * @param peer          the Handle of the peer to use
     * @param output_dir    the absolute path of the directory to which personal output files
     *                      must be saved
     * 
     * @throws GridException
     */
    public LiveUserAgent(String id, String host, int port, UserPeerHandle peer, String output_dir) throws GridException {

        // Measurement and data saving are off; stats_dir may be null here.
        this(id, host, port, peer, output_dir, null, false, false);
    }

    /**
     * Constructor for production mode: this constructor can activate the recording of Job runtime statistics.
     * 
     * @param id                  the id to use for the UserAgent
     * @param host                the host where the UserAgent will run
     * @param port                the port to use for remote calls
     * @param peer                the Handle of the peer to use
     * @param output_dir          the absolute path of the directory to which personal output files
     *                            must be saved
     * @param stats_dir           the absolute path to the directory to where Job statistics should be saved;
     *                            note that when activate_measurement==false this parameter is ignored, i.e.,
     *                            null values are allowed
     * @param activate_measurement whether to record Job turn around times (note that the availability of a stats_dir
     *                             is mandatory when this flag equals true)
     * @param save_results        true iff results must be saved to disk
     * 
     * @throws GridException
     */
    public LiveUserAgent(String id, String host, int port, UserPeerHandle peer, String output_dir, String stats_dir, boolean activate_measurement, boolean save_results) throws
     GridException {

        super(id, peer);

        // stats_dir is required only when measuring. id and peer have already been checked by
        // UserAgent. An empty host passes this check.
        if (host == null || !CommonNetHandling.isValidPort(port) || output_dir == null || (stats_dir == null && activate_measurement)) {

            throw new GridException("LiveUserAgent(): invalid parameters");
        }

        this.host = host;
        this.port = port;

        // output_dir must already exist as a directory; it is not created here.
        if (!(new File(output_dir).isDirectory())) {

            throw new GridException("LiveUserAgent(): given output directory is not a directory or doesn't exist");
        }
        else {

            this.output_dir = output_dir;
        }

        this.save_results = save_results;

        this.user_service = UserServiceFactory.createUserService(this);

        this.submitted_jobs = new TreeMap<Integer, JobDescriptor>();

        this.completed_jobs = 0;

        this.completed_tasks = 0;

        this.listeners = new Vector<LiveUserAgentListener>();

        if (activate_measurement) {

            this.measurement = MeasurementFactory.createDescriptiveMeasurement(id + ".job_runtime");

            // One shutdown hook is added per measuring instance; at JVM exit it hands this
            // measurement and stats_dir to a MeasurementSaver.
            Runtime.getRuntime().addShutdownHook(new Thread(new MeasurementSaver(this.measurement, stats_dir)));
        }
        else {

            this.measurement = null;
        }

        this.job_checker = new GridClassLoader();

        // Both stay unset until startService is called.
        this.svc_thread = null;

        this.online = false;
    }

    /***********************************************************************************
     * Properties
     **********************************************************************************/

    public synchronized String toString() {

        String super_string = CommonStringHandling.replaceTag(super.toString(), "UserAgent", "LiveUserAgent");

        StringBuilder sb = new StringBuilder(super_string);

        sb.append(", ");
        sb.append(submitted_jobs.size());
        sb.append(" Jobs submitted, ");
        sb.append(completed_jobs);
        sb.append(" completed Jobs received, ");
        sb.append(completed_tasks);
        sb.append(" completed Tasks received");

        return sb.toString();
    }

    public synchronized UserService service() {

        return user_service;
    }

    /**
     * Retrieve the UserAgent's IP host.
     * 
     * @return the IP host
     */
    public String host() {

        return host;
    }

    /**
     * Retrieve the local port used by the UserAgent's service.
     * 
     * @return an integer describing the UserAgent's service port
     */
    public int port() {

        return port;
    }

    /***********************************************************************************
     * Listeners
     **********************************************************************************/

    /**
     * Register a LiveUserAgentListener.
     * 
     * @param listen a LiveUserAgentListener
     */
    public synchronized void registerListener(LiveUserAgentListener listen) {

        // Vector allows duplicates: a listener registered twice is notified twice, and one
        // unRegisterListener call removes only one entry.
        listeners.add(listen);
    }

    /**
     * Remove a LiveUserAgentListener from the set of registered listeners.
     * 
     * @param listen a LiveUserAgentListener
     */
    public synchronized void unRegisterListener(LiveUserAgentListener listen) {

        listeners.remove(listen);
    }

    /***********************************************************************************
     * Events
     **********************************************************************************/

    /**
     * Take notice of a Task's completion.
     * 
     * @param t a completed Task
     * 
     * @see lbg.protocol.rpc.UserServerSkeleton
     */
    public synchronized void notifyCompletedTask(Task t) throws GridException {

        if (t == null) {

            throw new GridException("notifyCompletedTask: null task");
        }

        // Raised only while updateStatistics runs; see notifyCompletedJob for why.
        this.i_am_processing_uploaded_results = true;

        // increase the number of completed Tasks
        this.completed_tasks += 1;

        try {

            this.updateStatistics(t, false);
        }
        finally {

            this.i_am_processing_uploaded_results = false;
        }
    }

    /**
     * Take notice of a Job's completion.
     * 
     * @param t a completed Task of the given Job
     * 
     * @see lbg.protocol.rpc.UserServerSkeleton
     */
    public synchronized void notifyCompletedJob(Task t) throws GridException {

        if (t == null) {

            throw new GridException("notifyCompletedJob: null task");
        }

        // Both notify methods and hasRunningJobs are synchronized on this agent, so other threads
        // never see this flag set. It matters for listeners called from updateStatistics on this
        // thread: hasRunningJobs still answers true there even though completed_jobs has just been
        // incremented.
        this.i_am_processing_uploaded_results = true;

        // increase the number of completed Tasks
        this.completed_tasks += 1;

        // Counted even when the Job is not in submitted_jobs, so completed_jobs can exceed
        // submittedJobs().
        this.completed_jobs += 1; // increase the number of Jobs whose Tasks have been completed

        // update the statistics of the Job's runtime
        try {

            this.updateStatistics(t, true);
        }
        finally {

            this.i_am_processing_uploaded_results = false;
        }
    }

    /**
     * Update the UserAgent's statistics, save the Results, and notify LiveUserAgentListeners
     * 
     * @param t      the Task to be processed
     * @param is_job it t is a Job
     * 
     * @throws GridException
     */
    private void updateStatistics(Task t, boolean is_job) throws GridException {

        // retrieve the Descriptor of the Job whose Task is being processed
        JobDescriptor job = this.submitted_jobs.get(Tank.newInteger(t.jobID()));

        StringBuilder sb = new StringBuilder();

        // A Job id missing from submitted_jobs gets no runtime, no measurement and no listener
        // call, but its output is still saved below.
        if (job == null) {

            sb.append("Got a Task from a former session. No statistics available.");
        }
        else {

            // measure the Job's turn around time
            long runtime = LightweightBarteringGrid.getTime() - job.getSubmissionTime();

            // runtime is the grid time now minus the stamp set in submitJob: submitted at 100 and
            // completed at 160 gives 60. It is computed for Task completions too, but only Job
            // completions feed the measurement.
            if (is_job) {

                sb.append("Job ");

                if (this.measurement != null) {

                    // add the newly measured Job runtime to the statistics of this Job
                    this.measurement.addObservation(runtime);
                }

                // notify LiveUserAgentListeners that a Job has completed
                for (LiveUserAgentListener l: listeners) {

                    // A GridException from a listener ends this loop, skips later listeners, and
                    // nothing is saved or logged for this Task.
                    l.jobCompletion(job, t.jobID());
                }
            }
            else {

                sb.append("Task ").append(t.id()).append(" from job ");

                // notify LiveUserAgentListeners that a Task has completed
                for (LiveUserAgentListener l: listeners) {

                    l.taskCompletion(t);
                }
            }

            sb.append(t.jobID()).append(" completed in ").append(runtime).append(" seconds.");
        }

        File res[] = this.saveResult(t);

        if (res.length != 2) {

            throw new GridException("updateStatistics(): illegal resulsts array");
        }

        sb.append(" Data ");
        // When saving is off, res[0] still names the file that would have held the data.
        sb.append(this.save_results ? "" : "*not* ");
        sb.append("saved to ");
        sb.append(res[0].getAbsolutePath());


        if (res[1] != null) {

            sb.append(", logs to ");
            sb.append(res[1].getAbsolutePath());
        }
        else {

            sb.append(", there were no logs");
        }

        UA_LOGGER.info(sb.toString());
    }

    /**
     * Save the Output of a Task to the local hard disk.
     * 
     * @param t the Task whose Output must be saved
     * 
     * @return an array containing (0) a File that points to the saved data
     *         and (1) a File that points to the file containing the outputted logs
     * 
     * @throws GridException
     */
    private synchronized File[] saveResult(Task t) throws GridException {

        // Data goes to <agent id>.<output data id>.dat and logs to log-<agent id>.<output data
        // id>.txt, both built through outputFile so they stay inside output_dir. For agent "ua"
        // and data id 7: ua.7.dat and log-ua.7.txt.
        if (t == null) {

            throw new GridException("saveResult(): null task");
        }

        //@formatter:off
        File data = CommonFileHandling.getFirstMatchingFile(
                                        this.outputFile(this.id() + '.' + t.output().getOutputData().id + ".dat"));
        //@formatter:on

        if (this.save_results) { // save results to disk

            t.output().getOutputData().toFile(data);
        }

        // logs stays null for an empty log, and updateStatistics reports that case. Non-empty logs
        // are written even when save_results is false.
        File logs = null;

        // save logs to disk
        if (t.output().getLog().length != 0) {

            logs = CommonFileHandling.getFirstMatchingFile(this.outputFile("log-" + this.id() + '.' + t.output().getOutputData().id +
             ".txt"));

            CommonFileHandling.writeFile(logs, new String(t.output().getLog()));
        }

        File res[] = new File[] { data, logs };

        return res;
    }

    /**
     * Build a File inside the output directory.
     * 
     * @param name the name of the file
     * 
     * @return a File located inside the output directory
     * 
     * @throws GridException if the resulting path lies outside the output directory
     */
    private File outputFile(String name) throws GridException {

        // Canonical paths resolve ".." and symbolic links, so a name whose "../" parts leave
        // output_dir is rejected below.
        File f = new File(this.output_dir + CommonFileHandling.FILE_SEP + name);

        try {

            String base_path = new File(this.output_dir).getCanonicalPath();

            // Without the trailing separator, a base of /data/out would also accept /data/outer/x.
            if (!base_path.endsWith(File.separator)) {

                base_path = base_path + File.separator;
            }

            if (!f.getCanonicalPath().startsWith(base_path)) {

                throw new GridException("saveResult(): illegal output file name");
            }
        }
        catch (IOException e) {

            // Resolution failures are reported as GridException too, so callers handle a single
            // exception type.
            throw new GridException("saveResult(): cannot resolve output file");
        }

        return f;
    }

    /***********************************************************************************
     * Job functions
     **********************************************************************************/

    /**
     * Submit a Job to the local Peer and register the submission.
     * 
     * @param jd a Job descriptor
     */
    public synchronized int submitJob(JobDescriptor jd) throws GridException {

        // Order is load check, timestamp, peer submission, registration. A Job whose code fails to
        // load never reaches the peer. A duplicate id throws only after the peer accepted the Job,
        // and the new descriptor has already replaced the old one in submitted_jobs.
        if (jd == null) {

            throw new GridException("submitJob: null job");
        }

        this.job_checker.load(jd);

        // The stamp is taken after the load check, so class loading time is not part of the
        // measured turn-around.
        UA_LOGGER.finer("Task loading checks completed successfully");

        // set the Job's submission time stamp
        jd.setSubmissionTime();

        // retrieve the local peer handle and submit the new Job
        int job_id = this.usedPeer().submitJob(this.user_service.createHandle(), jd);

        //@formatter:off
        if (this.submitted_jobs.put(Tank.newInteger(job_id),
                                    jd) != null) {
        //@formatter:on

            throw new GridException("submitJob(): Job id conflict");
        }

        return job_id;
    }

    /**
     * Retrieve the number of submitted Jobs.
     * 
     * @return the number of submitted Jobs
     */
    public synchronized long submittedJobs() {

        return this.submitted_jobs.size();
    }

    /**
     * Retrieve the number of completed Jobs.
     * 
     * @return the number of completed Jobs
     * 
     * @see #notifyCompletedJob(Task)
     */
    public synchronized long completedJobs() {

        return this.completed_jobs;
    }

    /**
     * Query whether at least one running Job was submitted by this User.
     * 
     * @return true iff there is at least a running Job submitted by this User
     */
    public synchronized boolean hasRunningJobs() {

        if (this.i_am_processing_uploaded_results) {

            return true;
        }
        else {

            // int size minus a long count; it goes negative when completions of former-session
            // Jobs were counted, which still reads as no running Jobs.
            return (this.submitted_jobs.size() - this.completed_jobs > 0);
        }
    }

    /**
     * Query whether the UserAgent's service thread is alive.
     * 
     * @return true iff the UserAgent's service thread is alive
     */
    public synchronized boolean isAlive() {

        // False before startService is first called.
        return (this.svc_thread != null ? this.svc_thread.isAlive() : false);
    }

    /**
     * Start the UserAgent's service in a new, non daemon thread.
     * 
     * @throws GridException
     */
    public synchronized void startService() throws GridException {

        this.startService(false);
    }

    /**
     * Start the UserAgent's service in a new thread.
     * 
     * @param set_daemon true iff the new thread must be made a daemon
     * 
     * @throws GridException
     */
    public synchronized void startService(boolean set_daemon) throws GridException {

        // Only the first call has an effect; later calls return at once, even with a different
        // set_daemon value.
        if (this.online) {
            return;
        }

        this.online = true;

        // the daemon will be running inside its own thread
        RemoteCallDaemon rc_daemon = new RemoteCallDaemon(RemoteCall.CallType.USER, this.port, this.service(), null);

        this.svc_thread = new Thread(rc_daemon, "Peer-to-UserAgent-daemon");

        if (set_daemon) {

            // setDaemon must come before start; Thread rejects it once the thread is running.
            this.svc_thread.setDaemon(true); // the UserAgent will run as a daemon
        }

        this.svc_thread.start(); // start the UserAgent's service
    }
}
