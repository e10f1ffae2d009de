/*
 * Builds each kind of simulation event with a timestamp relative to the current simulation clock,
 * and hands out ids from one counter. Ids start at 0 and rise by one per created event across all
 * kinds. EventList throws on a repeated id. The creating methods are synchronized so the counter
 * is read and incremented under one lock.
 */
package lbg.simulator.event;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.resource.Resource;
import lbg.simulator.Scenario;
import lbg.task.Task;
import lbg.user.UserAgent;

/**

	Factory class used to generate composite Events, timed relative to the
	current simulation time. It also generates unique Event IDs.

	@see lbg.simulator.event.EventList
*/


public class EventFactory 
{
	private final Scenario sc;
	private long current_id;

	public EventFactory( final Scenario sc ) throws GridException {
		if ( sc == null ) {
			throw new GridException( "EventFactory(): illegal Scenario" );
		}
		this.sc = sc;
		current_id = 0L;
	}

	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append( "[EventFactory]" );
		sb.append( "current Event id=" );
		sb.append( this.current_id );	
		
		return sb.toString();
	}

	public synchronized Event createJobEvent( final UserAgent user, final String owner_id ) throws GridException {
		// Uses the current clock as base; see the three-argument form for the offset.
		final long now = LightweightBarteringGrid.getTime();	// the Job Event must happen in the future!!!
		return createJobEvent( user, owner_id, now );
	}

	public synchronized Event createJobEvent( final UserAgent user, final String owner_id, final long base_time ) throws GridException {

		// The inter-arrival time is sampled uniformly between the owner's configured low and high
		// bounds; base 100 and a sample of 15 give timestamp 115. A sample of 0 would place the
		// event at the current time, which EventList.addEvent rejects.
		final long inter_arrival_time =
			CommonMath.sampleUniformDist ( sc.getGridConfiguration().JOBS_INTER_TIME_LO(owner_id),
						       sc.getGridConfiguration().JOBS_INTER_TIME_HI(owner_id) );
		final long timestamp = base_time + inter_arrival_time;
		
		return new SubmittedJobEvent( current_id++, timestamp, user, owner_id );
	}

	public synchronized Event createCompletedTaskEvent( final String consumer_id, final String supplier_id, final Task t, final Resource res ) throws GridException {

		if ( res == null ) {
			throw new GridException( "createCompletedTaskEvent(): illegal Resource" );
		}
		
		final long now = LightweightBarteringGrid.getTime();
		// Completion lands exactly the runner's expected runtime ahead; now 200 and runtime 50
		// give 250.
		final long timestamp = now + res.expectedTaskRuntime();
		
		return new CompletedTaskEvent( current_id++, timestamp, consumer_id, supplier_id, t, res );
	}

	public synchronized Event createFailedTaskEvent( final String consumer_id, final String supplier_id, final Task t, final Resource res ) throws GridException {

		if ( res == null ) {
			throw new GridException( "createFailedTaskEvent(): illegal Resource" );
		}
		
		final long now = LightweightBarteringGrid.getTime();
		// The failure time is sampled uniformly with bounds 1 and the expected runtime. The lower
		// bound of 1 keeps it after the current time, as addEvent requires, and it lands no later
		// than a completion would.
		final long timestamp = now + CommonMath.sampleUniformDist ( 1L, res.expectedTaskRuntime() );
		
		return new FailedTaskEvent( current_id++, timestamp, consumer_id, supplier_id, t, res );
	}

	public synchronized Event createSelfEvent() throws GridException {
		final long now = LightweightBarteringGrid.getTime();
		// Fixed one-tick offset, so a self event fires at the very next timestamp.
		final long inter_arrival_time = 1;
		final long timestamp = now + inter_arrival_time;
		
		return new SelfEvent( current_id++, timestamp );
	}
}
