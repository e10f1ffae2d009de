package lbg.user;

import java.util.TreeMap;

import lbg.common.Tank;
import lbg.common.exception.GridException;
import lbg.peer.service.UserPeerHandle;
import lbg.peer.workflow.JobDescriptor;
import lbg.simulator.ISimulator;
import lbg.task.Task;
import lbg.user.service.UserService;
import lbg.user.service.UserServiceFactory;

/**
 * A simulated UserAgent.
 * 
 */
public class SimulatedUserAgent extends UserAgent {

    private ISimulator sim;
    private UserService user_service;
    /** The Descriptors of the Jobs that this UserAgent has submitted */
    private TreeMap<Integer, JobDescriptor> submitted_jobs;
    private long completed_jobs;
    private long completed_tasks;

    /**
     * Unlike LiveUserAgent there is no host, port, output or statistics setup; only the simulator
     * is required.
     */
    public SimulatedUserAgent(String id, UserPeerHandle peer, ISimulator sim) throws GridException {

        super(id, peer);

        if (sim == null) {

            throw new GridException("SimulatedUserAgent(): illegal Simulator");
        }

        this.sim = sim;

        this.user_service = UserServiceFactory.createUserService(this);

        this.submitted_jobs = new TreeMap<Integer, JobDescriptor>();

        this.completed_jobs = 0;

        this.completed_tasks = 0;
    }

    /********************************************************************************************************
     * Properties
     *******************************************************************************************************/

    public synchronized String toString() {

        StringBuilder sb = new StringBuilder(super.toString());

        sb.append(", submitted ");
        sb.append(this.submitted_jobs.size());
        sb.append(" Jobs, received ");
        sb.append(this.completed_jobs);
        sb.append(" completed Jobs ");

        // Shows the outstanding count: 5 submitted and 3 completed gives "(*2 MISSING*)".
        if (this.submitted_jobs.size() != this.completed_jobs) {
            sb.append("(*");
            sb.append(this.submitted_jobs.size() - this.completed_jobs);
            sb.append(" MISSING*) ");
        }

        sb.append("+ ");
        sb.append(this.completed_tasks);
        sb.append(" completed Tasks");

        return sb.toString();
    }

    public synchronized UserService service() {

        return this.user_service;
    }

    /********************************************************************************************************
     * Job functions
     *******************************************************************************************************/

    /**
     * Submit a Job.
     * 
     * @param jd	a Job descriptor
     */
    public synchronized int submitJob(JobDescriptor jd) throws GridException {

        // retrieve the associated local peer handle
        UserPeerHandle peer = super.usedPeer();

        // submit the new Job
        int job_id = peer.submitJob(this.user_service.createHandle(), jd);

        // register the new Job
        if (this.submitted_jobs.put(Tank.newInteger(job_id), jd) != null) {

            // Thrown after the peer accepted the Job and after put replaced the old descriptor;
            // the simulator is not told of this submission.
            throw new GridException("submitJob(): Job id conflict");
        }
        else {

            // notify the Simulator of the Job submission
            this.sim.addJobSubmission(this, peer.id());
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
     * Query whether at least one running Job was submitted to this UserAgent.
     * 
     * @return true iff there is at least a running Job associated with this UserAgent
     */
    public synchronized boolean hasRunningJobs() {

        // There is no in-progress flag here; only the two counters decide.
        return this.submitted_jobs.size() - this.completed_jobs > 0;
    }

    /**
     * Take notice of a Task's completion.
     * 
     * @param t an completed Task
     * 
     * @see lbg.protocol.rpc.UserServerSkeleton
     */
    public synchronized void notifyCompletedTask(Task t) throws GridException {

        // t is neither checked nor used; only the Task count changes.
        this.completed_tasks += 1;
    }

    /**
     * Take notice of a Job's completion.
     * 
     * @param t a completed Task of the associated Job
     * 
     * @see lbg.protocol.rpc.UserServerSkeleton
     */
    public synchronized void notifyCompletedJob(Task t) throws GridException {

        this.completed_tasks += 1;

        Integer job_id_as_key = t.jobIDAsKey();

        JobDescriptor jd = this.submitted_jobs.get(job_id_as_key);

        // An unknown Job throws after completed_tasks was already incremented, so completed_jobs
        // counts only Jobs in submitted_jobs. A Job reported twice is counted twice.
        if (this.submitted_jobs.get(job_id_as_key) == null) {

            // the Job was not submitted by this UserAgent
            throw new GridException("notifyCompletedJob(): unknown Job");
        }

        this.completed_jobs += 1;
    }
}
