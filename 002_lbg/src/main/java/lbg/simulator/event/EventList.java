package lbg.simulator.event;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.simulator.Scenario;

/**

	Represents the Event List, that is a structure containing the future Events that modify
	the overall status of the Bartering Grid. Handling Events only through the Event List
	preserve the accuracy of a discrete event simulator.

	Internal Event List implementation is based on a Tree Map. Each key is an
	integer representing the time stamp of simulation. Each value is a Set of Events sonsidered
	to happen at that time. At the end of each "tick", the simulator can manage the set of non
	empty Events associated to the current time. At the end of that time "tick", they are
	deleted, and the simulator will delegate the management of the following Event set. Access to
	the Event with a specified ID is possible thanks to an auxiliary "reverse table" TreeMap.

	@see lbg.simulator.event.EventFactory EventFactory
*/


public class EventList
{
	private final EventFactory ef;
	/**
	 * Maps timestamp to the Events due then, ordered by id. A key is removed once its set is
	 * empty, so firstKey() always yields an Event.
	 */
	private final TreeMap< Long, TreeSet< Event > > tm_event_list;
	/**
	 * Maps Event id to timestamp, giving access by id without scanning every timestamp.
	 */
	private final Map< Long, Long > tm_reverse_table;
	private int list_size;
	/**
	 * Peak number of pending Events.
	 */
	private int list_size_max;
	/**
	 * Total number of Events ever added; it is never decremented.
	 */
	private long event_count;
	
	public EventList( final Scenario sc ) throws GridException {

		if ( sc == null ) {
			throw new GridException( "EventList(): illegal Scenario" );
		}
		ef = new EventFactory( sc );
		tm_event_list = new TreeMap< Long, TreeSet< Event > >();
		tm_reverse_table = new TreeMap< Long, Long >();
		list_size = 0;
		list_size_max = 0;
		event_count = 0;
	}

	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder();
		
		sb.append( "[EventList] current time=" );
		try { sb.append( LightweightBarteringGrid.getTime() ); } catch ( GridException e ) { sb.append( "?" ); }
		sb.append( ", size=" );
		sb.append( list_size );
		sb.append( ", max size=" );
		sb.append( list_size_max );
		sb.append( ", Events count=" );
		sb.append( event_count );
		final Iterator< TreeSet< Event > > it = tm_event_list.values().iterator();
		while ( it.hasNext() ) {
			final TreeSet< Event > ts = it.next();
			final Iterator< Event > it2 = ts.iterator();
			while ( it2.hasNext() ) {
				final Event evt = it2.next();
				sb.append( "\n" );
				sb.append( "  ->  " );
				sb.append( evt );
			}
		}

		return sb.toString();
	}

	public EventFactory factory() {
		return ef;
	}

	// ---------------------------------------------------------------------------------------------
	// adder
	// ---------------------------------------------------------------------------------------------

	public synchronized boolean isEmpty() {
		return ( list_size <= 0 );
	}

	/**
	 * The timestamp must be strictly after the current clock. Because of this, Events created
	 * while a tick is handled cannot join the set being drained, and the "last at timestamp" flag
	 * stays reliable.
	 */
	public synchronized void addEvent( final Event evt ) throws GridException {
		assert eventListInvariant();
		
		if ( evt == null ) {
			throw new GridException( "addEvent(): null Event" );
		}
		if ( evt.timestamp() <= LightweightBarteringGrid.getTime() ) {
			throw new GridException( "addEvent(): timestamp in the past\n" + evt );
		}
		
		final Long key = evt.timestamp();
		TreeSet< Event > ts = tm_event_list.get( key );
		if ( ts == null ) {
			ts = new TreeSet< Event >();
		}

		// The TreeSet compares by id, so a duplicate id at the same timestamp is rejected here.
		if ( ! ts.add( evt ) ) {
			throw new GridException( "addEvent(): Event id conflict in EventList" );
		}		
		tm_event_list.put( key, ts );
		
		if ( tm_reverse_table.put( evt.idAsKey(), key ) != null ) {
			throw new GridException( "addEvent(): corrupted reverse table" );
		}
		event_count++;
		list_size++;
		if ( list_size > list_size_max ) {
			list_size_max = list_size;
		}
	
		assert eventListInvariant();
	}

	// ---------------------------------------------------------------------------------------------
	// firstEvent
	// ---------------------------------------------------------------------------------------------

	public synchronized EventContainer extractFirstEvent() throws GridException {
		assert eventListInvariant();

		if ( tm_event_list == null ) {
			throw new GridException( "firstEvent(): corrupted EventList" );
		}
		if ( tm_event_list.size() == 0 ) {
			return null;
		}
		
		final Long key = tm_event_list.firstKey();
		final long ikey = key;
		TreeSet< Event > ts = tm_event_list.get( key );
		if ( ts == null ) {
			throw new GridException( "firstEvent(): corrupted EventList" );
		}
		Event the_event = ts.first();

		boolean last_event_at_current_timestamp = false;
		ts.remove( the_event );
		// Emptying the set marks this Event as the last of its tick.
		if ( ts.size() == 0 ) {
			tm_event_list.remove( key );
			last_event_at_current_timestamp = true;
		}
		tm_reverse_table.remove( the_event.idAsKey() );	
		// The clock never moves backwards.
		if ( LightweightBarteringGrid.getTime() > ikey ) {
			throw new GridException( "firstEvents(): time skew" );
		}
		// advance the simulation clock to the extracted Event's timestamp
		LightweightBarteringGrid.setTime( ikey );
		list_size--;
		if ( list_size < 0 ) {
			throw new GridException( "firstEvents(): negative EventList size" );
		}
		
		assert eventListInvariant();	

		return new EventContainer( the_event, last_event_at_current_timestamp );
	}
	
	// ---------------------------------------------------------------------------------------------
	// remover / search
	// ---------------------------------------------------------------------------------------------
	
	public synchronized void removeEvent( final Event evt ) throws GridException {

		assert eventListInvariant();

		final Long key = tm_reverse_table.get( evt.idAsKey() );
		if ( key == null ) {
			throw new GridException( "removeEvent(): damaged reverse table, cannot find " + evt );
		}
		final TreeSet< Event > ts = tm_event_list.get( key );
		if ( ts == null ) {
			throw new GridException( "removeEvent(): damaged main table" );
		}
		if ( ! ts.remove( evt ) ) {
			throw new GridException( "removeEvent(): corrupted main table" );
		}
		if ( ts.size() == 0 ) {
			tm_event_list.remove( key );
		}
		if ( tm_reverse_table.remove( evt.idAsKey() ) == null ) {
			throw new GridException( "removeEvent(): corrupted reverse table" );
		}
		list_size--;
		if ( list_size < 0 ) {
			throw new GridException( "firstEvents(): negative EventList size" );
		}
		
		assert eventListInvariant();	
	}
	
	/**
	 * When the list is non-empty, an id missing from the reverse table raises GridException
	 * instead of returning false.
	 */
	public synchronized boolean containsEvent( final Event evt ) throws GridException {
		if ( list_size <= 0 ) {
			return false;
		}
		
		final Long key = tm_reverse_table.get( evt.idAsKey() );
		if ( key == null ) {
			throw new GridException( "containtsEvent(): damaged reverse table" );
		}
		final TreeSet< Event > ts = tm_event_list.get( key );
		if ( ts == null ) {
			throw new GridException( "containtsEvent(): corrupted main table" );
		}

		return ts.contains( evt );
	}

	// ---------------------------------------------------------------------------------------------
	// invariant
	// ---------------------------------------------------------------------------------------------
	
	private synchronized boolean eventListInvariant() {
		// Checks only that the pending count matches the reverse table size, not the contents.
		return ( list_size == tm_reverse_table.size() );
	}
}
