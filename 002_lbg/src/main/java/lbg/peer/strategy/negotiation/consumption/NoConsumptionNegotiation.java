/*
 * Consumption policy that never asks other peers for supply: generation does nothing, so no
 * request is sent or accounted.
 */
package lbg.peer.strategy.negotiation.consumption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.negotiation.ConsumptionNegotiationPolicy;

public class NoConsumptionNegotiation implements ConsumptionNegotiationPolicy {

    /**
     * The Peer is only checked for null and is not kept, since no method here uses it.
     */
    public NoConsumptionNegotiation(final Peer managed_peer) throws GridException {
        if (managed_peer == null) {
            throw new GridException("NoConsumptionNegotiation(): illegal Peer");
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[NoConsumptionNegotiation]");
        return( sb.toString());
    }

    @Override
    public synchronized void generateSupplyingRequests() throws GridException {

    }

}
