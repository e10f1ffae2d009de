/*
 * Carries the user agent that must submit a new job and the owner peer id. The simulator reads the
 * agent from it to submit the job, and the owner id appears in its printed form.
 */
package lbg.simulator.event;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.user.UserAgent;

/**

	A SubmittedJob Event is generated when a User Peer in the simulated
	Bartering Grid has to submit a new Job.

*/

public class SubmittedJobEvent extends Event
{
	private UserAgent user;	
	private String owner_id;

	/**
	 * Both references must be non-null; they are checked after the base constructor has validated
	 * id and timestamp.
	 */
	public SubmittedJobEvent( final long id, final long timestamp, final UserAgent user, final String owner_id ) throws GridException {
		super( id, timestamp );
		if ( user == null ) {
			throw new GridException( "SubmittedJobEvent(): illegal User Agent" );
		}
		if ( owner_id == null ) {
			throw new GridException( "SubmittedJobEvent(): illegal owner Peer" );
		}
		
		this.user = user;
		this.owner_id = owner_id;
	}

	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append( CommonStringHandling.replaceTag( super.toString(), "[Event", "[SubmittedJobEvent " ) );
		sb.append( ", owner=" );
		sb.append( owner_id );
		
		return sb.toString();
	}

	public UserAgent user() {
		return user;
	}

	public String ownerID() {
		return owner_id;
	}
}
