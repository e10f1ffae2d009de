/*
 * Serializable, ordered identity of a peer: an id and a hostname.
 */
package lbg.peer.service;

import java.io.Serializable;

public interface PeerHandle extends Comparable<PeerHandle>,Serializable
{
	public String id();
	
	public String hostname();
}
