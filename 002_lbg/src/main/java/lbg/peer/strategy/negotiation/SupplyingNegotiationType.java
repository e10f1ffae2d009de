/*
 * Selects the supplying negotiation policy a peer runs to answer other peers' supplying requests.
 * Each constant builds its own SupplyingNegotiationPolicy bound to the given Peer and reports
 * whether it counts as a bartering strategy. The static helpers return a fixed configuration key,
 * the constant count and the constant names in declaration order, so a configured label can be
 * matched back to a constant by name.
 */
package lbg.peer.strategy.negotiation;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.negotiation.supplying.FavorsSupplyingNegotiation;
import lbg.peer.strategy.negotiation.supplying.NoSupplyingNegotiation;
import lbg.peer.strategy.negotiation.supplying.RandomSupplyingNegotiation;
import lbg.peer.strategy.negotiation.supplying.UnlimitedSupplyingNegotiation;

public enum SupplyingNegotiationType {

    /**
     * This is the only constant that is not a bartering strategy; its policy sends no grants.
     */
    NoSupplyingNegotiation {
        @Override
        public SupplyingNegotiationPolicy createSupplyingNegotiationPolicy( final Peer managed_peer) throws GridException {
            return new NoSupplyingNegotiation(managed_peer);
        }
        @Override
        public boolean isBarteringStrategy() { return false; }
    },

    RandomSupplyingNegotiation {
        @Override
        public SupplyingNegotiationPolicy createSupplyingNegotiationPolicy( final Peer managed_peer) throws GridException {
            return new RandomSupplyingNegotiation(managed_peer);
        }
        @Override
        public boolean isBarteringStrategy() { return true; }
    },

    FavorsSupplyingNegotiation {
        @Override
        public SupplyingNegotiationPolicy createSupplyingNegotiationPolicy( final Peer managed_peer) throws GridException {
            return new FavorsSupplyingNegotiation(managed_peer);
        }

        @Override
        public boolean isBarteringStrategy() { return true; }
    },

    /**
     * Counted as bartering like Random and Favors, even though its policy grants every pending
     * request without checking idle resources.
     */
    UnlimitedSupplyingNegotiation {
        @Override
        public SupplyingNegotiationPolicy createSupplyingNegotiationPolicy( final Peer managed_peer) throws GridException {
            return new UnlimitedSupplyingNegotiation(managed_peer);
        }
        @Override
        public boolean isBarteringStrategy() { return true; }
    }


    ;

    /**
     * A new policy instance is built per call. Every constructor reached here rejects a null Peer
     * with GridException.
     */
    public abstract SupplyingNegotiationPolicy createSupplyingNegotiationPolicy(final Peer managed_peer) throws GridException;

    public abstract boolean isBarteringStrategy();

    public final static String getPDPLabel() {
        return ("PEER_NEGOTIATION_SUPPLYING_POLICY");
    }

    public static int size() {
        return (values().length);
    }

    public static String[] getPolicyLabels() {
        String l[]=new String[values().length];
        // Pre-incrementing from -1 fills indexes 0 to 3 in declaration order, so the array has
        // exactly size() entries.
        int i=-1;
        for (SupplyingNegotiationType snt : SupplyingNegotiationType.values()) {
            ++i;
            l[i]=snt.name();
        }
        return (l);
    }
}
