/*
 * Common base for events about one task, binding the consumer and supplier peer ids, the task and
 * the resource running it. Subclasses add only their type and label. The simulator reads the
 * runner and task back to complete or cancel the task.
 */
package lbg.simulator.event;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.resource.Resource;
import lbg.task.Task;

/**

	Generic Event bound to the lifecycle of a Task.

*/


public abstract class TaskEvent extends Event
{
	private final String consumer_id;
	private final String supplier_id;
	private final Task t;
	private final Resource res;

	/**
	 * Package-private, so only event classes in this package can extend it; all four references
	 * must be non-null.
	 */
	TaskEvent( final long id, final long timestamp, final String consumer_id, final String supplier_id, final Task t, final Resource res ) throws GridException {
		super( id, timestamp );
		if ( consumer_id == null ) {
			throw new GridException( "TaskEvent(): illegal consumer Peer id" );
		}
		if ( supplier_id == null ) {
			throw new GridException( "TaskEvent(): illegal supplier Peer id" );
		}
		if ( t == null ) {
			throw new GridException( "TaskEvent(): illegal Task" );
		}
		if ( res == null ) {
			throw new GridException( "TaskEvent(): illegal Resource" );
		}
		this.consumer_id = consumer_id;
		this.supplier_id = supplier_id;
		this.t = t;
		this.res = res;
	}

	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder();

		// Relabels the base Event text; subclasses then replace this [TaskEvent tag with their
		// own.
		sb.append( CommonStringHandling.replaceTag( super.toString(), "[Event", "[TaskEvent" ) );
		sb.append( ", consumer=" );
		sb.append( consumer_id );
		sb.append( ", supplier=" );
		sb.append( supplier_id );
		
		return sb.toString();
	}

	public String consumerID() {
		return consumer_id;
	}

	public String supplierID() {
		return supplier_id;
	}
	
	public Task task() {
		return t;
	}
	
	public Resource runner() {
		return res;
	}
}
