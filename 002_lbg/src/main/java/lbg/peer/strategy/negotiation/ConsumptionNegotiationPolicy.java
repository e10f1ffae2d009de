package lbg.peer.strategy.negotiation;

import lbg.common.exception.GridException;

/**
 * Instances come from ConsumptionNegotiationType.createConsumptionNegotiationPolicy, each bound to
 * a single managed peer.
 */
public interface ConsumptionNegotiationPolicy {

    /**
     * Expresses supplying requests compliantly with current consumption strategy
     * and accounts them in
     * {@link lbg.peer.register.negotiation.NeighborhoodNegotiationProfile}.
     *
     * @throws GridException
     */
    public void generateSupplyingRequests() throws GridException;

}
