package lbg.simulator.event;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.resource.Resource;
import lbg.task.Task;

/**

	A CompletedTask Event is generated after a Task terminated on a peer.
	It occurs after the expected Task runtime.

*/


public class CompletedTaskEvent extends TaskEvent
{

	/**
	 * The factory sets the timestamp to the current time plus the runner's expected task runtime.
	 */
	public CompletedTaskEvent( final long id, final long timestamp, final String consumer_id, final String supplier_id, final Task t, final Resource res ) throws GridException {
		super( id, timestamp, consumer_id, supplier_id, t, res );
	}

	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder();
		
		// Relabels the prefix that TaskEvent wrote, so this tag must match that string exactly.
		sb.append( CommonStringHandling.replaceTag( super.toString(), "[TaskEvent", "[CompletedTaskEvent" ) );
		
		return sb.toString();
	}
}
