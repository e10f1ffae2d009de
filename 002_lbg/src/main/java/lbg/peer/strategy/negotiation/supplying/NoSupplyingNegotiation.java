/*
 * Supplying policy that grants nothing. Evaluation fetches the received request container and
 * returns without touching it, so requestors get no consumption grant from this peer and nothing
 * is accounted as sent.
 */
package lbg.peer.strategy.negotiation.supplying;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.register.negotiation.SupplyingRequestsContainer;
import lbg.peer.strategy.negotiation.SupplyingNegotiationPolicy;

public class NoSupplyingNegotiation implements SupplyingNegotiationPolicy {

    private Peer managed_peer;

    /**
     * Unlike NoConsumptionNegotiation, this class stores the Peer, because evaluation reads its
     * register.
     */
    public NoSupplyingNegotiation( final Peer managed_peer) throws GridException {
        if (managed_peer == null) {
            throw new GridException("NoSupplyingNegotiation(): illegal Peer");
        }
        this.managed_peer=managed_peer;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[NoSupplyingNegotiation]");
        return( sb.toString());
    }

    /**
     * Reads the received supplying requests without granting any of them.
     *
     * @throws GridException
     *
     */
    @Override
    public synchronized void evaluateSupplyingRequests() throws GridException {

        // access cached supplying requests
        final SupplyingRequestsContainer s_r = managed_peer.register().getNeighborhoodNegotiationProfile().getReceivedSupplyingRequests();
        // A null container and a filled one end the same way, with no request granted.
        if (s_r == null) {
            return;
        }

    }

}
