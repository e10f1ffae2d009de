/*
 * Marks a task that failed partway through its run; it adds only a distinct type for the
 * simulator's dispatch and its own label in printed output.
 */
package lbg.simulator.event;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.resource.Resource;
import lbg.task.Task;

/**

	A FailedTask Event is generated when a Task is unable to terminate
	properly.

*/


public class FailedTaskEvent extends TaskEvent
{

	public FailedTaskEvent( final long id, final long timestamp, final String consumer_id, final String supplier_id, final Task t, final Resource res ) throws GridException {
		super( id, timestamp, consumer_id, supplier_id, t, res );
	}

	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder();
		
		// Label padded to the same width as the other event labels, so dumped event lists line up.
		sb.append( CommonStringHandling.replaceTag( super.toString(), "[TaskEvent", "[FailedTaskEvent   " ) );
		
		return sb.toString();
	}
}
