package lbg.peer.strategy.accounting;

import lbg.common.exception.GridException;
import lbg.peer.Peer;

/**
 * Defines the types of supported Accounting Policy instances.
 *
 *
 * @see BarteringAccountantPolicy
 */
public enum BarteringAccountantType {


    /**
     * The constant names are the values accepted for PEER_DEFAULT_ACCOUNTANT. Renaming or
     * reordering a constant changes which configurations parse and the order of getPolicyLabels().
     */
    NoEvalAccountant {
        @Override
        public BarteringAccountantPolicy createAccountant(Peer peer) throws GridException {

            return new NoEvalAccountant(peer);
        }

        // This is the only type that reports no bartering; its accountant always evaluates favor
        // as 0.0.
        @Override
        public boolean isBarteringStrategy() { return false; }

    },

    /**
     * Creation fails with GridException unless the grid runs in SIM_MODE.
     */
    OGPerfectAccountant {
        @Override
        public BarteringAccountantPolicy createAccountant(Peer peer) throws GridException {

            return new OGPerfectAccountant(peer);
        }

        @Override
        public boolean isBarteringStrategy() { return true; }

    },

    OGTimeAccountant {
        @Override
        public BarteringAccountantPolicy createAccountant(Peer peer) throws GridException {

            return new OGTimeAccountant(peer);
        }

        @Override
        public boolean isBarteringStrategy() { return true; }

    },

    OGRelativePowerAccountant {
        @Override
        public BarteringAccountantPolicy createAccountant(Peer peer) throws GridException {

            return new OGRelativePowerAccountant(peer);
        }

        @Override
        public boolean isBarteringStrategy() { return true; }
    },

    LBGTimeAccountant {
        @Override
        public BarteringAccountantPolicy createAccountant(Peer peer) throws GridException {

            return new LBGTimeAccountant(peer);
        }

        @Override
        public boolean isBarteringStrategy() { return true; }
    },

    LBGRelativePowerAccountant {
        @Override
        public BarteringAccountantPolicy createAccountant(Peer peer) throws GridException {

            return new LBGRelativePowerAccountant(peer);
        }

        @Override
        public boolean isBarteringStrategy() { return true; }
    }
    ;


    /**
     * Creates an instance of this type of Accountant for given Peer.
     * 
     * @param peer Peer to be associated with this Accountant
     * @return an instance of given type of Accountant
     * @throws GridException when a fault occurs or illegal arguments are supplied
     */
    public abstract BarteringAccountantPolicy createAccountant(Peer peer) throws GridException;

    /**
     * Informs whether this Accounting policy uses bartering for providing and receiving Tasks.
     * 
     * @return true if this policy uses bartering, false otherwise
     */
    public abstract boolean isBarteringStrategy();



    /**
     * Configuration key whose value selects one of these constants.
     */
    public static final String getPDPLabel() {
        return "PEER_DEFAULT_ACCOUNTANT";
    }

    public static int size() {
        return BarteringAccountantType.values().length;
    }

    public static String[] getPolicyLabels() {

        String[] l = new String[BarteringAccountantType.values().length];

        // Starts at -1 because it is incremented before use, so the first label goes into index 0.
        int i = -1;
        for(BarteringAccountantType bat : BarteringAccountantType.values()) {
            i++;
            l[i] = bat.name();
        }

        return l;
    }

}
