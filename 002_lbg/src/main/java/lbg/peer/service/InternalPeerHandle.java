/*
 * Combines the local-Peer Resource and Task operations with PeerHandle in one type.
 */
package lbg.peer.service;

public interface InternalPeerHandle extends AbstractInternalPeerHandle, PeerHandle
{}
