package lbg.peer.register.learning.db;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.service.ExternalPeerHandle;

/**
 * Creates the interactions data base of a managed Peer with one profiled Peer.
 */
public class PeerInteractionsDataBaseFactory {
	
	public PeerInteractionsDataBaseFactory() {
		super();
	}
	
	public PeerInteractionsDataBase createPeerInteractionsDataBase(Peer managed_peer, ExternalPeerHandle profiled_peer) throws GridException {
		return new PeerInteractionsDataBase(managed_peer, profiled_peer);
	}
}
