package lbg.peer.workflow;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.task.Task;
import lbg.user.service.UserHandle;

/** Job factory. */
public class JobFactory {
    /** The owner peer's id. */
    private final String owner_peer_id;
    /** The current Job's id. */
    private int current_id;
    /** The BoT factory. */
    private final BoTFactory bf;

    /**
     * Job factory constructor.
     * @param owner_peer_id The owner peer's id.
     * @param enable_ttg <code>true</code> to enable TTG.
     * @throws GridException
     */
    public JobFactory(String owner_peer_id,
                      boolean enable_ttg)
        throws GridException {
        if (owner_peer_id == null) {
            throw new GridException("JobFactory(): illegal Peer id");
        }
        this.owner_peer_id = owner_peer_id;
        current_id = 0;
        bf = new BoTFactory(enable_ttg);
    }

    /**
     * Displays the job factory.
     * @return The job factory.
     */
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[JobFactory] owner=");
        sb.append(owner_peer_id);
        sb.append(", current Job id=");
        sb.append(current_id);
        return sb.toString();
    }

    /**
     * Creates a new Job from a JobDescriptor and returns it.
     * @param uh The user handle.
     * @param jd A JobDescriptor.
     * @return A Job.
     * @throws GridException
     */
    public synchronized Job createLocalJob(UserHandle uh, JobDescriptor jd)
        throws GridException {
        // The id is taken before the BoT is built, so a failing build leaves a gap in the ids.
        // Local and supplying jobs share this one counter, which starts at 0, and synchronized
        // keeps ids unique within a factory.
        int job_id = current_id++;
        BoT bot = null;
        switch (LightweightBarteringGrid.getMode()) {
        case LIVE_MODE:
            bot = generateLiveBoT(job_id, jd);
            break;
        case SIM_MODE:
            bot = generateSimulatedBoT(job_id, jd);
            break;
        default:
            throw new GridException("createJob(): unsupported mode");
        }
        return new Job(job_id, owner_peer_id, uh,
                       LightweightBarteringGrid.getTime(), bot);
    }

    /** Creates a new (supplying-space) Job from a Task and returns it.
     * @param t A Task.
     * @return A Job.
     * @throws GridException
     */
    public synchronized Job createSupplyingJob(Task t) throws GridException {
        int job_id = current_id++;
        // The task receives its supplying job id before its BoT is created, and the BoT id after.
        t.setSupplyingSpaceJobID(job_id);
        BoT bot = generateSupplyingBoT(job_id, t);
        t.setSupplyingSpaceBoTID(bot.id());
        // This job is owned by the task's consumer, not by this factory's peer.
        return new Job(job_id, t.consumerID(),
                        LightweightBarteringGrid.getTime(), bot);
    }

    /**
     * Creates a BoT (simulation mode) from a JobDescriptor and returns it.
     * @param job_id The Job's id.
     * @param jd A JobDescriptor.
     * @return A BoT.
     * @throws GridException
     */
    private synchronized BoT generateSimulatedBoT(int job_id, JobDescriptor jd)
        throws GridException {
        if (jd == null) {
            throw new GridException("generateSimulatedBoT(): illegal Job Descriptor");
        }
        // JobDescriptor.workflow() returns null, so only this branch runs, and the BoT is built
        // without the descriptor.
        if (jd.workflow() == null) {
            return bf.createBoT(owner_peer_id, job_id, (JobDescriptor)null, false);
        } else {
            throw new GridException("yet to be implemented");
        }
    }

     /**
     * Creates a BoT (live mode) from a JobDescriptor and returns it.
     * @param job_id The Job's id.
     * @param jd A JobDescriptor.
     * @return A BoT.
     * @throws GridException
     */
    private synchronized BoT generateLiveBoT(int job_id, JobDescriptor jd)
        throws GridException {
        if (jd == null) {
            throw new GridException("generateLiveBoT(): illegal Job Descriptor");
        }
        return bf.createBoT(owner_peer_id, job_id, jd, false);
    }

    /**
     * Creates a BoT from a Task and returns it.
     * @param job_id The Job's id.
     * @param t A Task.
     * @return A BoT.
     * @throws GridException
     */
    private synchronized BoT generateSupplyingBoT(int job_id, Task t)
        throws GridException {
        if (t == null) {
            throw new GridException("generateBoT(): illegal Task");
        }
        Task[] tasks = new Task[1];
        tasks[0] = t;
        // The last argument is true only for supplying BoTs; local BoTs pass false.
        return bf.createBoT(t.consumerID(), job_id, tasks, true);
    }
}
