package lbg.task;

import java.io.Serializable;

import lbg.common.exception.GridException;
import lbg.protocol.data.GridData;

/**
 * The result record of a completed Task: who ran it, for how long and on how much power, its
 * result data and its logs. It travels inside its Task.
 */
public class TaskOutput implements Serializable {

	static final long serialVersionUID = -3914207713620658870L;

	/**
	 * @param supplier_id	the peer whose Resource ran the Task (not null)
	 * @param is_local		whether that peer is the Task's consumer
	 * @param start_time	the grid time the run started at
	 * @param end_time		the grid time the run ended at (not before start_time)
	 * @param data			the result (not null)
	 * @param logs			the run's logs (not null, possibly empty)
	 * @param power			the power of the Resource that ran the Task
	 * @throws GridException when an argument violates the above specification
	 */
	TaskOutput(String supplier_id, boolean is_local, long start_time, long end_time,
			   GridData data, byte[] logs, int power) throws GridException
	{
		if (supplier_id == null)
			throw new GridException("TaskOutput(): illegal supplier id");
		if (end_time < start_time)
			throw new GridException("TaskOutput(): illegal run time");
		if (data == null)
			throw new GridException("TaskOutput(): illegal output data");
		if (logs == null)
			throw new GridException("TaskOutput(): illegal logs");
		this.supplier_id = supplier_id;
		this.is_local = is_local;
		this.runtime = end_time - start_time;
		this.data = data;
		this.logs = logs;
		this.power = power;
	}

	/** The peer whose Resource ran the Task. */
	public String supplierID() { return this.supplier_id; }

	/** True when the Task ran on its own consumer's Resource. */
	public boolean isLocalTask() { return this.is_local; }

	/** True when the Task ran for its consumer on another peer's Resource. */
	public boolean isSupplyingTask() { return !this.is_local; }

	/** The grid time the run took (end minus start). */
	public long runtime() { return this.runtime; }

	public int resourcePower() { return this.power; }

	public GridData getOutputData() { return this.data; }

	/** The run's logs (never null). */
	public byte[] getLog() { return this.logs; }

	private final String supplier_id;
	private final boolean is_local;
	private final long runtime;
	private final GridData data;
	private final byte[] logs;
	private final int power;
}
