package lbg.simulator.event;

import lbg.common.exception.GridException;

/**

	Contains an Event, that can be the last one at its time stamp or not.
	It is used in the interface between the Event List and the Simulator.

*/


public class EventContainer
{
	private final Event evt;
	/**
	 * True when the Event was the last one left at its timestamp; Simulator then runs scheduling.
	 */
	private final boolean is_last_event_at_current_timestamp;

	public EventContainer( final Event evt, final boolean is_last_event_at_current_timestamp ) throws GridException {
		if ( evt == null ) {
			throw new GridException( "EventContainer(): illegal Event" );
		}
		this.evt = evt;
		this.is_last_event_at_current_timestamp = is_last_event_at_current_timestamp;
	}

	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append( "[EventContainer]" );
		if ( is_last_event_at_current_timestamp ) {
			sb.append( " (last event at current timestamp)" );
		}	
		sb.append( "\n  ->  " );
		sb.append( this.evt );

		return sb.toString();
	}

	public Event event() {
		return evt;
	}

	public boolean isLastEventAtCurrentTimestamp() {
		return is_last_event_at_current_timestamp;
	}
}
