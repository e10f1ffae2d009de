package lbg.peer.workflow;

import java.util.Map;
import java.util.TreeMap;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.protocol.data.MetaGridData;
import lbg.protocol.data.SimulatedGridDataFactory;
import lbg.simulator.Scenario;
import lbg.task.Task;

/**
 *	Bag of Tasks factory
 */
public class BoTFactory
{
	/**
	 * Unique identifier for BoTs in this factory
	 */
	private int current_id;

	/**
	 * Whether TTG is enabled
	 */
	private final boolean enable_ttg;

	/**
	 * Temporal Tasks Grouping service
	 */
	private final TemporalTasksGrouping ttg;

	/**
	 * Construct BoT factory
	 * @param enable_ttg 	whether to enable Temporal Tasks Grouping
	 *                      inside the created BoTs
	 * @throws GridException if something fails
	 */
	public BoTFactory(boolean enable_ttg) throws GridException
	{
		// Ids start at 0 and grow by one per BoT built through this factory.
		current_id = 0;

		this.enable_ttg = enable_ttg;
		ttg = new TemporalTasksGrouping();
	}




	// ****************************************
	//  Methods for inspecting the factory
	// ****************************************

	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("[BoTFactory]");

		return sb.toString();
	}




	// ****************************************
	//  Methods for constructing BoTs
	// ****************************************

	/**
	 * Constructing of a new BoT instance inside a Peer
	 * @param consumer_peer_id 		Submitter's Peer id
	 * @param job_id   	Job id
	 * @param jd       	Job descriptor
	 * @param is_supplying_task   	whether this Task is a supplying Task
	 * @return			newly created BoT
	 * @throws GridException on internal error
	 */
	public synchronized BoT createBoT
			(String consumer_peer_id, int job_id, JobDescriptor jd, boolean is_supplying_task) throws GridException
	{
		Task[] tasks = null;
		// Read without incrementing, because the Tasks built below embed this id. The nested
		// createBoT() call then takes the same value when it increments current_id. Both methods
		// hold this factory's lock, so no other BoT can claim the id in between.
		int bot_id = current_id;

		// LIVE_MODE needs a JobDescriptor, while SIM_MODE generates its own Tasks and refuses one.
		switch ( LightweightBarteringGrid.getMode() )
		{
			case LIVE_MODE:
				if ( jd == null ) {
					throw new GridException("createBoT(): null JobDescriptor");
				}

				tasks = jd.toTasks(consumer_peer_id, job_id, bot_id);

				break;
			case SIM_MODE:
				if ( jd == null )
				{
					tasks = generateSimulatedTasks(consumer_peer_id, job_id, bot_id);
				}
				else
				{
					throw new GridException
							("createBot(): passing non-null job descriptor in simulated mode");
				}
				break;
			default:
				throw new GridException("createBoT(): unsupported mode");
		}

		return createBoT(consumer_peer_id, job_id, tasks, is_supplying_task);
	}


	/**
	 * Construct a new BoT
	 * @param consumer_peer_id  Consumer Peer id
	 * @param job_id  Job id
	 * @param tasks   array of Tasks for the BoT
	 * @param is_supplying_task   whether this Task is a supplying Task
	 * @return		newly created BoT
	 * @throws GridException on internal error
	 */
	public synchronized BoT createBoT(String consumer_peer_id, int job_id, Task[] tasks, boolean is_supplying_task) throws GridException
	{
		int bot_id = current_id++;

		// Deduplicates input data across all Tasks by MetaGridData's ordering. The values come out
		// in ascending key order and become the BoT's unique data array.
		Map<MetaGridData,MetaGridData> mgd
				= new TreeMap<MetaGridData,MetaGridData>();

		// A null tasks array or a null Task throws NullPointerException here, before BoT's own
		// checks run.
		for ( Task t : tasks )
			for ( MetaGridData m : t.getInputMetaGridDataSet() )
				mgd.put(m, m);

		// Grouping works on the same array that then goes to the BoT, after the input data has
		// been collected.
		if ( enable_ttg )
			ttg.groupTasks(tasks);

		return new BoT(job_id, bot_id, tasks,
				mgd.values().toArray(new MetaGridData[mgd.size()]), is_supplying_task);
	}


	/**
	 * Generates the Tasks of a BoT in simulated Grid mode
	 * */
	private static Task[] generateSimulatedTasks
			(String consumer_peer_id, int job_id, int bot_id) throws GridException {

		Scenario sc = LightweightBarteringGrid.getScenario();
		int N = sc.getGridConfiguration().TASKS_PER_JOB(consumer_peer_id);
		int lo = sc.getGridConfiguration().TASK_LEN_LO(consumer_peer_id);
		int hi = sc.getGridConfiguration().TASK_LEN_HI(consumer_peer_id);
		boolean identical_data_for_all_bot = false;	// whether BoT's Tasks should share the same input data
		Task[] tasks = new Task[N];
		//generate Tasks for this BoT
		SimulatedGridDataFactory sim_input_grid_data_factory =
				new SimulatedGridDataFactory(!identical_data_for_all_bot, N);
		// Task ids run 0..N-1, so the BoT's consecutive-id check passes when this BoT is not
		// supplying.
		for (int task_id = 0; task_id < N; task_id++ ) {
			int task_runtime =  CommonMath.sampleUniformDist( lo, hi );
			tasks[task_id] = new Task(
					consumer_peer_id,
					job_id,
					bot_id,
					task_id,
					CommonStringHandling.DUMMY_BYTE_MATRIX,
					CommonStringHandling.DUMMY_STRING_ARRAY,
					"",
					CommonStringHandling.DUMMY_OBJECT_ARRAY,
					sim_input_grid_data_factory.createSimulatedGridDataArray(consumer_peer_id),
					task_runtime
			);
		}

		return tasks;
	}

}
