/*
 * Consumption policy that adds only its own toString tag. Request generation is inherited
 * unchanged from CommonConsumptionNegotiation, and so is the constructor's null-Peer check.
 */
package lbg.peer.strategy.negotiation.consumption;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.negotiation.ConsumptionNegotiationPolicy;

public class RandomConsumptionNegotiation extends CommonConsumptionNegotiation implements ConsumptionNegotiationPolicy {

    public RandomConsumptionNegotiation(final Peer managed_peer) throws GridException {
        super(managed_peer);
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[RandomConsumptionNegotiation]");
        return( sb.toString());
    }

}
