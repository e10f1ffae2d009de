/*
 * Creates the PeerService matching the grid mode read from LightweightBarteringGrid on each call:
 * LIVE_MODE gives a LivePeerService, and SIM_MODE gives the cloning or plain simulated service
 * depending on a flag fixed at construction (false by default). Any other mode raises
 * GridException.
 */
package lbg.peer.service;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.peer.Peer;

public class PeerServiceFactory
{
	private boolean clone_simulated_transferred_objects;
	
	public PeerServiceFactory()
	{this(false);}
	
	public PeerServiceFactory(boolean clone_simulated_transferred_objects)
	{this.clone_simulated_transferred_objects=clone_simulated_transferred_objects;}
	
	public PeerService createPeerService(Peer owner_peer) throws GridException
	{
		final VirtualizationLevel grid_mode=LightweightBarteringGrid.getMode();
		switch(grid_mode)
		{
		case LIVE_MODE:
			return new LivePeerService(owner_peer);
		case SIM_MODE:
			return clone_simulated_transferred_objects
					? new SimulatedWithCloningPeerService(owner_peer)
					: new SimulatedPeerService(owner_peer);
		default:
			throw new GridException("createPeerService(): unsupported mode");
		}
	}
}
