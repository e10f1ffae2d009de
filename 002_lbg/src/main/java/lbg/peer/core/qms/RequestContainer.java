package lbg.peer.core.qms;

import lbg.common.exception.GridException;
import lbg.peer.register.learning.consumption.JobConsumptionDataTracker;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.peer.register.learning.db.TaskSchedulingContext;
import lbg.task.Task;

/**
 * A container for all types of Requests own by a Peer. 
 * By supplying a Task, will complement it by other information, such as:
 *  - information concerning a potential Task Scheduling Context
 *  - information concerning the outcome of the effective consumption of a Job associated to the Request
 *  - any data increment dedicated to the effective consumption of a Job associated to the Request
 */
public class RequestContainer {
	
	/**
	 * The container Task
	 */
	private final Task t;
		
	/**
	 * Scheduling context of the Task
	 */
	private TaskSchedulingContext tsc;
	
	/**
	 * For the Consumer side, the Job consumption outcome of the container Task
	 */
	private JobConsumptionOutcomeTracker job_consumption_outcome_tracker;
	
	/**
	 * For the Consumer side, data increments upon the Job consumption of the container Task
	 */
	private JobConsumptionDataTracker job_data_tracker;
	
	/**
	 * Constructor
	 * 
	 * @param t a Task
	 * @param task_scheduling_id a Task Scheduling ID
	 * @throws GridException
	 */
	public RequestContainer (final Task t, final Integer task_scheduling_id)
	throws GridException {
		
		// The Task and its scheduling id are both required. The scheduling context and the two
		// trackers start unset and can each be attached later, exactly once.
		if (t == null)
			throw new GridException("RequestContainer(): illegal Task");
		if (task_scheduling_id == null)
			throw new GridException("RequestContainer(): illegal Task scheduling id");
		
		this.t = t;
		this.task_scheduling_id = task_scheduling_id;
		// Null marks "not yet set" for these three fields. That is why each setter rejects null
		// and each getter treats null as an error.
		tsc = null;
		job_consumption_outcome_tracker = null;
		job_data_tracker = null;		
	}

	/**
	 * @return a string describing this RequestContainer object
	 */
	public String toString() {
		// Only the class tag is printed; no Task or id details appear.
		StringBuilder sb = new StringBuilder();
		sb.append("[RequestContainer]");
		return sb.toString();
	}
	
	/**
	 * @return the container Task
	 */
	public Task getTask() {
		return this.t;
	}
	
	/**
	 * Task Scheduling ID of the container Task
	 */
	private final Integer task_scheduling_id;
	
	/**
	 * @return the Task Scheduling ID of the container Task
	 */
	public Integer getTaskSchedulingID() {
		return this.task_scheduling_id;
	}
	
	/**
	 * @return true if a Task Scheduling Context was set for this Request
	 */
	public boolean hasSchedulingContext() {
		// This lets callers test before calling getSchedulingContext, which throws while the
		// context is unset. The trackers have no such test, so only the exception tells they are
		// unset.
		return this.tsc != null;
	}

	/**
	 * Sets the Task Scheduling Context, only once
	 * 
	 * @param tsc the Task Scheduling Context
	 * @throws GridException
	 */
	public void setSchedulingContext(final TaskSchedulingContext tsc)
	throws GridException {
		
		// The "already set" check runs before the null check, so a second call fails as already
		// set even when given null.
		if (this.tsc != null)
			throw new GridException(
					"setSchedulingContext(): Task Scheduling Context already set");			
		if (tsc == null)
			throw new GridException(
					"setSchedulingContext(): illegal Task Scheduling Context");
		
		this.tsc = tsc;
	}
	
	/**
	 * @return the Scheduling Context
	 * @throws GridException
	 */
	public TaskSchedulingContext getSchedulingContext()
	throws GridException {
		
		// Throws instead of returning null, so a caller may run this only after
		// setSchedulingContext has succeeded.
		if (this.tsc == null)
			throw new GridException(
					"getSchedulingContext(): Task Scheduling Context yet to be set");
		
		return this.tsc;
	}

	/**
	 * Sets the Job Consumption tracker, only once
	 * 
	 * @param job_consumption_outcome_tracker a Job Consumption tracker
	 * @throws GridException
	 */
	public void setJobConsumptionOutcomeTracker (
			final JobConsumptionOutcomeTracker job_consumption_outcome_tracker)
	throws GridException {	
		
		// Same set-once rule as the scheduling context: a second call fails whatever its argument.
		if (this.job_consumption_outcome_tracker != null)
			throw new GridException(
					"setJobConsumptionOutcomeTracker(): Job Consumption tracker already set");

		if (job_consumption_outcome_tracker == null)
			throw new GridException(
				"setJobConsumptionOutcomeTracker(): illegal Job Consumption tracker");
		
		this.job_consumption_outcome_tracker = job_consumption_outcome_tracker;
	}
	
	/**
	 * @return the Job Consumption tracker for the container Task
	 * @throws GridException
	 */
	public JobConsumptionOutcomeTracker getJobConsumptionOutcomeTracker ()
	throws GridException {
		
		// Throws rather than returning null until setJobConsumptionOutcomeTracker has succeeded.
		if (this.job_consumption_outcome_tracker == null)
			throw new GridException(
					"getJobConsumptionOutcomeTracker(): Job Consumption tracker yet to be set");
		return this.job_consumption_outcome_tracker;
	}
	
	/**
	 * Sets the Job Data tracker, only once
	 * 
	 * @param job_data_tracker a Job Data tracker
	 * @throws GridException
	 */
	public void setJobConsumptionDataTracker(final JobConsumptionDataTracker job_data_tracker)
	throws GridException {
		
		if (this.job_data_tracker != null)
			throw new GridException(
					"setJobConsumptionDataTracker(): Job Data tracker already set");
		if (job_data_tracker == null)
			throw new GridException(
					"setJobConsumptionDataTracker(): illegal Job Data tracker");
		this.job_data_tracker = job_data_tracker;
	}
	
	/**
	 * @return the Job Data tracker for the container Task
	 * @throws GridException
	 */
	public JobConsumptionDataTracker getJobConsumptionDataTracker ()
	throws GridException {
		
		// Throws rather than returning null until setJobConsumptionDataTracker has succeeded.
		if (job_data_tracker == null)
			throw new GridException(
					"getJobConsumptionDataTracker(): Job Data tracker yet to be set");
		return job_data_tracker;
	}
}
