package lbg.simulator.event;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;

/**

	Self Events are used to make simulated Peers wake-up in order to increase
	the frequency of calling the controlling routines.
	
*/


public class SelfEvent extends Event
{
	/**
	 * Carries no payload. The factory places it one tick ahead.
	 */
	public SelfEvent( final long id, final long timestamp ) throws GridException {
		super( id, timestamp );
	}

	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append( CommonStringHandling.replaceTag( super.toString(), "[Event", "[SelfEvent         " ) );
		return sb.toString();
	}
}
