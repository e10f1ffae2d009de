package lbg.task;

import java.io.Serializable;
import java.util.Arrays;

import lbg.LightweightBarteringGrid;
import lbg.common.Tank;
import lbg.common.exception.GridException;
import lbg.protocol.data.GridData;
import lbg.protocol.data.GridDataManager;
import lbg.protocol.data.MetaGridData;

/**
 * A unit of work of a Job: its ids in the consumer's space (and, once a supplier takes it, in
 * the supplying space), its code, parameters and input data, and the state of its runs. A Task
 * travels between peers, resources and users by serialization, so the ordering uses only the
 * ids fixed at construction: a returning replica finds its cached twin.
 */
public class Task implements Comparable<Task>, Serializable {

	static final long serialVersionUID = 2716057461836105421L;

	/**
	 * @param consumer_id		the id of the consumer peer owning this Task (not null or empty)
	 * @param job_id			the Job id in the consumer's space (non-negative)
	 * @param bot_id			the BoT id in the consumer's space (non-negative)
	 * @param task_id			the Task id inside its BoT (non-negative)
	 * @param jars				the class bytecodes, aligned with names (not null)
	 * @param names				the class names (not null)
	 * @param main_class		the name of the main class (not null)
	 * @param params			the parameters of the application (not null)
	 * @param data				the input data, one row of alternative GridData per data item (not null)
	 * @param nominal_runtime	the nominal work of this Task (non-negative)
	 * @throws GridException when an argument violates the above specification
	 */
	public Task(String consumer_id, int job_id, int bot_id, int task_id,
				byte[][] jars, String[] names, String main_class, Object[] params,
				GridData[][] data, long nominal_runtime) throws GridException
	{
		if (consumer_id == null || consumer_id.length() == 0)
			throw new GridException("Task(): illegal consumer id");
		if (job_id < 0)
			throw new GridException("Task(): illegal Job id");
		if (bot_id < 0)
			throw new GridException("Task(): illegal BoT id");
		if (task_id < 0)
			throw new GridException("Task(): illegal Task id");
		if (jars == null || names == null || jars.length != names.length)
			throw new GridException("Task(): illegal classes");
		if (main_class == null)
			throw new GridException("Task(): illegal main class");
		if (params == null)
			throw new GridException("Task(): illegal parameters");
		if (data == null)
			throw new GridException("Task(): illegal input data");
		if (nominal_runtime < 0)
			throw new GridException("Task(): illegal nominal runtime");

		this.consumer_id = consumer_id;
		this.job_id = job_id;
		this.bot_id = bot_id;
		this.task_id = task_id;
		this.jars = jars;
		this.names = names;
		this.main_class = main_class;
		this.params = params;
		this.nominal_runtime = nominal_runtime;

		// One MetaGridData per row, named and sized after the row's first GridData. The array is
		// built once, so every caller sees the same length while the Task runs.
		MetaGridData[] meta = new MetaGridData[data.length];
		for (int i = 0; i < data.length; i++) {
			GridData first = firstOf(data[i]);
			if (first == null)
				throw new GridException("Task(): input data " + i + " has no GridData");
			meta[i] = new MetaGridData(first.id, first.size, data[i]);
		}
		this.raw_data = data;
		this.meta_data = meta;

		this.supplying_job_id = -1;
		this.supplying_bot_id = -1;
		this.start_time = -1;
		this.output = null;
	}

	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[Task ").append(this.task_id);
		sb.append(" of consumer ").append(this.consumer_id);
		sb.append(", Job ").append(this.job_id);
		sb.append(", BoT ").append(this.bot_id);
		sb.append(", supplying Job ").append(this.supplying_job_id);
		sb.append(", supplying BoT ").append(this.supplying_bot_id);
		sb.append(", preempted ").append(this.preemption_count);
		sb.append(", cancelled ").append(this.cancellation_count);
		if (this.cancelled_by != null)
			sb.append(" (last by ").append(this.cancelled_by).append(")");
		sb.append(this.output != null ? ", completed]" : "]");
		return sb.toString();
	}

	/**
	 * Orders by consumer id, then Job id, BoT id and Task id of the consumer's space. None of them
	 * changes after construction, so a Task may change its run state while it is a key.
	 */
	public int compareTo(Task other)
	{
		int c = this.consumer_id.compareTo(other.consumer_id);
		if (c != 0) return c;
		if (this.job_id != other.job_id) return (this.job_id < other.job_id) ? -1 : 1;
		if (this.bot_id != other.bot_id) return (this.bot_id < other.bot_id) ? -1 : 1;
		if (this.task_id != other.task_id) return (this.task_id < other.task_id) ? -1 : 1;
		return 0;
	}

	// ---------------------------------------------------------------------------------------------
	// ids

	public String consumerID() { return this.consumer_id; }

	public int jobID() { return this.job_id; }

	public int botID() { return this.bot_id; }

	public int id() { return this.task_id; }

	public Integer jobIDAsKey() { return Tank.newInteger(this.job_id); }

	public Integer taskIDAsKey() { return Tank.newInteger(this.task_id); }

	/** The Job id given by the supplier, -1 until then. */
	public synchronized int getSupplyingSpaceJobID() { return this.supplying_job_id; }

	/** The BoT id given by the supplier, -1 until then. */
	public synchronized int getSupplyingSpaceBoTID() { return this.supplying_bot_id; }

	public synchronized void setSupplyingSpaceJobID(int job_id) { this.supplying_job_id = job_id; }

	public synchronized void setSupplyingSpaceBoTID(int bot_id) { this.supplying_bot_id = bot_id; }

	// ---------------------------------------------------------------------------------------------
	// code and work

	public byte[][] jars() { return this.jars; }

	public String[] names() { return this.names; }

	public String mainClass() { return this.main_class; }

	/** The parameters handed to the application. */
	public Object[] params() { return this.params; }

	public long nominalRuntime() { return this.nominal_runtime; }

	// ---------------------------------------------------------------------------------------------
	// input data

	/** The input data as one MetaGridData per data item (never null, empty without data). */
	public synchronized MetaGridData[] getInputMetaGridDataSet() { return this.meta_data; }

	/**
	 * The id of the virtual GridData made of all the input data: the sorted data ids, joined.
	 * Tasks naming the same data get the same id whatever the order of their rows.
	 */
	public synchronized String getInputDataSetID()
	{
		String[] ids = new String[this.meta_data.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = this.meta_data[i].id;
		Arrays.sort(ids);
		return String.join("|", ids);
	}

	/** The total size of the input data, in bytes. */
	public synchronized long getInputDataSetSize()
	{
		long size = 0;
		for (MetaGridData m : this.meta_data)
			size += m.size;
		return size;
	}

	/** The input data rows as given at construction. */
	public synchronized GridData[][] getRawInputDataSet() throws GridException { return this.raw_data; }

	/**
	 * One GridData per input data row: inline, then FTP, then torrent, as the data manager
	 * prefers them, or else the row's first GridData.
	 */
	public synchronized GridData[] getInputDataSet() throws GridException
	{
		GridData[] set = new GridData[this.raw_data.length];
		for (int i = 0; i < set.length; i++) {
			GridData[] row = this.raw_data[i];
			for (int slot : PREFERENCES)
				if (slot < row.length && row[slot] != null) {
					set[i] = row[slot];
					break;
				}
			if (set[i] == null)
				set[i] = firstOf(row);
		}
		return set;
	}

	/**
	 * Drops the input data once the Task has been completed and handed on: afterwards the Task
	 * reports an empty input data set.
	 */
	public synchronized void deleteMetadata()
	{
		this.raw_data = NO_RAW_DATA;
		this.meta_data = NO_META_DATA;
	}

	// ---------------------------------------------------------------------------------------------
	// run state

	/** Records the grid time the current run starts at. */
	public synchronized void setStartTime() throws GridException
	{
		this.start_time = LightweightBarteringGrid.getTime();
	}

	/**
	 * Records a successful run: from now on the Task is completed and carries its output.
	 * @param supplier_id	the peer whose Resource ran the Task
	 * @param start_time	the grid time the run started at
	 * @param data			the result
	 * @param logs			the run's logs
	 * @param power			the power of the Resource that ran the Task
	 * @throws GridException when an argument is illegal
	 */
	public synchronized void flagAsCompleted(String supplier_id, long start_time, GridData data, byte[] logs, int power) throws GridException
	{
		if (supplier_id == null)
			throw new GridException("flagAsCompleted(): illegal supplier id");
		this.output = new TaskOutput(supplier_id, supplier_id.equals(this.consumer_id), start_time,
									 LightweightBarteringGrid.getTime(), data, logs, power);
	}

	/** Records that the peer peer_id cancelled this Task; the Task may run again elsewhere. */
	public synchronized void flagAsCancelled(String peer_id) throws GridException
	{
		if (peer_id == null)
			throw new GridException("flagAsCancelled(): illegal peer id");
		this.cancelled_by = peer_id;
		this.cancellation_count++;
	}

	/** Counts one more preemption of this Task. */
	public synchronized void flagAsPreempted() { this.preemption_count++; }

	public synchronized int getPreemptionCount() { return this.preemption_count; }

	public synchronized boolean isCompleted() { return this.output != null; }

	/** The result record, null until the Task is completed. */
	public synchronized TaskOutput output() { return this.output; }

	/**
	 * Copies the run state of a replica of this Task (one that compares equal, e.g. a copy that
	 * came back over the network): output, counters, start time and supplying-space ids.
	 * Syncing a Task with itself does nothing.
	 * @param replica a replica of this Task
	 * @throws GridException when replica is null or another Task
	 */
	public void syncWith(Task replica) throws GridException
	{
		if (replica == this)
			return;
		if (replica == null || this.compareTo(replica) != 0)
			throw new GridException("syncWith(): not a replica of " + this);

		// The replica's state is read under its own lock first, so the two locks are never held
		// together.
		final TaskOutput out;
		final int preemptions, cancellations, s_job, s_bot;
		final String canceller;
		final long start;
		synchronized (replica) {
			out = replica.output;
			preemptions = replica.preemption_count;
			cancellations = replica.cancellation_count;
			canceller = replica.cancelled_by;
			start = replica.start_time;
			s_job = replica.supplying_job_id;
			s_bot = replica.supplying_bot_id;
		}
		synchronized (this) {
			this.output = out;
			this.preemption_count = preemptions;
			this.cancellation_count = cancellations;
			this.cancelled_by = canceller;
			this.start_time = start;
			this.supplying_job_id = s_job;
			this.supplying_bot_id = s_bot;
		}
	}

	// ---------------------------------------------------------------------------------------------

	private static GridData firstOf(GridData[] row)
	{
		if (row != null)
			for (GridData gd : row)
				if (gd != null)
					return gd;
		return null;
	}

	private static final int[] PREFERENCES =
		{ GridDataManager.SHARED_INLINE, GridDataManager.SHARED_FTP, GridDataManager.SHARED_TORRENT };
	private static final GridData[][] NO_RAW_DATA = new GridData[0][];
	private static final MetaGridData[] NO_META_DATA = new MetaGridData[0];

	private final String consumer_id;
	private final int job_id, bot_id, task_id;
	private final byte[][] jars;
	private final String[] names;
	private final String main_class;
	private final Object[] params;
	private final long nominal_runtime;

	private GridData[][] raw_data;
	private MetaGridData[] meta_data;

	private int supplying_job_id, supplying_bot_id;
	private long start_time;
	private int preemption_count, cancellation_count;
	private String cancelled_by;
	private TaskOutput output;
}
