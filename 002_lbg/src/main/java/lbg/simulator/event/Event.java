package lbg.simulator.event;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;

/**

	Event managed in the Event List. It can be of many different types
	that are represented by different extending subclasses. Instances of
	this class are totally ordered by their id. Each Event has an unique ID.
	There is also a timestamp that determines the order in which each Event
	is managed.

*/


public abstract class Event implements Comparable< Event >
{
	private final long id;
	/**
	 * Boxed once, so the same Long serves as the key in the Event List reverse table.
	 */
	private final Long id_as_key;
	private final long timestamp;

	Event( final long id, final long timestamp ) throws GridException {

		// Ids and timestamps are both non-negative. This also keeps the subtraction in compareTo
		// from overflowing.
		if ( id < 0 ) {
			throw new GridException( "Event(): illegal id" );
		}
		if ( timestamp < 0 ) {
			throw new GridException( "Event(): illegal timestamp" );
		}

		this.id = id;
		id_as_key = this.id;
		this.timestamp = timestamp;
	}

	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder();
		
		sb.append( "[Event " );
		try { sb.append( CommonStringHandling.fillWithHeadingSpaces( id, 4 ) ); }
		catch ( GridException e ) { sb.append( id ); }
		sb.append( "] t=" );
		sb.append( timestamp );

		return sb.toString();
	}

	/**

		Total ordering is by ID.

	*/


	public int compareTo( final Event other ) {
		// Only the id is compared, so two Events with the same id are equal inside a TreeSet and
		// the second one cannot be added.
		final long diff = id - other.id();
		if ( diff < 0 ) {
			return -1;
		}
		else if ( diff > 0 ) {
			return 1;
		}
		return 0;
	}

	public long id() {
		return id;
	}

	public Long idAsKey() {
		return id_as_key;
	}
	
	public long timestamp() {
		return timestamp;	
	}
}
