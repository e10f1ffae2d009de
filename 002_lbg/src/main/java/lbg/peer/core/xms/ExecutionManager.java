package lbg.peer.core.xms;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.peer.Peer;
import lbg.peer.core.qms.RequestStatus;
import lbg.peer.core.qms.RequestType;
import lbg.peer.core.qms.prequeue.ConsumptionTaskID;
import lbg.peer.service.ExternalPeerHandle;
import lbg.resource.service.ResourceHandle;
import lbg.task.LocalTaskComparator;
import lbg.task.SupplyingTaskComparator;
import lbg.task.Task;
import lbg.task.TaskComparator;

/**
 * The component of the {@link Peer} middleware that manages
 * {@link Task} execution.
 *
 * Monotonically increasing counters are maintained for the total number of
 * run, completed and cancelled {@link Task}s, as well as their cumulative
 * runtime.
 *
 * {@link Task}s are classified by {@link RequestType}:
 * a {@link Task} of type {@link RequestType#LOCAL_TASK} is run on a local
 * resource on behalf of the local {@link Peer}; a {@link Task} of type
 * {@link RequestType#SUPPLYING_TASK} is run on a local resource on behalf of
 * a remote consumer; a {@link Task} that is executed at a supplying remote
 * {@link Peer} is a {@link RequestType#CONSUMPTION_TASK}.
 *
 * {@link Task} runtime is checked against a timeout: the timeout for
 * {@link RequestType#CONSUMPTION_TASK}s is given at construction, while
 * {@link RequestType#LOCAL_TASK}s and {@link RequestType#SUPPLYING_TASK}s
 * share the fixed {@link #LOCAL_TIMEOUT}.
 *
 * The management of {@link Task} start times, runtimes and timeouts is
 * encapsulated in dedicated {@link RunningTaskManager} instances, one for each
 * {@link RequestType}.
 *
 * @see Peer
 * @see Task
 * @see RunningTaskManager
 * @see RequestType
 */
public class ExecutionManager
{
    /** Reference to the {@link Peer} hosting the {@link ExecutionManager} */
    private final Peer managed_peer;

    /** Monotonically increasing counter of local {@link Task}s run so far */
    private long run_local_tasks_count;
    /** Monotonically increasing counter of supplying {@link Task}s run so far */
    private long run_supplying_tasks_count;
    /** Monotonically increasing counter of consumption {@link Task}s run so far */
    private long run_consumption_tasks_count;

    /** Monotonically increasing amount of cancelled local {@link Task}s runtime */
    private long cancelled_local_tasks_total_runtime;
    /** Monotonically increasing counter including all local {@link Task}s that were cancelled */
    private long cancelled_local_tasks_count;
    /** Monotonically increasing amount of cancelled supplying {@link Task}s runtime */
    private long cancelled_supplying_tasks_total_runtime;
    /** Monotonically increasing counter including all supplying {@link Task}s that were cancelled */
    private long cancelled_supplying_tasks_count;
    /** Monotonically increasing amount of cancelled consumption {@link Task}s runtime */
    private long cancelled_consumption_tasks_total_runtime;
    /** Monotonically increasing counter including all consumption {@link Task}s that were cancelled */
    private long cancelled_consumption_tasks_count;

    /** Monotonically increasing amount of completed local {@link Task}s runtime */
    private long completed_local_tasks_total_runtime;
    /** Monotonically increasing counter including all local {@link Task}s that completed */
    private long completed_local_tasks_count;
    /** Monotonically increasing amount of completed supplying {@link Task}s runtime */
    private long completed_supplying_tasks_total_runtime;
    /** Monotonically increasing counter including all supplying {@link Task}s that completed */
    private long completed_supplying_tasks_count;
    /** Monotonically increasing amount of completed consumption {@link Task}s runtime */
    private long completed_consumption_tasks_total_runtime;
    /** Monotonically increasing counter including all consumption {@link Task}s that completed */
    private long completed_consumption_tasks_count;

    /** Consumption {@link Task}s currently run at remote suppliers */
    private final RunningTaskManager running_consumption_tasks;

    /** Supplying {@link Task}s currently run by the owner {@link Peer} */
    private final RunningTaskManager running_supplying_tasks;

    /** Local {@link Task}s currently run by the owner {@link Peer} */
    private final RunningTaskManager running_local_tasks;

    /**
     * Construct an {@link ExecutionManager} for the input {@link Peer}.
     *
     * @param managed_peer The {@link Peer} hosting the {@link ExecutionManager}
     * @param consumption_timeout The timeout for {@link RequestType#CONSUMPTION_TASK}s
     * @throws GridException If the {@link Peer} is null or the timeout is not positive
     */
    public ExecutionManager (Peer managed_peer, long consumption_timeout) throws GridException
    {
        // The peer must be non-null. consumption_timeout must be strictly positive, so zero is
        // rejected as well as negative values.
        if (managed_peer == null){
            throw new GridException ("ExecutionManager(): " +
                    "illegal Peer");
        } else if (consumption_timeout <= 0L) {
            throw new GridException ("ExecutionManager(): " +
                    "illegal Consumption timeout");
        }

        /* peer reference */
        this.managed_peer = managed_peer;

        /* timeouts management */
        this.consumption_timeout = consumption_timeout;
        // Local and supplying tasks share one fixed timeout; only the consumption timeout varies
        // per instance.
        this.local_timeout = LOCAL_TIMEOUT;
        this.supplying_timeout = LOCAL_TIMEOUT;

        /* counters initialization */

        // run
        run_local_tasks_count = 0;
        run_supplying_tasks_count = 0;
        run_consumption_tasks_count = 0;

        // cancellation
        cancelled_local_tasks_total_runtime = 0;
        cancelled_local_tasks_count = 0;
        cancelled_supplying_tasks_total_runtime = 0;
        cancelled_supplying_tasks_count = 0;
        cancelled_consumption_tasks_total_runtime = 0;
        cancelled_consumption_tasks_count = 0;

        // successful completion
        completed_local_tasks_total_runtime = 0;
        // A completed count of zero is what the mean and ratio methods test in order to return 0.0
        // instead of dividing by zero.
        completed_local_tasks_count = 0;
        completed_supplying_tasks_total_runtime = 0;
        completed_supplying_tasks_count = 0;
        completed_consumption_tasks_total_runtime = 0;
        completed_consumption_tasks_count = 0;

        /* managers initialization */
        Peer p = this.managed_peer;

        // Consumption tasks are local tasks run at a remote supplier, so they share the local
        // tasks' comparator. Only supplying tasks are ordered by SupplyingTaskComparator.
        final TaskComparator consumption_tasks_cmp = LocalTaskComparator.getDefaultComparator();
        this.running_consumption_tasks = new RunningConsumptionTaskManager (p, consumption_tasks_cmp,
                "ConsumptionTaskRuntimeData");

        final TaskComparator local_tasks_cmp = LocalTaskComparator.getDefaultComparator();
        this.running_local_tasks = new RunningLocalTaskManager (p, local_tasks_cmp, "LocalTaskRuntimeData");

        final TaskComparator supplying_tasks_cmp = SupplyingTaskComparator.getDefaultComparator();
        this.running_supplying_tasks = new RunningSupplyingTaskManager (p, supplying_tasks_cmp,
                "SupplyingTaskRuntimeData");
    }

    // to string debugging method

    @Override
    public String toString ()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("[ExecutionManager ").append(this.managed_peer.id()).append("]\n");
        sb.append("  ->  Local Tasks       { ");
        sb.append("run=").append(this.run_local_tasks_count);
        sb.append(", cancelled=").append(this.cancelled_local_tasks_count);
        // Percentages are taken against the run count of the same type. Cancelled and completed
        // need not add up to run: tasks still running are in neither, and a preempted task that
        // runs again adds to run twice. For example, run=10, cancelled=2 and completed=7 leave one
        // task in neither.
        sb.append(" (").append(CommonMath.div_label(this.cancelled_local_tasks_count, this.run_local_tasks_count, 100.0)).append("%)");
        sb.append(", completed=").append(this.completed_local_tasks_count);
        sb.append(" (").append(CommonMath.div_label(this.completed_local_tasks_count, this.run_local_tasks_count, 100.0)).append("%)");
        sb.append(", total runtime=").append(this.completed_local_tasks_total_runtime);
        // The mean uses completed runtime and completed count only, so cancelled runtime never
        // enters it. For example, a total of 300 over 4 completions gives 75.
        sb.append(", mean runtime=").append(CommonMath.div_label(
                this.completed_local_tasks_total_runtime,
                this.completed_local_tasks_count
        ));
        sb.append(" }\n");

        sb.append("  ->  Supplying Tasks   { ");
        sb.append("run=").append(this.run_supplying_tasks_count);
        sb.append(", cancelled=").append(this.cancelled_supplying_tasks_count);
        sb.append(" (").append(CommonMath.div_label(this.cancelled_supplying_tasks_count, this.run_supplying_tasks_count, 100.0)).append("%)");
        sb.append(", completed=").append(this.completed_supplying_tasks_count);
        sb.append(" (").append(CommonMath.div_label(this.completed_supplying_tasks_count, this.run_supplying_tasks_count, 100.0)).append("%)");
        sb.append(", total runtime=").append(this.completed_supplying_tasks_total_runtime);
        sb.append(", mean runtime=").append(CommonMath.div_label(
                this.completed_supplying_tasks_total_runtime,
                this.completed_supplying_tasks_count
        ));
        sb.append(" }\n");

        sb.append("  ->  Consumption Tasks { ");
        sb.append("run=").append(this.run_consumption_tasks_count);
        sb.append(", cancelled=").append(this.cancelled_consumption_tasks_count);
        sb.append(" (").append(CommonMath.div_label(this.cancelled_consumption_tasks_count, this.run_consumption_tasks_count, 100.0)).append("%)");
        sb.append(", completed=").append(this.completed_consumption_tasks_count);
        sb.append(" (").append(CommonMath.div_label(this.completed_consumption_tasks_count, this.run_consumption_tasks_count, 100.0)).append("%)");
        sb.append(", total runtime=").append(this.completed_consumption_tasks_total_runtime);
        sb.append(", mean runtime=").append(CommonMath.div_label(
                this.completed_consumption_tasks_total_runtime,
                this.completed_consumption_tasks_count
        ));
        sb.append(" }\n");

        // The totals are plain sums of the three per-type counters and are not kept as fields of
        // their own.
        final long run_tasks_count = this.run_local_tasks_count + this.run_supplying_tasks_count +
                this.run_consumption_tasks_count;
        final long completed_tasks_count = this.completed_local_tasks_count + this.completed_supplying_tasks_count +
                this.completed_consumption_tasks_count;
        final long cancelled_tasks_count = this.cancelled_local_tasks_count + this.cancelled_supplying_tasks_count +
                this.cancelled_consumption_tasks_count;
        final long completed_tasks_total_runtime = this.completed_local_tasks_total_runtime +
                this.completed_supplying_tasks_total_runtime + this.completed_consumption_tasks_total_runtime;
        sb.append("  ->  All Tasks         { ");
        sb.append("run=").append(run_tasks_count);
        sb.append(", cancelled=").append(cancelled_tasks_count);
        sb.append(" (").append(CommonMath.div_label(cancelled_tasks_count, run_tasks_count, 100.0)).append("%)");
        sb.append(", completed=").append(completed_tasks_count);
        sb.append(" (").append(CommonMath.div_label(completed_tasks_count, run_tasks_count, 100.0)).append("%)");
        sb.append(", total runtime=").append(completed_tasks_total_runtime);
        sb.append(", mean runtime=").append(CommonMath.div_label(
                completed_tasks_total_runtime,
                completed_tasks_count
        ));
        sb.append(" }");

        sb.append("\n  ->  ").append(this.running_consumption_tasks.toString());
        sb.append("\n  ->  ").append(this.running_local_tasks.toString());
        sb.append("\n  ->  ").append(this.running_supplying_tasks.toString());
        return sb.toString();
    }

    // Monotonically increasing counters getters

    /**
     * Return the monotonically increasing counter of {@link Task}s of type
     * {@link RequestType#LOCAL_TASK} run by the owner {@link ExecutionManager}
     * so far.
     *
     * @return The monotonically increasing counter of
     * {@link RequestType#LOCAL_TASK} {@link Task}s run so far by the owner
     * {@link ExecutionManager}
     * @see RequestType
     * @see Task
     */
    public synchronized long getRunLocalTasksCount ()
    {
        return this.run_local_tasks_count;
    }

    /**
     * Return the monotonically increasing counter of {@link Task}s of type
     * {@link RequestType#SUPPLYING_TASK} run by the owner {@link ExecutionManager}
     * so far.
     *
     * @return The monotonically increasing counter of
     * {@link RequestType#SUPPLYING_TASK} {@link Task}s run so far by the owner
     * {@link ExecutionManager}
     * @see RequestType
     * @see Task
     */
    public synchronized long getRunSupplyingTasksCount ()
    {
        return this.run_supplying_tasks_count;
    }

    /**
     * Return the monotonically increasing counter of {@link Task}s of type
     * {@link RequestType#CONSUMPTION_TASK} run by the owner
     * {@link ExecutionManager} so far.
     *
     * @return The monotonically increasing counter of
     * {@link RequestType#CONSUMPTION_TASK} {@link Task}s run so far by the
     * owner {@link ExecutionManager}
     * @see RequestType
     * @see Task
     */
    public synchronized long getRunConsumptionTasksCount ()
    {
        return this.run_consumption_tasks_count;
    }

    /**
     * Return the monotonically increasing counter of cumulative runtime of
     * {@link Task}s of type {@link RequestType#LOCAL_TASK} that were run at the
     * owner {@link Peer} and then cancelled.
     *
     * @return The monotonically increasing amount of cumulative runtime of
     * {@link RequestType#LOCAL_TASK} {@link Task}s that were run at the owner
     * {@link Peer} and then cancelled
     * @see RequestType
     * @see Task
     */
    public synchronized long getCancelledLocalTasksTotalRuntime ()
    {
        return this.cancelled_local_tasks_total_runtime;
    }

    /**
     * Return the monotonically increasing counter of {@link Task}s of type
     * {@link RequestType#LOCAL_TASK} that were run at the owner {@link Peer} and
     * then cancelled.
     *
     * @return The monotonically increasing counter of {@link RequestType#LOCAL_TASK}
     * {@link Task}s that were run at the owner {@link Peer} and then cancelled
     * @see RequestType
     * @see Task
     */
    public synchronized long getCancelledLocalTasksCount ()
    {
        return this.cancelled_local_tasks_count;
    }

    /**
     * Return the monotonically increasing counter of cumulative runtime of
     * {@link Task}s of type {@link RequestType#SUPPLYING_TASK} that were run at
     * the owner {@link ExecutionManager} and then cancelled.
     *
     * @return The monotonically increasing amount of cumulative runtime of
     * {@link RequestType#SUPPLYING_TASK} {@link Task}s that were run at the
     * owner {@link ExecutionManager} and then cancelled
     * @see RequestType
     * @see Task
     */
    public synchronized long getCancelledSupplyingTasksTotalRuntime ()
    {
        return this.cancelled_supplying_tasks_total_runtime;
    }

    /**
     * Return the monotonically increasing counter of {@link Task}s of type
     * {@link RequestType#SUPPLYING_TASK} that were run at the owner
     * {@link Peer} and then cancelled.
     *
     * @return The monotonically increasing counter of {@link RequestType#SUPPLYING_TASK}
     * {@link Task}s that were run at the owner {@link Peer} and then
     * cancelled
     * @see RequestType
     * @see Task
     */
    public synchronized long getCancelledSupplyingTasksCount ()
    {
        return this.cancelled_supplying_tasks_count;
    }

    /**
     * Return the monotonically increasing counter of cumulative runtime of
     * {@link Task}s of type {@link RequestType#CONSUMPTION_TASK} that were run
     * by the owner {@link ExecutionManager} and then cancelled.
     *
     * @return The monotonically increasing amount of cumulative runtime of
     * {@link RequestType#CONSUMPTION_TASK} {@link Task}s that were run by the
     * owner {@link ExecutionManager} and then cancelled
     * @see RequestType
     * @see Task
     */
    public synchronized long getCancelledConsumptionTasksTotalRuntime ()
    {
        return this.cancelled_consumption_tasks_total_runtime;
    }

    /**
     * Return the monotonically increasing counter of {@link Task}s of type
     * {@link RequestType#CONSUMPTION_TASK} that were run by the owner
     * {@link ExecutionManager} and then cancelled.
     *
     * @return The monotonically increasing counter of {@link RequestType#CONSUMPTION_TASK}
     * {@link Task}s that were run by the owner {@link ExecutionManager} and
     * then cancelled
     * @see RequestType
     * @see Task
     */
    public synchronized long getCancelledConsumptionTasksCount ()
    {
        return this.cancelled_consumption_tasks_count;
    }

    /**
     * Return the monotonically increasing counter of cumulative runtime of
     * {@link Task}s of type {@link RequestType#LOCAL_TASK} that were run and
     * completed at the owner {@link ExecutionManager}.
     *
     * @return The monotonically increasing amount of cumulative runtime of
     * {@link RequestType#LOCAL_TASK} {@link Task}s that were run and completed at
     * the owner {@link ExecutionManager}
     * @see RequestType
     * @see Task
     */
    public synchronized long getCompletedLocalTasksTotalRuntime ()
    {
        return this.completed_local_tasks_total_runtime;
    }

    /**
     * Return the monotonically increasing counter of {@link Task}s of type
     * {@link RequestType#LOCAL_TASK} that were run at the owner
     * {@link ExecutionManager} and completed.
     *
     * @return The monotonically increasing counter of {@link RequestType#LOCAL_TASK}
     * {@link Task}s that were run at the owner {@link ExecutionManager} and
     * then completed
     * @see RequestType
     * @see Task
     */
    public synchronized long getCompletedLocalTasksCount ()
    {
        return this.completed_local_tasks_count;
    }

    /**
     * Return the monotonically increasing counter of cumulative runtime of
     * {@link Task}s of type {@link RequestType#SUPPLYING_TASK} that were run and
     * completed at the owner {@link ExecutionManager}.
     *
     * @return The monotonically increasing counter of cumulative runtime of
     * {@link RequestType#SUPPLYING_TASK} {@link Task}s that were run and
     * completed at the owner {@link ExecutionManager}
     * @see RequestType
     * @see Task
     */
    public synchronized long getCompletedSupplyingTasksTotalRuntime ()
    {
        return this.completed_supplying_tasks_total_runtime;
    }

    /**
     * Return the monotonically increasing counter of {@link Task}s of type
     * {@link RequestType#SUPPLYING_TASK} that were run at the owner
     * {@link Peer} and completed.
     *
     * @return The monotonically increasing counter of {@link RequestType#SUPPLYING_TASK}
     * {@link Task}s that were run at the owner {@link Peer} and then
     * completed
     * @see RequestType
     * @see Task
     */
    public synchronized long getCompletedSupplyingTasksCount ()
    {
        return this.completed_supplying_tasks_count;
    }

    /**
     * Return the monotonically increasing counter of cumulative runtime of
     * {@link Task}s of type {@link RequestType#CONSUMPTION_TASK} that were run
     * and completed by the owner {@link ExecutionManager}.
     *
     * @return The monotonically increasing counter of cumulative runtime of
     * {@link RequestType#CONSUMPTION_TASK} {@link Task}s that were run and
     * completed by the owner {@link ExecutionManager}
     * @see RequestType
     * @see Task
     */
    public synchronized long getCompletedConsumptionTasksTotalRuntime ()
    {
        return this.completed_consumption_tasks_total_runtime;
    }

    /**
     * Return the monotonically increasing counter of {@link Task}s of type
     * {@link RequestType#CONSUMPTION_TASK} that were run by the owner
     * {@link ExecutionManager} and completed.
     *
     * @return The monotonically increasing counter of {@link RequestType#CONSUMPTION_TASK}
     * {@link Task}s that were run by the owner {@link ExecutionManager} and
     * then completed
     * @see RequestType
     * @see Task
     */
    public synchronized long getCompletedConsumptionTasksCount ()
    {
        return this.completed_consumption_tasks_count;
    }

    // mean runtime estimates and ratios

    /**
     * Return an estimate of the mean runtime of {@link Task}s of type
     * {@link RequestType#LOCAL_TASK} run by the owner {@link Peer}, based on the
     * current monotonically increasing counter of completed local
     * {@link Task}s and on the cumulative runtime of these {@link Task}s.
     *
     * @return The mean runtime of {@link RequestType#LOCAL_TASK} {@link Task}s
     * run by the owner {@link Peer}, or 0 if none completed
     * @see RequestType
     * @see Peer
     */
    public synchronized double estimateMeanLocalTaskRuntime()
    {
        // The divisor is cast to double, so the division is floating point: 7 over 2 tasks gives
        // 3.5, not 3. With no completed task the result is 0.0 rather than NaN.
        return (this.completed_local_tasks_count > 0) ? (this.completed_local_tasks_total_runtime /
                (double) this.completed_local_tasks_count) : 0.0;
    }

    /**
     * Return an estimate of the mean runtime of {@link Task}s of type
     * {@link RequestType#SUPPLYING_TASK} run by the owner {@link Peer}, based on
     * the current monotonically increasing counter of completed supplying
     * {@link Task}s and on the cumulative runtime of these {@link Task}s.
     *
     * @return The mean runtime of {@link RequestType#SUPPLYING_TASK} {@link Task}s
     * run by the owner {@link Peer}, or 0 if none completed
     * @see RequestType
     * @see Peer
     */
    public synchronized double estimateMeanSupplyingTaskRuntime()
    {
        // Same rule as for local tasks: floating point division, and 0.0 when no supplying task
        // has completed.
        return (this.completed_supplying_tasks_count > 0) ? (this.completed_supplying_tasks_total_runtime /
                (double) this.completed_supplying_tasks_count) : 0.0;
    }

    /**
     * Return the ratio between the current monotonically increasing counter
     * of completed {@link Task}s of type {@link RequestType#LOCAL_TASK} and
     * the current sum of the monotonically increasing counters of completed
     * {@link Task}s of type {@link RequestType#LOCAL_TASK} and
     * {@link RequestType#SUPPLYING_TASK}.
     *
     * @return The ratio of completed {@link RequestType#LOCAL_TASK}
     * {@link Task}s to all completed {@link RequestType#LOCAL_TASK} and
     * {@link RequestType#SUPPLYING_TASK} {@link Task}s, or 0 if none completed
     * @see RequestType
     * @see Task
     */
    public synchronized double getLocalToTotalTasksRatio()
    {
        final long completed_local_and_supplying_tasks_count = this.completed_local_tasks_count +
                this.completed_supplying_tasks_count;
        // Only local and supplying completions form the denominator; consumption tasks run at
        // remote peers and are left out. For example, 3 local and 1 supplying completion give
        // 0.75. With no completions this and getSupplyingToTotalTasksRatio both return 0.0, so the
        // two sum to 1 only once something has completed.
        return (completed_local_and_supplying_tasks_count > 0) ? (this.completed_local_tasks_count /
                (double) completed_local_and_supplying_tasks_count) : 0.0;
    }

    /**
     * Return the ratio between the current monotonically increasing counter
     * of completed {@link Task}s of type {@link RequestType#SUPPLYING_TASK} and
     * the current sum of the monotonically increasing counters of completed
     * {@link Task}s of type {@link RequestType#LOCAL_TASK} and
     * {@link RequestType#SUPPLYING_TASK}.
     *
     * @return The ratio of completed {@link RequestType#SUPPLYING_TASK}
     * {@link Task}s to all completed {@link RequestType#LOCAL_TASK} and
     * {@link RequestType#SUPPLYING_TASK} {@link Task}s, or 0 if none completed
     * @see RequestType
     * @see Task
     */
    public synchronized double getSupplyingToTotalTasksRatio()
    {
        final long completed_local_and_supplying_tasks_count = this.completed_local_tasks_count +
                this.completed_supplying_tasks_count;
        // Complement of getLocalToTotalTasksRatio. For example, 3 local and 1 supplying completion
        // give 0.25.
        return (completed_local_and_supplying_tasks_count > 0) ? (this.completed_supplying_tasks_count /
                (double) completed_local_and_supplying_tasks_count) : 0.0;
    }

    /**
     * Return an estimate of the mean runtime of a {@link Task} run on the
     * owner {@link Peer}'s resources, weighting the mean runtimes of
     * {@link RequestType#LOCAL_TASK}s and {@link RequestType#SUPPLYING_TASK}s
     * by the ratio in which this {@link Peer} completed them.
     *
     * @return The mean runtime of {@link Task}s run on the {@link Peer}'s own
     * resources
     * @see Peer
     * @see RequestType
     */
    public synchronized double estimateMeanSelfRuntime()
    {
        // This weighted mean equals the pooled mean of all local and supplying completions. For
        // example, 3 local tasks totalling 30 and 1 supplying task totalling 40 give 10 * 0.75 +
        // 40 * 0.25 = 17.5, the same as 70 / 4. With no completions both ratios are 0.0, so the
        // estimate is 0.0. The nested calls re-enter the monitor this method already holds, which
        // Java allows.
        return this.estimateMeanLocalTaskRuntime() * this.getLocalToTotalTasksRatio() +
                this.estimateMeanSupplyingTaskRuntime() * this.getSupplyingToTotalTasksRatio();
    }

    /**
     * Estimate the mean runtime of {@link Task}s consumed by the owner
     * {@link Peer} at remote supplier {@link Peer}s, based on the current
     * monotonically increasing counter of completed
     * {@link RequestType#CONSUMPTION_TASK}s and on the cumulative runtime of
     * these {@link Task}s.
     *
     * @return The mean runtime of {@link RequestType#CONSUMPTION_TASK} {@link Task}s
     * consumed by the owner {@link Peer} at remote suppliers, or 0 if none
     * completed
     * @see RequestType
     * @see Peer
     */
    public synchronized double estimateMeanSupplierRuntime()
    {
        // Only completed consumption tasks count. Their runtime is measured on this peer's clock,
        // from the start recorded by running_consumption_tasks to the completion call.
        return (this.completed_consumption_tasks_count > 0) ? (this.completed_consumption_tasks_total_runtime /
                (double) this.completed_consumption_tasks_count) : 0.0;
    }

    // Operations on the current execution queues

    /**
     * Run a {@link Task} of type {@link RequestType#LOCAL_TASK} on a local
     * resource.
     * <li> Ask the resource manager of the owner {@link Peer} to run the input
     * {@link Task} on the input resource </li>
     * <li> If successful, increment the monotonically increasing counter of
     * local {@link Task}s run and register the {@link Task} as running </li>
     *
     * @param task_to_run A {@link RequestType#LOCAL_TASK} {@link Task}
     * @param local_resource The handle of a local resource
     * @return True if the {@link Task} was started, false otherwise
     * @throws GridException If the input {@link Task} or resource handle are
     * illegal, or if running or registering the {@link Task} fails
     */
    public synchronized boolean runLocalTaskOnLocalResource (Task task_to_run, ResourceHandle local_resource)
    throws GridException
    {
        /* arguments validation */

        // input task and resource

        if (task_to_run == null) {
            throw new GridException ("runLocalTaskOnLocalResource(): " +
                    "illegal Task");
        } else if (local_resource == null) {
            throw new GridException ("runLocalTaskOnLocalResource(): " +
                    "illegal Resource handle");
        }

        /* Task run-time execution */

        // attempt to run the local task on the local resource

        if (! this.managed_peer.rms().runLocalTask(local_resource, task_to_run)){
            // If the resource manager refuses, nothing is counted or registered.
            // run_local_tasks_count therefore counts only tasks that actually started.
            return false;
        }

        /* statistics update */

        // increment local tasks running counter and create new entry for the task

        this.run_local_tasks_count++;
        // The own peer id is recorded as supplier, so identifySupplier also returns non-null for
        // local tasks. No peer handle is stored because no remote peer takes part.
        this.running_local_tasks.addRunningTask(task_to_run, this.local_timeout, null,
                this.managed_peer.id(), false);

        return true;
    }

    /**
     * Run a {@link Task} of type {@link RequestType#SUPPLYING_TASK} on a local
     * resource.
     * <li> Ask the resource manager of the owner {@link Peer} to run the input
     * {@link Task} on the input resource </li>
     * <li> If successful, increment the monotonically increasing counter of
     * supplying {@link Task}s run and register the {@link Task} as running,
     * together with the handle of its consumer </li>
     *
     * @param task_to_run A {@link RequestType#SUPPLYING_TASK} {@link Task}
     * @param local_resource The handle of a local resource
     * @return True if the {@link Task} was started, false otherwise
     * @throws GridException If the input {@link Task} or resource handle are
     * illegal, or if running or registering the {@link Task} fails
     */
    public synchronized boolean runSupplyingTaskOnLocalResource (Task task_to_run, ResourceHandle local_resource)
    throws GridException
    {
        // Check arguments

        if (task_to_run == null){
            throw new GridException ("runSupplyingTaskOnLocalResource(): " +
                    "illegal Task");
        } else if (local_resource == null){
            throw new GridException ("runSupplyingTaskOnLocalResource(): " +
                    "illegal Resource handle");
        }

        // Run the supplying task on the local resource

        if (! this.managed_peer.rms().runSupplyingTask(local_resource, task_to_run)){
            // As for local tasks, a refused start leaves the counter and running_supplying_tasks
            // unchanged.
            return false;
        }

        // increment supplying tasks running counter and create new entry for the task

        this.run_supplying_tasks_count++;
        final ExternalPeerHandle peer_handle = this.managed_peer.register().getHandle(task_to_run.consumerID());
        // The handle stored is the consumer's, looked up from the task's consumer id. The supplier
        // id is the own peer id, because this peer provides the resource.
        this.running_supplying_tasks.addRunningTask(task_to_run, this.supplying_timeout, peer_handle,
                this.managed_peer.id(), true);
        return true;
    }

    /**
     * Run a {@link Task} of type {@link RequestType#LOCAL_TASK} at the remote
     * supplier pointed by the peer handle, by sending a request of remote
     * execution and acquiring a consumption job space in exchange.
     * <li> Ask the supplier to
     * {@link ExternalPeerHandle#computeSupplyingTask(String, Task)} </li>
     * <li> If accepted, record the supplying space ids in the {@link Task},
     * increment the monotonically increasing counter of consumption
     * {@link Task}s and register the {@link Task} as running </li>
     *
     * @param task_to_run A {@link RequestType#LOCAL_TASK} {@link Task} to run
     * remotely
     * @param peer_handle A handle to the supplier peer
     * @return True if the supplier accepted the {@link Task}, false if it
     * rejected it or could not be contacted
     * @throws GridException If the {@link Task} or the peer handle are
     * illegal, or if registering the {@link Task} fails
     * @see ExternalPeerHandle
     * @see Task
     */
    public synchronized boolean runLocalTaskOnSupplyingResource (Task task_to_run, ExternalPeerHandle peer_handle)
    throws GridException
    {
        /* arguments validation */

        // input task and supplier peer handle

        if (task_to_run == null) {
            throw new GridException ("runLocalTaskOnSupplyingResource(): " +
                    "illegal Task");
        } else if (peer_handle == null) {
            throw new GridException ("runLocalTaskOnSupplyingResource(): " +
                    "illegal Peer handle");
        }

        /* task remote execution */

        // Remotely send supplying request and take space in return

        ConsumptionTaskID consumption_task_id = null;
        try {
            // The own peer id tells the supplier which peer is the consumer of this task.
            consumption_task_id = peer_handle.computeSupplyingTask(this.managed_peer.id(), task_to_run);
        } catch (GridException e){
            // A contact failure is only logged at info level and is then handled exactly like a
            // rejection.
            this.managed_peer.logger().info("runLocalTaskOnSupplyingResource(): " +
                    "could not contact " + peer_handle.id());
            consumption_task_id = null;
        } finally {
            // A negative job id is a rejection by the supplier, and a failed contact leaves
            // consumption_task_id null; both return false before the task, the counter or
            // running_consumption_tasks change. Because this check sits in the finally block, it
            // decides the result whether or not the call threw.
            if (consumption_task_id != null && consumption_task_id.job_id >= 0){

                // the peer accepted the supplying request

                task_to_run.setSupplyingSpaceJobID(consumption_task_id.job_id);
                task_to_run.setSupplyingSpaceBoTID(consumption_task_id.bot_id);

            } else return false;
        }

        /* statistics update */

        // increment consumed tasks counter and create new entry for the task

        this.run_consumption_tasks_count++;
        // For consumption tasks the remote supplier's id is recorded.
        // cancelLocalTaskOnSupplyingResource(Task) reads it back through identifySupplier. These
        // entries are timed against consumption_timeout rather than the fixed local timeout.
        this.running_consumption_tasks.addRunningTask(task_to_run, this.consumption_timeout, peer_handle,
                peer_handle.id(), true);

        return true;
    }

    /**
     * Return the start time of an input currently running {@link Task}
     * of the input {@link RequestType}, according to the owner
     * {@link ExecutionManager}.
     *
     * @param task_to_run A running {@link Task}
     * @param task_type The {@link RequestType} of the input {@link Task}
     * @return The start time of the current run of the input {@link Task}
     * @throws GridException If the input {@link Task} or {@link RequestType}
     * are illegal, or if the running tasks manager fails to find the
     * {@link Task}
     * @see Task
     * @see RequestType
     */
    public synchronized long getStartTime (Task task_to_run, RequestType task_type)
    throws GridException
    {
        // validate arguments

        if (task_to_run == null){
            // task_type is not checked here. Switching on a null enum throws NullPointerException,
            // not GridException.
            throw new GridException ("getStartTime(): " +
                    "illegal Task");
        }

        // select running tasks manager

        RunningTaskManager rtm = null;
        switch (task_type)
        {
            case CONSUMPTION_TASK :
                rtm = this.running_consumption_tasks;
                break;
            case SUPPLYING_TASK :
                rtm = this.running_supplying_tasks;
                break;
            case LOCAL_TASK :
                rtm = this.running_local_tasks;
                break;
            default :
                // Any RequestType other than the three running kinds ends here.
                throw new GridException ("getStartTime(): " +
                        "illegal Task type");
        }

        // return the start time recorded by the selected manager

        return rtm.getStartTime(task_to_run);
    }

    /**
     * Update the time out action and value of a running {@link Task} of type
     * {@link RequestType#SUPPLYING_TASK}.
     *
     * @param running_task A running {@link Task} of type
     * {@link RequestType#SUPPLYING_TASK}
     * @param do_cancel The time out action tag to set
     * @param time_out The time out value to set
     * @return The result of the update at the running supplying tasks manager
     * @throws GridException If the update fails at the running supplying
     * tasks manager
     * @see Task
     * @see RequestType
     */
    public synchronized boolean updateSupplyingTaskTimeOutAction (Task running_task, boolean do_cancel, long time_out)
    throws GridException
    {
        // Only supplying tasks can have their time-out action changed through this manager.
        return this.running_supplying_tasks.updateTimeOutActionTagAndValue(running_task, do_cancel, time_out);
    }

    /**
     * Return true if a running {@link Task} of type
     * {@link RequestType#SUPPLYING_TASK} is under grace, false otherwise.
     *
     * @param input_task  A {@link Task} of type {@link RequestType#SUPPLYING_TASK}
     * @return True if the input {@link Task} is graced, false otherwise
     * @throws GridException If the check fails at the running supplying tasks
     * manager
     * @see Task
     * @see RequestType#SUPPLYING_TASK
     */
    public synchronized boolean isSupplyingTaskGraced (Task input_task)
    throws GridException
    {
        return this.running_supplying_tasks.isTaskGraced(input_task);
    }

    /**
     * Return the most recently started {@link Task} of type
     * {@link RequestType#SUPPLYING_TASK} that is currently running at the owner
     * {@link Peer} and is not under grace.
     *
     * @return The most recently started ungraced {@link Task} of type
     * {@link RequestType#SUPPLYING_TASK} currently run by the local
     * {@link Peer}
     * @throws GridException If the lookup fails at the running supplying tasks
     * manager
     * @see Peer
     */
    public synchronized Task getMostRecentlyRunningAndUngracedSupplyingTask()
    throws GridException
    {
        return this.running_supplying_tasks.getMostRecentlyRunningAndUngracedTask();
    }

    /**
     * Identify a currently running {@link Task} by returning its
     * {@link RequestType}: {@link RequestType#LOCAL_TASK},
     * {@link RequestType#SUPPLYING_TASK} and {@link RequestType#CONSUMPTION_TASK}
     * types are conceivable.
     *
     * @param running_task A currently running {@link Task}
     * @return The {@link RequestType} of the input {@link Task}
     * @throws GridException If either the input is illegal, or if it is not
     * currently running, or if it is registered as running with more than one
     * type
     * @see Task
     * @see RequestType
     */
    public synchronized RequestType identifyRunningTaskType (Task running_task)
    throws GridException
    {
        // validate arguments

        if (running_task == null){
            throw new GridException ("identifyRunningTaskType(): " +
                    "illegal Task");
        }

        // identify in which queues the task is present

        final boolean is_running_local = this.running_local_tasks.
                identifySupplier(running_task) != null;
        final boolean is_running_supplying = this.running_supplying_tasks.
                identifySupplier(running_task) != null;
        final boolean is_running_consumption = this.running_consumption_tasks.
                identifySupplier(running_task) != null;

        // return the task type if there is no conflict in runtime data

        if (is_running_local) {
            // A running task must be registered with exactly one of the three managers. Two or
            // more registrations raise the "corrupted data" errors, and none raises "Task not
            // running". This relies on every entry carrying a non-null supplier id, which the run
            // methods always pass: the own peer id for local and supplying tasks, the supplier's
            // id for consumption tasks.
            if (! (is_running_supplying || is_running_consumption)) {
                return RequestType.LOCAL_TASK;
            } else {
                throw new GridException ("identifyRunningTaskType(): " +
                        "corrupted data (1)");
            }
        } else if (is_running_supplying) {
            if (! (is_running_local || is_running_consumption)) {
                return RequestType.SUPPLYING_TASK;
            } else {
                throw new GridException ("identifyRunningTaskType(): " +
                        "corrupted data (2)");
            }
        } else if (is_running_consumption) {
            if (! (is_running_local || is_running_supplying)) {
                return RequestType.CONSUMPTION_TASK;
            } else {
                throw new GridException ("identifyRunningTaskType(): " +
                        "corrupted data (3)");
            }
        } else {
            throw new GridException ("identifyRunningTaskType(): " +
                    "Task not running");
        }
    }

    /**
     * Complete the input {@link Task} of type {@link RequestType#LOCAL_TASK} at
     * the owner {@link Peer}: remove it from the running local {@link Task}s,
     * account its completion in the neighborhood bartering profile, dequeue it
     * from the queue manager and free the local resource it was run onto.
     *
     * @param task_to_complete A running local {@link Task} that has completed
     * @return The status returned by the queue manager, or
     * {@link RequestStatus#TASK_DISCARDED} if the {@link Task} is not running
     * @throws GridException If the input {@link Task} is illegal, or if
     * accounting, dequeuing or freeing the resource fails
     * @see RequestStatus
     * @see Task
     */
    public synchronized RequestStatus completeLocalTaskOnLocalResource (Task task_to_complete)
    throws GridException
    {
        /* arguments validation */

        if (task_to_complete == null) {
            throw new GridException ("completeLocalTaskOnLocalResource(): " +
                    "illegal Task");
        }

        /* Task completion and statistics update */

        // remove the task from the XMS queue ...
        long now = LightweightBarteringGrid.getTime(), xstart_time ;
        // Removal is also the running check. If the task is not, or no longer, running,
        // removeRunningTask throws and TASK_DISCARDED is returned with no counter, profile, queue
        // or resource change. A second completion of the same task therefore counts nothing.
        try {
            xstart_time = this.running_local_tasks.removeRunningTask(task_to_complete);
        } catch (GridException e) {

            // the task is no longer running

            return RequestStatus.TASK_DISCARDED;
        }
        // now was read before the removal, so runtime spans from the start recorded by
        // running_local_tasks to this completion call. For example, a start of 1200 and a now of
        // 1500 give 300.
        final long runtime = now - xstart_time;

        // Checked only when assertions are enabled at run time.
        assert runtime >= 0L;

        this.completed_local_tasks_total_runtime += runtime;
        this.completed_local_tasks_count++;

        // account the completion in the neighborhood bartering profile

        this.managed_peer.register().getNeighborhoodBarteringProfile().accountLocalActivityCompletion(task_to_complete);

        // ... dequeue it from the QMS local queue

        final RequestStatus status = this.managed_peer.qms().dequeueCompletedLocalTask(task_to_complete, xstart_time, runtime);

        // finally free the assigned local resource

        this.managed_peer.rms().freeBusyLocalResource(task_to_complete);
        // Freeing the resource comes last, after the profile and queue updates. The status is that
        // of the queue manager.
        return status;
    }

    /**
     * Complete the input {@link Task} of type {@link RequestType#SUPPLYING_TASK}
     * at the owner {@link Peer}: remove it from the running supplying
     * {@link Task}s, account its completion in the neighborhood bartering
     * profile, dequeue it from the queue manager and free the local resource
     * it was run onto.
     *
     * @param task_to_complete A running supplying {@link Task} that has
     * completed
     * @return The status returned by the queue manager, or
     * {@link RequestStatus#TASK_DISCARDED} if the {@link Task} is not running
     * @throws GridException If the input {@link Task} is illegal, or if
     * accounting, dequeuing or freeing the resource fails
     * @see RequestStatus
     * @see Task
     */
    public synchronized RequestStatus completeSupplyingTaskOnLocalResource (Task task_to_complete)
    throws GridException
    {
        /* arguments validation */

        if (task_to_complete == null) {
            throw new GridException ("completeSupplyingTaskOnLocalResource(): " +
                    "illegal Task");
        }

        /* Task completion and statistics update */

        // remove the task from the XMS queue ...
        long now = LightweightBarteringGrid.getTime(), xstart_time;
        try {
            xstart_time = this.running_supplying_tasks.removeRunningTask(task_to_complete);
        } catch (GridException e) {

            // the task is no longer running

            return RequestStatus.TASK_DISCARDED;
        }
        // The same start time goes to the profile, the queue manager and the runtime, so all three
        // agree on when the task started.
        final long runtime = now - xstart_time;

        assert runtime >= 0L;

        this.completed_supplying_tasks_total_runtime += runtime;
        this.completed_supplying_tasks_count++;

        // account the completion in the neighborhood bartering profile

        this.managed_peer.register().getNeighborhoodBarteringProfile().accountSupplyingCompletion(task_to_complete, xstart_time);

        // ... dequeue it from the QMS supplying queue

        final RequestStatus status = this.managed_peer.qms().dequeueCompletedSupplyingTask(task_to_complete, xstart_time, runtime);
        // finally free the assigned local resource

        this.managed_peer.rms().freeBusySupplyingResource(task_to_complete);
        // Freeing the resource comes last, after the profile and queue updates.
        return status;
    }

    /**
     * Complete a {@link RequestType#CONSUMPTION_TASK} {@link Task} that was
     * run at a remote supplier: remove it from the running consumption
     * {@link Task}s, account its completion in the neighborhood bartering
     * profile and dequeue it from the queue manager.
     *
     * @param task_to_complete A {@link RequestType#CONSUMPTION_TASK} {@link Task}
     * completed at its supplier
     * @return The status returned by the queue manager, or
     * {@link RequestStatus#TASK_DISCARDED} if the {@link Task} is not running
     * @throws GridException If the input {@link Task} is illegal, or if
     * accounting or dequeuing fails
     * @see RequestStatus
     * @see Task
     */
    public synchronized RequestStatus completeLocalTaskOnSupplyingResource (Task task_to_complete)
    throws GridException
    {
        /* arguments validation */

        if (task_to_complete == null) {
            throw new GridException ("completeLocalTaskOnSupplyingResource: " +
                    "illegal Task");
        }

        /* Task completion and statistics update */

        // remove the task from the XMS queue ...
        long now = LightweightBarteringGrid.getTime(), xstart_time;
        try {
            xstart_time = this.running_consumption_tasks.removeRunningTask(task_to_complete);
        } catch (GridException e) {

            // the task is no longer running

            return RequestStatus.TASK_DISCARDED;
        }
        final long runtime = now - xstart_time;

        assert runtime >= 0L;

        // Consumption runtime is measured locally from the start recorded when the supplier
        // accepted the task, not by the supplier.
        this.completed_consumption_tasks_total_runtime += runtime;
        this.completed_consumption_tasks_count++;

        // account the completion in the neighborhood bartering profile

        this.managed_peer.register().getNeighborhoodBarteringProfile().accountConsumptionCompletion(task_to_complete, xstart_time);

        // ... and dequeue it from the QMS consumption queue

        final RequestStatus status = this.managed_peer.qms().dequeueCompletedConsumptionTask(task_to_complete, xstart_time, runtime);
        // No resource is freed, because the task ran at a remote supplier.
        return status;
    }

    // Task cancellation

    /**
     * Cancel the input running {@link Task} of type {@link RequestType#LOCAL_TASK}.
     * <li> Remove the {@link Task} from the running local {@link Task}s </li>
     * <li> Account the cancellation in the neighborhood bartering profile </li>
     * <li> Preempt the local resource it was run onto </li>
     * <li> Dequeue the {@link Task} from the queue manager </li>
     *
     * @param running_task A running {@link RequestType#LOCAL_TASK} {@link Task}
     * @param task_logs The logs of the {@link Task}, which must not be null
     * @throws GridException If either the {@link Task} or the log array are
     * illegal, if the {@link Task} is not running, or if in simulation mode
     * the start times known here and at the resource manager differ
     * @see Task
     * @see RequestType
     */
    public synchronized void cancelLocalTaskOnLocalResource (Task running_task, byte[] task_logs)
            throws GridException {
        // Check arguments validity

        if (running_task == null) {
            throw new GridException("cancelLocalTaskOnLocalResource(): " +
                    "illegal Task");
        }
        // Only null is rejected; an empty logs array passes this check.
        if (task_logs == null) {
            throw new GridException("cancelLocalTaskOnLocalResource(): " +
                    "illegal logs array");
        }

        // remove the task from the XMS queue ...
        long xstart_time, rms_xstart_time;
        // Unlike completion, a task that is not running is not tolerated here. The GridException
        // from removeRunningTask propagates before any profile, resource or queue change, and no
        // counter moves.
        xstart_time = this.running_local_tasks.removeRunningTask(running_task);

        // account the cancellation in the neighborhood bartering profile
        this.managed_peer.register().getNeighborhoodBarteringProfile().accountLocalActivityCancellation(running_task);

        // ... and deallocate the used local resource

        rms_xstart_time = this.managed_peer.rms().preemptBusyLocalResource(running_task);
        // The start time kept here must match the one returned by the resource manager only in
        // SIM_MODE. In other modes a mismatch passes silently, and this manager's start time is
        // the one used for runtime and accounting.
        if (xstart_time != rms_xstart_time && LightweightBarteringGrid.getMode() == VirtualizationLevel.SIM_MODE) {
            throw new GridException("cancelLocalTaskOnLocalResource(): XMS X start time=" +
                    xstart_time + ", RMS X start_time=" + rms_xstart_time);
        }
        // This runtime, handed to the queue manager, and the amount added to the cancelled total
        // below come from two separate clock reads.
        final long runtime = LightweightBarteringGrid.getTime() - xstart_time;
        assert runtime >= 0L;

        // finally dequeue the task (which has been already removed from the running tasks)
        this.managed_peer.qms().dequeueCancelledLocalTask(running_task, xstart_time, runtime, running_task.consumerID());

        // Cancelled runtime is charged from this manager's start time. The counters change only
        // after the queue manager call returns, so an exception there leaves them as they were.
        this.cancelled_local_tasks_total_runtime += LightweightBarteringGrid.getTime() - xstart_time;
        this.cancelled_local_tasks_count++;
    }

    /**
     * Preempt the input running {@link Task} of type {@link RequestType#LOCAL_TASK}
     * and requeue it.
     * <li> Remove the {@link Task} from the running local {@link Task}s </li>
     * <li> Account the cancellation in the neighborhood bartering profile </li>
     * <li> Preempt the local resource it was run onto </li>
     * <li> Requeue the {@link Task} at the queue manager </li>
     *
     * @param running_task A running {@link RequestType#LOCAL_TASK} {@link Task}
     * @param task_logs The logs of the {@link Task}, which must not be null
     * @throws GridException If either the {@link Task} or the log array are
     * illegal, if the {@link Task} is not running, or if in simulation mode
     * the start times known here and at the resource manager differ
     * @see Task
     * @see RequestType
     */
    public synchronized void preemptLocalTaskOnLocalResource (Task running_task, byte[] task_logs)
            throws GridException {
        // Check arguments validity

        if (running_task == null) {
            throw new GridException("preemptLocalTaskOnLocalResource(): " +
                    "illegal Task");
        }
        // Only null is rejected; an empty logs array passes this check.
        if (task_logs == null) {
            throw new GridException("preemptLocalTaskOnLocalResource(): " +
                    "illegal logs array");
        }


        // remove the task from the XMS queue ...
        long xstart_time, rms_xstart_time;
        // A task that is not running makes this throw, before any profile, resource or queue
        // change.
        xstart_time = this.running_local_tasks.removeRunningTask(running_task);

        // account the cancellation in the neighborhood bartering profile
        this.managed_peer.register().getNeighborhoodBarteringProfile().accountLocalActivityCancellation(running_task);

        // ... and deallocate the used local resource

        rms_xstart_time = this.managed_peer.rms().preemptBusyLocalResource(running_task);
        // The start times must match only in SIM_MODE; elsewhere this manager's start time is
        // used.
        if (xstart_time != rms_xstart_time && LightweightBarteringGrid.getMode() == VirtualizationLevel.SIM_MODE) {
            throw new GridException("preemptLocalTaskOnLocalResource(): XMS X start time=" +
                    xstart_time + ", RMS X start_time=" + rms_xstart_time);
        }
        final long runtime = LightweightBarteringGrid.getTime() - xstart_time;
        assert runtime >= 0L;

        // finally requeue the task (which has been already removed from the running tasks)
        this.managed_peer.qms().requeuePreemptedLocalTask(running_task, xstart_time, runtime, running_task.consumerID());

        // A preemption is counted as a cancellation even though the task goes back to the queue.
        // If it is started again through runLocalTaskOnLocalResource, run_local_tasks_count grows
        // once more. A single task can thus add to both run and cancelled several times.
        this.cancelled_local_tasks_total_runtime += LightweightBarteringGrid.getTime() - xstart_time;
        this.cancelled_local_tasks_count++;
    }

    /**
     * Preempt the input {@link Task} of type {@link RequestType#SUPPLYING_TASK}
     * and requeue it, if it is currently running.
     * <li> Remove the {@link Task} from the running supplying {@link Task}s </li>
     * <li> Preempt the local resource it was run onto </li>
     * <li> Requeue the {@link Task} at the queue manager </li>
     * <li> Account the cancellation in the neighborhood bartering profile </li>
     *
     * @param running_task A {@link RequestType#SUPPLYING_TASK} {@link Task}
     * @param task_logs The logs of the {@link Task}, which must not be null
     * @throws GridException If either the {@link Task} or the log array are
     * illegal, or if in simulation mode the start times known here and at the
     * resource manager differ
     * @see Task
     * @see RequestType
     */
    public synchronized void preemptSupplyingTaskOnLocalResource (Task running_task, byte[] task_logs)
    throws GridException
    {
        if (running_task == null) {
            throw new GridException ("preemptSupplyingTaskOnLocalResource(): " +
                    "illegal Task");
        } else if (task_logs == null){
            throw new GridException ("preemptSupplyingTaskOnLocalResource(): " +
                    "illegal logs array");
        }

        /* Check that the input task is currently running */

        boolean is_supplying_task_running;
        // Whether the task is running is asked of the queue manager, not of
        // running_supplying_tasks. A GridException from that check ends the method quietly, with
        // nothing preempted, requeued or counted.
        try {
            is_supplying_task_running = this.managed_peer.qms().isSupplyingTaskRunning(running_task);
        } catch (GridException e) {
            return;
        }

        // nothing to do if the supplying task is not running

        if (!is_supplying_task_running) {
            // A supplying task that is not running is left where it is. Unlike the cancel path, it
            // is not removed from the waiting supplying tasks.
            return;
        }

        // remove the task from the running tasks and release its resource

        long xstart_time = this.running_supplying_tasks.removeRunningTask(running_task);
        // The running entry is removed before the resource is preempted, and the start times of
        // both are compared below.
        long rms_xstart_time = this.managed_peer.rms().preemptBusySupplyingResource(running_task);

        // The start times must match only in SIM_MODE. This check runs after the running entry and
        // the resource have both been released.
        if (xstart_time != rms_xstart_time && LightweightBarteringGrid.getMode() == VirtualizationLevel.SIM_MODE) {
            throw new GridException("preemptSupplyingTaskOnLocalResource(): XMS X start time=" +
                    xstart_time + ", RMS X start_time=" + rms_xstart_time);
        }

        // requeue the preempted task at the QMS

        this.managed_peer.qms().requeuePreemptedSupplyingTask(running_task, xstart_time);

        // finally update bartering profile and statistics

        this.managed_peer.register().getNeighborhoodBarteringProfile().accountSupplyingCancellation(running_task, xstart_time);

        // Here the queue manager is updated before the bartering profile, the reverse of the order
        // used for local preemption. The counters change last.
        this.cancelled_supplying_tasks_total_runtime += LightweightBarteringGrid.getTime() - xstart_time;
        this.cancelled_supplying_tasks_count++;
    }

    /**
     * Cancel the input {@link Task} of type {@link RequestType#SUPPLYING_TASK}.
     * If it is not running, it is dequeued from the waiting supplying
     * {@link Task}s; otherwise:
     * <li> Remove the {@link Task} from the running supplying {@link Task}s </li>
     * <li> Preempt the local resource it was run onto </li>
     * <li> Dequeue the {@link Task} from the queue manager </li>
     * <li> Account the cancellation in the neighborhood bartering profile </li>
     *
     * @param running_task A {@link RequestType#SUPPLYING_TASK} {@link Task}
     * @throws GridException If the {@link Task} is illegal, or if in
     * simulation mode the start times known here and at the resource manager
     * differ
     * @see Task
     * @see RequestType
     */
    public synchronized void cancelSupplyingTaskOnLocalResource (Task running_task)
    throws GridException
    {
        if (running_task == null) {
            throw new GridException ("cancelSupplyingTaskOnLocalResource(): " +
                    "illegal Task");
        }

        /* Check that the input task is currently running */

        boolean is_supplying_task_running;
        try {
            is_supplying_task_running = this.managed_peer.qms().isSupplyingTaskRunning(running_task);
        } catch (GridException e) {
            return;
        }

        // If the supplying task is not running, dequeue it from the waiting tasks

        if (!is_supplying_task_running) {
            // A supplying task that is not running is only dropped from the waiting supplying
            // tasks. It is not counted as cancelled and no runtime is charged.
            this.managed_peer.qms().dequeueWaitingSupplyingTask(false, running_task);
            return;
        }

        // rms_xstart_time starts at -1 only so it is definitely assigned. The catch below returns,
        // so the value compared afterwards always comes from the resource manager.
        long xstart_time = this.running_supplying_tasks.removeRunningTask(running_task), rms_xstart_time = -1L;
        try
        {
            // If this throws, the method returns without dequeuing, accounting or counting the
            // cancellation.
            rms_xstart_time = this.managed_peer.rms().preemptBusySupplyingResource(running_task);

        } catch (GridException e) {

            // no busy resource holds the task

            return;
        }

        // The start times must match only in SIM_MODE. This check runs after the running entry and
        // the resource have both been released.
        if (xstart_time != rms_xstart_time && LightweightBarteringGrid.getMode() == VirtualizationLevel.SIM_MODE) {
            throw new GridException("cancelSupplyingTaskOnLocalResource(): XMS X start time=" +
                    xstart_time + ", RMS X start_time=" + rms_xstart_time);
        }

        // dequeue the cancelled task from the QMS

        this.managed_peer.qms().dequeueCancelledSupplyingTask(running_task, xstart_time);

        // account the cancellation in the neighborhood bartering profile

        this.managed_peer.register().getNeighborhoodBarteringProfile().accountSupplyingCancellation(running_task, xstart_time);

        // The counters change only after both the queue manager and the profile calls have
        // returned.
        this.cancelled_supplying_tasks_total_runtime += LightweightBarteringGrid.getTime() - xstart_time;
        this.cancelled_supplying_tasks_count++;
    }

    /**
     * Cancel a running {@link Task} of type {@link RequestType#CONSUMPTION_TASK},
     * identifying its supplier among the running consumption {@link Task}s.
     *
     * @param running_task A running {@link RequestType#CONSUMPTION_TASK}
     * @throws GridException If the {@link Task} is illegal or not a running
     * consumption {@link Task}, or if the cancellation fails
     * @see Task
     * @see RequestType
     * @see #cancelLocalTaskOnSupplyingResource(String, Task)
     */
    public synchronized void cancelLocalTaskOnSupplyingResource (Task running_task)
    throws GridException
    {
        if (running_task == null) {
            throw new GridException ("cancelLocalTaskOnSupplyingResource(): " +
                    "illegal Task");
        }

        // identify the task supplier

        final String supplier_id = this.running_consumption_tasks.identifySupplier(running_task);
        // A null supplier means the task is not among the running consumption tasks. Here that
        // raises an error, whereas the two-argument overload returns quietly for a task that is no
        // longer running.
        if (supplier_id == null) {
            throw new GridException ("cancelLocalTaskOnSupplyingResource(): " +
                    "corrupted internal data, target Consumption Task not currently running");
        }

        // The supplier found among the running consumption tasks is passed on, so both overloads
        // share one cancellation path.
        this.cancelLocalTaskOnSupplyingResource (supplier_id, running_task);
    }

    /**
     * Cancel a running {@link Task} of type {@link RequestType#CONSUMPTION_TASK}
     * run by the input supplier.
     * <li> Remove the {@link Task} from the running consumption {@link Task}s;
     * nothing else is done if it is not running </li>
     * <li> Account the cancellation in the neighborhood bartering profile </li>
     * <li> Requeue the {@link Task} at the queue manager </li>
     * <li> Preempt the waiting supplying {@link Task}s </li>
     *
     * @param supplier_id The id of the supplier running the {@link Task}
     * @param running_task A running {@link RequestType#CONSUMPTION_TASK}
     * @throws GridException If the {@link Task} or the supplier id are
     * illegal, or if accounting or requeuing fails
     * @see Task
     * @see RequestType
     */

    public synchronized void cancelLocalTaskOnSupplyingResource (String supplier_id, Task running_task)
    throws GridException
    {
        // A null supplier id is rejected before the running check, so it fails even for a task
        // that is no longer running.
        if (running_task == null) {
            throw new GridException ("cancelLocalTaskOnSupplyingResource(): " +
                    "illegal Task");
        } else if (supplier_id == null){
            throw new GridException ("cancelLocalTaskOnSupplyingResource(): " +
                    "illegal supplier id");
        }

        /* Check that the input task is currently running */

        long xstart_time = -1L ;
        // Removal is also the running check. A task that is no longer running returns with nothing
        // accounted, requeued or counted, and preemptWaitingSupplyingTasks is not reached.
        try
        {
        // remove the task from the XMS queue ...
            xstart_time = this.running_consumption_tasks.removeRunningTask(running_task);

        } catch (GridException e) {

            // the task is no longer running

            return;
        }
        // account the cancellation in the neighborhood bartering profile
        this.managed_peer.register().getNeighborhoodBarteringProfile().
                accountConsumptionCancellation(supplier_id, running_task, xstart_time);

        // For example, a start recorded at 500 and a cancellation at 800 give 300.
        final long runtime = LightweightBarteringGrid.getTime() - xstart_time;
        assert runtime >= 0L;

        // requeue the task at the QMS
        this.managed_peer.qms().requeuePreemptedConsumptionTask(running_task, xstart_time, runtime, supplier_id);

        // A cancelled consumption task is requeued, not dropped. A later
        // runLocalTaskOnSupplyingResource call for it counts as a new consumption run.
        this.cancelled_consumption_tasks_total_runtime += LightweightBarteringGrid.getTime() - xstart_time;
        this.cancelled_consumption_tasks_count++;

        // preempt the waiting supplying tasks

        this.managed_peer.qms().preemptWaitingSupplyingTasks();
    }

    // Timed out tasks processing

    /**
     * Process the running consumption {@link Task}s whose time out expired.
     *
     * @return The result of the processing at the running consumption tasks
     * manager
     * @throws GridException If the processing fails
     * @see Task
     */
    public synchronized boolean processTimedOutConsumptionTasks()
    throws GridException
    {
        // Each entry is timed against the timeout it was given in addRunningTask, which here is
        // consumption_timeout.
        return this.running_consumption_tasks.processTimedOutTasks();
    }

    /**
     * Process the running local {@link Task}s whose time out expired.
     *
     * @return The result of the processing at the running local tasks
     * manager
     * @throws GridException If the processing fails
     * @see Task
     */
    public synchronized boolean processTimedOutLocalTasks()
    throws GridException
    {
        // Local entries were registered with local_timeout.
        return this.running_local_tasks.processTimedOutTasks();
    }

    /**
     * Process the running supplying {@link Task}s whose time out expired.
     *
     * @return The result of the processing at the running supplying tasks
     * manager
     * @throws GridException If the processing fails
     * @see Task
     */
    public synchronized boolean processTimedOutSupplyingTasks()
    throws GridException
    {
        // Supplying entries were registered with supplying_timeout, unless
        // updateSupplyingTaskTimeOutAction has changed it since.
        return this.running_supplying_tasks.processTimedOutTasks();
    }

    // Current queues size and queues list getters

    /**
     * Count the current number of {@link Task}s of type
     * {@link RequestType#LOCAL_TASK} that are running on local resources.
     *
     * @return The number of local {@link Task}s currently running
     * @throws GridException If counting fails at the running tasks manager
     * @see Task
     */
    public synchronized int countRunningLocalTasks ()
    throws GridException
    {
        return this.running_local_tasks.countRunningTasks();
    }

    /**
     * Count the current number of {@link Task}s of type
     * {@link RequestType#SUPPLYING_TASK} that are running on local resources.
     *
     * @return The number of {@link RequestType#SUPPLYING_TASK} {@link Task}s
     * currently running
     * @throws GridException If counting fails at the running tasks manager
     * @see Task
     * @see RequestType#SUPPLYING_TASK
     */
    public synchronized int countRunningSupplyingTasks ()
    throws GridException
    {
        return this.running_supplying_tasks.countRunningTasks();
    }

    /**
     * Count the current number of {@link Task}s of type
     * {@link RequestType#CONSUMPTION_TASK} that are currently run remotely.
     *
     * @return The number of {@link RequestType#CONSUMPTION_TASK} {@link Task}s
     * currently run remotely
     * @throws GridException If counting fails at the running tasks manager
     * @see Task
     * @see RequestType#CONSUMPTION_TASK
     */
    public synchronized int countRunningConsumptionTasks ()
    throws GridException
    {
        return this.running_consumption_tasks.countRunningTasks();
    }

    /**
     * Return the list of {@link Task}s of type {@link RequestType#LOCAL_TASK}
     * currently run locally.
     *
     * @return The list of running local {@link Task}s
     * @see Task
     */
    public synchronized Task[] listRunningLocalTasks ()
    {
        return this.running_local_tasks.listRunningTasks();
    }

    /**
     * Return the list of running {@link Task}s of type
     * {@link RequestType#SUPPLYING_TASK} currently run locally at the owner
     * {@link Peer}.
     *
     * @return The list of running supplying {@link Task}s
     * @see Task
     * @see RequestType#SUPPLYING_TASK
     */
    public synchronized Task[] listRunningSupplyingTasks ()
    {
        return this.running_supplying_tasks.listRunningTasks();
    }

    /**
     * Return the list of {@link Task}s of type
     * {@link RequestType#CONSUMPTION_TASK} currently run remotely on behalf of
     * the owner {@link Peer}.
     *
     * @return The list of running {@link RequestType#CONSUMPTION_TASK} {@link Task}s
     * @see Task
     * @see RequestType#CONSUMPTION_TASK
     */
    public synchronized Task[] listRunningConsumptionTasks ()
    {
        return this.running_consumption_tasks.listRunningTasks();
    }

    // tasks timeout constants

    private final long consumption_timeout;
    /**
     * local_timeout and supplying_timeout always hold LOCAL_TIMEOUT. consumption_timeout is set
     * per instance and is always positive. All three are final, so the constructor assigns each
     * exactly once.
     */
    private final long local_timeout;
    private final long supplying_timeout;

    /** Fixed timeout for local and supplying {@link Task}s */
    private static final long LOCAL_TIMEOUT = 604800L;
}
