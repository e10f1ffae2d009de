/*
 * Runnable that has the managed peer process its own self-generated events while holding the lock
 * of the peer's rms() object. A running flag, guarded by this object's monitor, lets at most one
 * run go ahead at a time; a run that starts while another is underway returns at once instead of
 * waiting its turn.
 */
package lbg.peer.core;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.peer.Peer;

public class SelfEventProcessorThread implements Runnable {
	//--> constants/data
	private final Peer managed_peer;
	private boolean running;
	//<-- constants/data

	//--> access entries

	//constructors
	public SelfEventProcessorThread(Peer managed_peer) throws GridException {
		if(managed_peer == null)
			throw new GridException("SelfEventProcessorThread(): illegal Peer");
		this.managed_peer = managed_peer;
		running = false; //no processing underway
	}

	//toString() method
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[SelfEventProcessorThread ");
		sb.append(managed_peer.id());
		sb.append("]\n");
		return sb.toString();
	}

	//data handlers
	@Override
	public void run() {
		try {
			synchronized(this) {
				if(running) {
					//a processing run is already underway: skip this one
					return;
				}
				running = true;
			}
			// The flag is set before the rms lock is taken, so a second run that would block on
			// that lock is turned away instead of calling processSelfEvents twice.
			synchronized(managed_peer.rms()) {
				try {
					managed_peer.processSelfEvents();
				}
				finally {
					// The flag is reset in finally so that an exception from processSelfEvents
					// cannot leave it true, which would make every later run return without work.
					synchronized(this) {
						running = false;
					}
				}
			}
		}
		catch(GridException e) {
			LightweightBarteringGrid.handleGridException(e);
		}
	}

	//<-- access entries
}
