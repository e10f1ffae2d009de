package lbg.peer.workflow;

import lbg.common.Tank;
import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.peer.register.learning.consumption.JobConsumptionDataTracker;
import lbg.peer.register.learning.consumption.JobConsumptionOutcomeTracker;
import lbg.user.service.UserHandle;

/**
 * Abstraction for a Grid Job inside the Grid Peer
 */
public class Job implements Comparable< Job >
{
	// id   = Job identifier
	private final int id;
	/**
	 * Created once at construction and handed out unchanged by idAsKey().
	 */
	private final Integer id_as_key;

	// submitter Peer's id (submitter of the Grid Job)
	private final String owner_peer_id;
	// user profile of user who submitted this Job (hence its owner)
	private final UserHandle uh;



	// tasks root = BoT (Bag of Tasks)
	private final BoT tasks_root;

	/**
	* Timstamp = Job's submission time
	*/
	private final long submission_time;



	/**
	 * Consumption trackers, only present for local Jobs
	 * (null for supplying Jobs)
	 */
	private final JobConsumptionOutcomeTracker job_consumption_outcome_tracker;
	private final JobConsumptionDataTracker job_consumption_data_tracker;


	// lazily computed hash code
	private int hashcode;

	public Job(int id, String owner_peer_id, UserHandle uh, long submission_time, BoT tasks_root) throws GridException
	{
		// Local Job: a UserHandle is required and both consumption trackers are created.
		this(id, owner_peer_id, uh, true, submission_time, tasks_root);
	}




	/**
	 * Supplying Job: no user and no trackers, so user() and both tracker getters throw.
	 */
	public Job(int id, String owner_peer_id, long submission_time, BoT tasks_root) throws GridException
	{
		this(id, owner_peer_id, null, false, submission_time, tasks_root);
	}



	private Job(int id, String owner_peer_id, UserHandle uh, boolean is_local_job, long submission_time, BoT tasks_root) throws GridException
	{
		if ( id < 0 )
			throw new GridException("Job(): illegal id");

		if ( owner_peer_id == null )
			throw new GridException("Job(): illegal Peer id");

		if ( is_local_job && uh == null )
			throw new GridException("Job(): illegal User");

		if ( tasks_root == null )
			throw new GridException("Job(): illegal BoT");

		if ( submission_time < 0 )
			throw new GridException("Job(): illegal submission time");

		// initialize pre-computed content (for fast comparisons)
		this.id = id;
		this.id_as_key = Tank.newInteger(id);

		this.owner_peer_id = owner_peer_id;
		this.uh = uh;

		this.tasks_root = tasks_root;

		this.submission_time = submission_time;

		// The outcome tracker receives the BoT's Task count as it is at construction.
		job_consumption_outcome_tracker =
				(is_local_job) ? new JobConsumptionOutcomeTracker(this.owner_peer_id, this.id, this.tasks_root.tasksCount()) :
						null;
		job_consumption_data_tracker =
				(is_local_job) ? new JobConsumptionDataTracker(this.owner_peer_id, this.id) :
						null;



		// Integer.MIN_VALUE marks the hash code as not yet computed.
		hashcode = Integer.MIN_VALUE;
	}



	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("[Job");
		sb.append(id);
		sb.append("] submitter=");
		sb.append(owner_peer_id);
		sb.append(", submission time=");
		sb.append(submission_time);
		sb.append("\n  ->  ");
		sb.append(tasks_root);

		return sb.toString();
	}

	public int compareTo( Job other ) {
		// Ids below 0 are rejected, so subtracting two non-negative ints cannot overflow.
		// Ordering, equality and hash code all depend on id alone.
		return this.id - other.id();
	}

	public boolean equals( Object obj )
	{
		if ( !(obj instanceof Job) )
			return false;

		return ( compareTo( (Job) obj ) == 0 );
	}

	public int hashCode()	// delegated hash code
	{
		if ( hashcode == Integer.MIN_VALUE )	// FIXME: what happens when hashcode is legally MIN_VALUE? Then this block shall be called every time
			hashcode = CommonMath.generateHashCode(id);

		return hashcode;
	}

	public int id() {
		return id;
	}

	public Integer idAsKey() {
		return id_as_key;
	}

	public String ownerID() {
		return owner_peer_id;
	}

	public UserHandle user() throws GridException
	{
		if ( uh == null )
			throw new GridException
				("user(): illegal access to Supplying Job");

		return uh;
	}

	public BoT root() {
		return tasks_root;
	}

	public long submissionTime() {
		return submission_time;
	}



	public JobConsumptionOutcomeTracker consumptionOutcomeTracker()
		throws GridException
	{
		if ( job_consumption_outcome_tracker == null )
			throw new GridException
			("consumptionOutcomeTracker(): " +
					"illegal access to Supplying Job");

		return job_consumption_outcome_tracker;
	}
	public JobConsumptionDataTracker consumptionDataTracker()
			throws GridException
	{
		if ( job_consumption_data_tracker == null )
			throw new GridException
					("consumptionDataTracker(): " +
							"illegal access to Supplying Job");

		return job_consumption_data_tracker;
	}

}
