package lbg.peer.register.learning.db;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.peer.core.qms.RequestType;
import lbg.task.Task;
import lbg.task.TaskOutcome;

/**
 * The scheduling of one Task with one Peer: the outcome predicted from the past interactions when
 * the context is made, and, once known, the observed outcome recorded into the data base
 * (success if the Task completed, failure otherwise).
 */
public class TaskSchedulingContext {
	
	private final PeerInteractionsDataBase db;
	private final RequestType type;
	private final TaskOutcome predicted_outcome;
	private TaskOutcome observed_outcome;
	
	public TaskSchedulingContext(PeerInteractionsDataBase db, Task t, RequestType type) throws GridException {
		
		if ( db == null )
			throw new GridException("TaskSchedulingContext(): illegal Peer interactions data base");
		if ( t == null )
			throw new GridException("TaskSchedulingContext(): illegal Task");
		if ( type == null )
			throw new GridException("TaskSchedulingContext(): illegal Request type");
		
		this.db = db;
		this.type = type;
		this.predicted_outcome = db.predictOutcome(type, t.nominalRuntime(), t.getInputDataSetSize());
		this.observed_outcome = null;
	}
	
	public synchronized String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("[TaskSchedulingContext] ");
		sb.append(type);
		sb.append(", predicted=");
		sb.append(predicted_outcome);
		sb.append(", observed=");
		sb.append(observed_outcome == null ? "none" : observed_outcome.toString());
		
		return sb.toString();
	}
	
	public TaskOutcome predictedTaskOutcome() {
		return predicted_outcome;
	}
	
	/**
	 * Records the observed outcome of the Task: success if it completed, failure if it was
	 * preempted or cancelled.
	 */
	public synchronized void setOutcome(Task t, long xstart_time, RequestType type) throws GridException {
		
		if ( t == null )
			throw new GridException("setOutcome(): illegal Task");
		if ( type != this.type )
			throw new GridException("setOutcome(): Request type conflict");
		if ( xstart_time < 0 )
			throw new GridException("setOutcome(): illegal execution start time");
		
		long duration = LightweightBarteringGrid.getTime() - xstart_time;
		if ( duration < 0 )
			throw new GridException("setOutcome(): illegal execution start time");
		
		observed_outcome = t.isCompleted() ? TaskOutcome.TASK_SUCCESS : TaskOutcome.TASK_FAILURE;
		
		db.storeInteraction(type, t.nominalRuntime(), t.getInputDataSetSize(), observed_outcome, duration);
	}
}
