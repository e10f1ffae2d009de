/*
 * Combines the external-Peer operations with PeerHandle in one type.
 */
package lbg.peer.service;

public interface ExternalPeerHandle extends AbstractExternalPeerHandle, PeerHandle
{}
