/*
 * Joins external, internal and user peer operations with identity and creation of a PeerHandle.
 */
package lbg.peer.service;

import lbg.common.exception.GridException;

public interface PeerService extends AbstractExternalPeerHandle,AbstractInternalPeerHandle,AbstractUserPeerHandle
{
	public PeerHandle createHandle() throws GridException;
	
	public String id();
	
	public String hostname();
}
