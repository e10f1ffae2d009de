package lbg.peer.service;

/**
 * Joins the calls a User makes to its Peer with the PeerHandle type.
 */
public interface UserPeerHandle extends AbstractUserPeerHandle, PeerHandle
{}
