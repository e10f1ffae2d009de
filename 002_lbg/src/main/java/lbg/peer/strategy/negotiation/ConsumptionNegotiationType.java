/*
 * Selects the consumption negotiation policy a peer runs. Each constant builds its own
 * ConsumptionNegotiationPolicy for the given Peer and reports whether it is a bartering strategy.
 * The static helpers return a fixed configuration key, the number of constants and the constant
 * names, so a configured label can be matched back to a constant by name.
 */
package lbg.peer.strategy.negotiation;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.negotiation.consumption.NoConsumptionNegotiation;
import lbg.peer.strategy.negotiation.consumption.RandomConsumptionNegotiation;

public enum ConsumptionNegotiationType {

    NoConsumptionNegotiation {
        @Override
        public ConsumptionNegotiationPolicy createConsumptionNegotiationPolicy( final Peer managed_peer) throws GridException {
            return new NoConsumptionNegotiation(managed_peer);
        }
        @Override
        public boolean isBarteringStrategy() { return false; }
    },

    RandomConsumptionNegotiation {
        @Override
        public ConsumptionNegotiationPolicy createConsumptionNegotiationPolicy( final Peer managed_peer) throws GridException {
            return new RandomConsumptionNegotiation(managed_peer);
        }
        @Override
        public boolean isBarteringStrategy() { return true; }
    }

    ;

    /**
     * Each call builds a new policy instance. Every constructor reached here rejects a null Peer
     * with GridException.
     */
    public abstract ConsumptionNegotiationPolicy createConsumptionNegotiationPolicy(final Peer managed_peer) throws GridException;

    public abstract boolean isBarteringStrategy();

    public final static String getPDPLabel() {
        return ("PEER_NEGOTIATION_CONSUMPTION_POLICY");
    }

    public static int size() {
        return (values().length);
    }

    public static String[] getPolicyLabels() {
        String l[]=new String[values().length];
        // Starting at -1 and pre-incrementing puts the first name at index 0. Names follow
        // declaration order, so the result is NoConsumptionNegotiation then
        // RandomConsumptionNegotiation.
        int i=-1;
        for (ConsumptionNegotiationType cnt : ConsumptionNegotiationType.values()) {
            ++i;
            l[i]=cnt.name();
        }
        return (l);
    }
}
