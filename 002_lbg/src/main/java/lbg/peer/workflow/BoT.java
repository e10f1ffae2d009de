package lbg.peer.workflow;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lbg.common.Tank;
import lbg.common.exception.GridException;
import lbg.peer.core.qms.RequestContainer;
import lbg.peer.core.qms.queue.LocalQueueCursor;
import lbg.protocol.data.MetaGridData;
import lbg.task.Task;

/**
 * Bag of Tasks inside Peer
 */
public class BoT
{
	// job_id = BoT's Job identifier
	private final int job_id;

	// bot_id = BoT's identifier
	private final int bot_id;
	// tasks_count = total Tasks inside this BoT
	private final int tasks_count;

	/**
	 * unscheduled_tasks_heap = set UNSCHEDULED Tasks inside this BoT
	 * 					   		The removal of an UNSCHEDULED Task transfers it to
	 * 							the scheduled_tasks_heap data structure.
	 * scheduled_tasks_heap = set of Tasks scheduled in the Grid
	 *
	 * 						  The removal of a SCHEDULED Task transfers it either
	 * 						  to the completed_tasks_heap data structure
	 * 						  or back to the unscheduled_tasks_heap
	 * completed_tasks_heap = set COMPLETED Tasks inside this BoT
	 */
	private final TreeMap< Integer, Task > unscheduled_tasks_heap;
	/**
	 * Keyed by the Task itself in a TreeMap, so lookups and removals use Task's ordering. A
	 * returned replica that compares equal finds the entry of the cached Task. The completed
	 * TreeSet below works the same way.
	 */
	private final Map< Task, RequestContainer > scheduled_tasks_heap;
	private final Set< Task > completed_tasks_heap;


	// unique MetaGridDatas appearing in all Tasks
	private final MetaGridData[] unique_datas;


	/**
	 * @param job_id		Job ID
	 * @param bot_id		BoT ID
	 * @param tasks			array of Tasks to be placed inside this BoT
	 * @param datas			array of unique MetaGridDatas appearing in all Tasks
	 * @param is_supplying_task	whether this Task is a supplying Task
	 * @throws GridException on internal error
	 */
	public BoT(int job_id, int bot_id, Task[] tasks, MetaGridData[] datas, boolean is_supplying_task) throws GridException
	{
		if ( job_id < 0 )
			throw new GridException("BoT(): illegal Job id");

		if ( bot_id < 0 )
			throw new GridException("BoT(): illegal id");

		if ( tasks == null )
			throw new GridException("BoT(): illegal Tasks array");

		if ( datas == null )
			throw new GridException("BoT(): illegal datas");

		this.job_id = job_id;

		this.bot_id = bot_id;
		tasks_count = tasks.length ;

		unique_datas = datas;


		// Assigned here although declared at the bottom of the class, because the loop below fills
		// it.
		nominal_to_scheduling_id = new TreeMap<>();

		unscheduled_tasks_heap = new TreeMap<>();
		scheduled_tasks_heap = new TreeMap<>();
		completed_tasks_heap = new TreeSet<>();


		// For a non-supplying BoT, the Task ids must lie in 0..n-1 and add up to 0+1+...+(n-1).
		// With 4 Tasks, ids 0,1,2,3 sum to 6 = 3*4/2. An empty array gives n = -1 and an expected
		// sum of 0, so it passes.
		int sum_ids = 0;
		for ( int i = 0; i < tasks_count; i++ )
		{
			if ( tasks[i] == null )
				throw new GridException("BoT(): illegal Task");

			if ( !is_supplying_task )	// sum consecutive Task ids for integrity check
			{
				int task_id = tasks[i].id();
				if ( task_id < 0 || task_id >= tasks.length )
					throw new GridException("BoT(): corrupted Task id");
				sum_ids += task_id;
			}

			// The scheduling id is the array index, not the Task id, so the unscheduled heap
			// orders Tasks by array position. Supplying Tasks get 0..n-1 here even though their
			// own ids are never checked.
			Integer task_scheduling_id = Tank.newInteger(i);

			unscheduled_tasks_heap.put( task_scheduling_id, tasks[i] );

			// A second Task with the same nominal key aborts construction, so each nominal key
			// maps to one scheduling id.
			if ( nominal_to_scheduling_id.put( tasks[i].taskIDAsKey(), task_scheduling_id ) != null )
				throw new GridException("BoT(): corrupted nominal-to-scheduling id map");
		}
		if ( !is_supplying_task )	// verify integrity by summing consecutive Task ids
		{
			int n = tasks.length - 1;
			if ( sum_ids != n * (n+1)/2 )
				throw new GridException("BoT(): corrupted Task ids");
		}

		// verifies that all Tasks have a place holder inside our three BoT heaps
		assert threeHeapsInvariant();
	}


	// ****************************************
	//  Methods for inspecting the BoTs
	// ****************************************

	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("[BoT]");

		sb.append("\n  ->  [");
		sb.append( unscheduled_tasks_heap.size() );
		sb.append(" unscheduled Tasks]");
		for ( Task t : unscheduled_tasks_heap.values() )
		{
			sb.append("\n  ->  ");
			sb.append(t);
		}

		sb.append("\n  ->  [");
		sb.append( scheduled_tasks_heap.size() );
		sb.append(" scheduled Tasks]");
		for ( Task t : scheduled_tasks_heap.keySet() )
		{
			sb.append("\n  ->  ");
			sb.append(t);
		}

		sb.append("\n  ->  [");
		sb.append( completed_tasks_heap.size() );
		sb.append(" completed Tasks]");
		for ( Task t : completed_tasks_heap )
		{
			sb.append("\n  ->  ");
			sb.append(t);
		}

		return sb.toString();
	}



	// ****************************************
	//  Methods for accessing the BoTs
	// ****************************************

	public int jobID()	// BoT's Job id
	{
		return job_id;
	}

	public int id()	// BoT id
	{
		return bot_id;
	}


	public synchronized int tasksCount() {
		return tasks_count;
	}

	/**
	 * This is a live view, and the lock is released on return. Iterating while another thread
	 * moves a Task may throw ConcurrentModificationException, and removing through the iterator
	 * would bypass the other heaps and break threeHeapsInvariant().
	 */
	public synchronized Iterator< Task > unscheduledTasks() {
		return unscheduled_tasks_heap.values().iterator();
	}

	public synchronized boolean hasUnscheduledTasks() {
		return unscheduled_tasks_heap.size() > 0;
	}
	public synchronized int countUnscheduledTasks() {
		return unscheduled_tasks_heap.size();
	}

	/**
	 * Same live-view caveats as unscheduledTasks().
	 */
	public synchronized Iterator< Task > scheduledTasks() {
		return scheduled_tasks_heap.keySet().iterator();
	}

	public synchronized boolean hasScheduledTasks() {
		return scheduled_tasks_heap.size() > 0;
	}
	public synchronized int countScheduledTasks() {
		return scheduled_tasks_heap.size();
	}

	/**
	 * Same live-view caveats as unscheduledTasks().
	 */
	public synchronized Iterator< Task > completedTasks() {
		return completed_tasks_heap.iterator();
	}

	public synchronized boolean hasCompletedTasks() {
		return completed_tasks_heap.size() > 0;
	}
	public synchronized int countCompletedTasks() {
		return completed_tasks_heap.size();
	}

	public synchronized int countUncompletedTasks() {
		return unscheduled_tasks_heap.size() + scheduled_tasks_heap.size();
	}

	public synchronized boolean isCompleted() {
		assert threeHeapsInvariant();
		// Completion is read from the two other heaps. The invariant is what makes this mean every
		// Task sits in the completed heap.
		return ( unscheduled_tasks_heap.size() == 0 &&
				 scheduled_tasks_heap.size() == 0);
	}

	/**
	 * Obtain the set of unique MetaGridDatas appearing inside this BoT
	 * @return array of MetaGridDatas
	 */
	public MetaGridData[] getUniqueMetaGridDatas(){
		// Shallow copy: callers may rearrange the returned array without touching this BoT, but
		// the MetaGridData objects are shared.
		return unique_datas.clone();
	}


	// ****************************************
	//  Methods for manipulating the BoTs
	// ****************************************

	// ------ LOCAL & CONSUMPTION TASKS --------

	/**
	 * Used for scheduling the first arbitrarily selected Task in order to
	 * proceed with Placement of a local Job
	 * @return RequestContainer between Task and its scheduling ID
	 * @throws GridException on internal error
	 */
	public synchronized RequestContainer selectFirstLocalTask() throws GridException
	{
		// Moves the Task with the lowest scheduling id from the unscheduled to the scheduled heap.
		// An empty unscheduled heap throws rather than returning null.
		assert threeHeapsInvariant();

		if ( unscheduled_tasks_heap.isEmpty() )
			throw new GridException("selectFirstLocalTask(): " +
									"all Tasks are already scheduled");
		// select 'first' Task (lowest scheduling ID)
		Integer task_scheduling_id = unscheduled_tasks_heap.firstKey();
		Task t = unscheduled_tasks_heap.get(task_scheduling_id);
		// This container becomes the value in the scheduled heap, and the flagTaskAs methods later
		// return this same object.
		RequestContainer rc = new RequestContainer( t, task_scheduling_id );

		// transment Task from one heap to the other
		if ( unscheduled_tasks_heap.remove(task_scheduling_id) == null )
			throw new GridException("selectFirstLocalTask(): " +
									"corrupted unscheduled Tasks heap");

		// put returns the previous value, so non-null means a Task comparing equal was already
		// scheduled. By then the Task has already left the unscheduled heap.
		if ( scheduled_tasks_heap.put(t, rc) != null )
			throw new GridException("selectFirstLocalTask(): " +
									"corrupted scheduled Tasks heap");

		assert threeHeapsInvariant();
		return rc;
	}

	/**
	 * Used for scheduling the first arbitrarily selected Task in order to
	 * proceed with Placement of a consumption Job
	 * @return RequestContainer between Task and its scheduling ID
	 * @throws GridException on internal error
	 */
	public synchronized RequestContainer selectFirstConsumptionTask() throws GridException
	{
		// Same steps and error cases as selectFirstLocalTask().
		assert threeHeapsInvariant();

		if ( unscheduled_tasks_heap.isEmpty() )
			throw new GridException("selectFirstConsumptionTask(): " +
									"all Tasks are already scheduled");
		// select 'first' Task (lowest scheduling ID)
		Integer task_scheduling_id = unscheduled_tasks_heap.firstKey();
		Task t = unscheduled_tasks_heap.get(task_scheduling_id);
		RequestContainer rc = new RequestContainer( t, task_scheduling_id );

		// transment Task from one heap to the other
		if ( unscheduled_tasks_heap.remove(task_scheduling_id) == null )
			throw new GridException("selectFirstConsumptionTask(): " +
									"corrupted unscheduled Tasks heap");
		if ( scheduled_tasks_heap.put(t, rc) != null )
			throw new GridException("selectFirstConsumptionTask(): " +
									"corrupted scheduled Tasks heap");

		assert threeHeapsInvariant();
		return rc;
	}

	/**
	 * Used for scheduling the next Task in order to proceed with Placement of a
	 * consumption Job
	 * @param lqc cursor to last advertised Task in the Local queue
	 * @return 	RequestContainer between Task and its scheduling ID
	 * @throws GridException on internal error
	 */
	public synchronized RequestContainer
		selectNextConsumptionTask(LocalQueueCursor lqc) throws GridException
    {
		if ( lqc == null )
			throw new GridException("selectNextConsumptionTask(): " +
									"illegal Local queue cursor");

		assert threeHeapsInvariant();

		if ( unscheduled_tasks_heap.isEmpty() )
			throw new GridException("selectNextConsumptionTask(): " +
									"all Tasks are already scheduled");
		RequestContainer rc = null;
        // Picks the lowest unscheduled scheduling id strictly above the cursor's. With the cursor
        // at 5 and unscheduled ids {2,7,9} it picks 7. With {2,3} it returns null and changes
        // nothing, although Tasks remain unscheduled.
        Integer previous_task_id_as_key = lqc.taskSchedulingIDAsKey();
		// select higher Task id after lqc
    	for ( Integer task_scheduling_id : unscheduled_tasks_heap.keySet() ) {
			if ( task_scheduling_id > previous_task_id_as_key )
			{
				Task t = unscheduled_tasks_heap.get(task_scheduling_id);
				rc= new RequestContainer( t, task_scheduling_id );
				// transment Task from one heap to the other
				if ( unscheduled_tasks_heap.remove(task_scheduling_id) == null )
					throw new GridException("selectNextConsumptionTask(): " +
											"corrupted unscheduled Tasks heap");
				if ( scheduled_tasks_heap.put(t, rc) != null )
					throw new GridException("selectNextConsumptionTask(): " +
											"corrupted scheduled Tasks heap");
				// Required: the entry was just removed from the map being iterated, so advancing
				// the keySet iterator again would throw ConcurrentModificationException.
				break;
			}
		}

		assert threeHeapsInvariant();
		return rc;
	}


	// ------- SUPPLYING TASKS --------

	/**
	 * Used to look-ahead at the next supplying Task (if any) without modifying
	 * the structure
	 * @return first supplying Task
	 * @throws GridException on internal error
	 */
	public synchronized Task peekFirstSupplyingTask() throws GridException
	{
		assert threeHeapsInvariant();

		if ( unscheduled_tasks_heap.isEmpty() )
			throw new GridException("peekFirstSupplyingTask(): " +
									"all Tasks are already scheduled");
		// select 'first' Task (lowest scheduling ID)
		Integer task_scheduling_id = unscheduled_tasks_heap.firstKey();
		// Looks only, so the Task stays unscheduled. A following selectFirstSupplyingTask()
		// returns this same Task unless another thread selects in between.
		Task t = unscheduled_tasks_heap.get(task_scheduling_id);

		assert threeHeapsInvariant();
		return t;
	}

	/**
	 * Used to select a supplying Task (if any).
	 * @return RequestContainer between supplying Task and its scheduling ID
	 * @throws GridException on internal error
	 */
	public synchronized RequestContainer selectFirstSupplyingTask() throws GridException
	{
		// Same steps and error cases as selectFirstLocalTask().
		assert threeHeapsInvariant();

		if ( unscheduled_tasks_heap.isEmpty() )
			throw new GridException("selectFirstSupplyingTask(): " +
									"all Tasks are already scheduled");
		// select 'first' Task (lowest scheduling ID)
		Integer task_scheduling_id = unscheduled_tasks_heap.firstKey();
		Task t = unscheduled_tasks_heap.get(task_scheduling_id);
		RequestContainer rc = new RequestContainer( t, task_scheduling_id );

		// transment Task from one heap to the other
		if ( unscheduled_tasks_heap.remove(task_scheduling_id) == null )
			throw new GridException("selectFirstSupplyingTask(): " +
									"corrupted unscheduled Tasks heap");
		if ( scheduled_tasks_heap.put(t, rc) != null )
			throw new GridException("selectFirstSupplyingTask(): " +
									"corrupted scheduled Tasks heap");

		assert threeHeapsInvariant();
		return rc;
	}


	// --------- ALL TASKS --------

	/**
	 * Flag a Task as UNSCHEDULED
	 * @param returning_t Task to be returned to UNSCHEDULED state
	 * @param resync whether to sync returning Task with cached Task
	 * @return RequestContainer between Task and its scheduling ID
	 * @throws GridException on internal error
	 */
	public synchronized RequestContainer flagTaskAsUnscheduled
		(Task returning_t, boolean resync) throws GridException
	{
		assert threeHeapsInvariant();

		// locate returning Task inside scheduled heap
		RequestContainer rc = scheduled_tasks_heap.remove(returning_t);
		// A Task that is not currently scheduled is an error, including one already completed or
		// already returned.
		if ( rc == null )
			throw new GridException("flagTaskAsUnscheduled(): " +
									"corrupted scheduled Tasks heap");
		Task current_t = rc.getTask();

		/*	NOTE: we may not re-use returning_t for the unscheduled heap, since
		 *	returning_t may be a replica of the one found inside the RC, rather
		 *	than the same Object
		 */

		// optionally sync returning Task with cached Task
		if ( resync )
			current_t.syncWith( returning_t );

		// The Task goes back under its original scheduling id, so it regains its place in the
		// order. A nominal key absent from the map yields null, which TreeMap.put rejects with
		// NullPointerException.
		Integer task_scheduling_id = nominal_to_scheduling_id.get( returning_t.taskIDAsKey() );

		// transment Task from one heap to the other
		if ( unscheduled_tasks_heap.put(task_scheduling_id, current_t) != null )
			throw new GridException("flagTaskAsUnscheduled(): " +
										"corrupted unscheduled Tasks heap");

		assert threeHeapsInvariant();
		return rc;
	}

	/**
	 * Flag a Task as COMPLETED
	 * NOTE: We must first sync the returning Task with the one inside the
	 * 		 Request container
	 * @param returning_t Task to be flagged as COMPLETED
	 * @return RequestContainer between Task and its scheduling ID
	 * @throws GridException on internal error
	 */
	public synchronized RequestContainer flagTaskAsCompleted
		( Task returning_t ) throws GridException
	{
		assert threeHeapsInvariant();

		// locate returning Task inside scheduled heap
		RequestContainer rc = scheduled_tasks_heap.remove(returning_t);
		if ( rc == null )
			throw new GridException("flagTaskAsCompleted(): " +
									"corrupted scheduled Tasks heap");

		Task current_t = rc.getTask();

		// Unlike flagTaskAsUnscheduled(), the sync here is unconditional, so the completed heap
		// holds the cached Task carrying the returned state.
		current_t.syncWith( returning_t );

		// transment Task from one heap to the other
		if ( !completed_tasks_heap.add(current_t) )
			throw new GridException("flagTaskAsCompleted(): " +
									"corrupted completed Tasks heap");

		assert threeHeapsInvariant();
		return rc;
	}





	// ****************************************
	//  Helper methods
	// ****************************************

	/**
	 * Assert that all Tasks inside this BoT have their place holders inside
	 * the unscheduled, scheduled, and completed Tasks heaps
	 * @return true if integrity check holds
	 */
	private synchronized boolean threeHeapsInvariant()
	{
		// Compares counts only: it catches a Task lost from or duplicated across the heaps, not
		// one sitting in the wrong heap.
		return ( tasks_count ==
				 unscheduled_tasks_heap.size() +  // # UNSCHEDULED Tasks
				 scheduled_tasks_heap.size() +    // # SCHEDULED Tasks
				 completed_tasks_heap.size() ); // # COMPLETED Tasks

	}

	/**
	 * Mapping from presentation id (nominal) to BoT-scheduling id
	 */
	private final Map<Integer, Integer> nominal_to_scheduling_id;
}
