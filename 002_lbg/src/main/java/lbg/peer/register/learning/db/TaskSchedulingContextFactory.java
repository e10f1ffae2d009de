package lbg.peer.register.learning.db;

import lbg.common.exception.GridException;
import lbg.peer.core.qms.RequestType;
import lbg.peer.register.PeerProfile;
import lbg.task.Task;

/**
 * Creates, for the Peer of one profile, the scheduling contexts of Tasks about to be consumed from
 * or supplied to it, each bound to that Peer's interactions data base.
 */
public class TaskSchedulingContextFactory {
	
	private final PeerInteractionsDataBase db;
	private final PeerProfile profile;
	
	public TaskSchedulingContextFactory(PeerInteractionsDataBase db, PeerProfile profile) throws GridException {
		
		if ( db == null )
			throw new GridException("TaskSchedulingContextFactory(): illegal Peer interactions data base");
		if ( profile == null )
			throw new GridException("TaskSchedulingContextFactory(): illegal Peer profile");
		
		this.db = db;
		this.profile = profile;
	}
	
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("[TaskSchedulingContextFactory of ");
		sb.append(profile.id());
		sb.append("]");
		
		return sb.toString();
	}
	
	public TaskSchedulingContext createConsumptionTaskSchedulingContext(Task t) throws GridException {
		return new TaskSchedulingContext(db, t, RequestType.CONSUMPTION_TASK);
	}
	
	public TaskSchedulingContext createSupplyingTaskSchedulingContext(Task t) throws GridException {
		return new TaskSchedulingContext(db, t, RequestType.SUPPLYING_TASK);
	}
}
