/*
 * Supplying negotiation policy whose constructor rejects a null Peer with GridException and
 * otherwise keeps it; toString yields a fixed tag. No constant in SupplyingNegotiationType builds
 * it, so that enum's factory method never creates this class and only direct instantiation reaches
 * its constructor.
 */
package lbg.peer.strategy.negotiation.supplying;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.negotiation.SupplyingNegotiationPolicy;

public final class ReliableSupplyingNegotiation implements SupplyingNegotiationPolicy {

    private final Peer managed_peer;

    public ReliableSupplyingNegotiation( final Peer managed_peer) throws GridException {
        if (managed_peer == null) {
            throw new GridException("ReliableSupplyingNegotiation(): illegal Peer");
        }
        this.managed_peer=managed_peer;
        throw new GridException("yet to be implemented");
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[ReliableSupplyingNegotiation]");
        return( sb.toString());
    }

    /**
     * Not implemented yet: always fails.
     *
     * @throws GridException
     *
     */
    @Override
    public synchronized void evaluateSupplyingRequests() throws GridException {

        if (managed_peer!=null) {
            throw new GridException("yet to be implemented");
        }
        throw new GridException("yet to be implemented");

    }

}
