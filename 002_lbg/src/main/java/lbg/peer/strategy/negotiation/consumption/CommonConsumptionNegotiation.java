/*
 * Shared request-sending step for consumption policies. When the managed peer has local tasks
 * waiting, it asks each searched peer whose profile passes the register check to supply them. It
 * then records every sent request in the neighborhood negotiation profile.
 */
package lbg.peer.strategy.negotiation.consumption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.strategy.negotiation.ConsumptionNegotiationPolicy;

public abstract class CommonConsumptionNegotiation implements ConsumptionNegotiationPolicy {

    private final Peer managed_peer;

    public CommonConsumptionNegotiation( final Peer managed_peer) throws GridException {
        if (managed_peer == null) {
            throw new GridException("CommonConsumptionNegotiation(): illegal Peer");
        }
        this.managed_peer=managed_peer;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[CommonConsumptionNegotiation]");
        return( sb.toString());
    }

    @Override
    public synchronized void generateSupplyingRequests() throws GridException {

        final int tasks_count = managed_peer.qms().countWaitingLocalTasks();
        // A zero or negative count means there is nothing to offload, so no search is run and no
        // peer is contacted.
        if (tasks_count <= 0) {
            return;
        }
        for (ExternalPeerHandle peer_handle: managed_peer.searchEngine().search()) {
            if (peer_handle == null) {
                // A null handle ends the scan, and handles after it are never contacted.
                break;
            }
            if (managed_peer.register().checkProfile(peer_handle.id())) {
                // Each eligible peer is asked for the full waiting count, not a share. For
                // example, 5 waiting tasks and 3 eligible peers yield three requests of 5, and 15
                // are accounted in all. Accounting follows the send, so a request that throws is
                // not recorded.
                peer_handle.requestSupplying(managed_peer.id(),tasks_count);
                managed_peer.register().getNeighborhoodNegotiationProfile().accountSentSupplyingRequests(peer_handle.id(),tasks_count);
            }
        }
    }

}
