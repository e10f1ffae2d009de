package lbg.peer.strategy.negotiation;

import lbg.common.exception.GridException;

/**
 * Instances come from SupplyingNegotiationType.createSupplyingNegotiationPolicy, each bound to a
 * single managed peer.
 */
public interface SupplyingNegotiationPolicy {

    /**
     * Answers from current supplying strategy perspective to supplying requests from external peers, as stored
     * in {@link lbg.peer.register.negotiation.NeighborhoodNegotiationProfile}.
     *
     * @throws GridException
     */
    public void evaluateSupplyingRequests() throws GridException;

}
