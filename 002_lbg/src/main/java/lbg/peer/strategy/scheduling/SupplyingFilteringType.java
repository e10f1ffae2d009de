package lbg.peer.strategy.scheduling;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.scheduling.filtering.FIFOSupplyingFiltering;
import lbg.peer.strategy.scheduling.filtering.NoSupplyingFiltering;
import lbg.peer.strategy.scheduling.filtering.RelaxedFavorsSupplyingFiltering;
import lbg.peer.strategy.scheduling.filtering.StrictFavorsSupplyingFiltering;
import lbg.peer.strategy.scheduling.filtering.UnlimitedSupplyingFiltering;

/**
 * This enum defines the types of supplying filtering policy that can be adopted 
 * in a peer. The types are used to create and select policies in order to let
 * each single peer have a different policy in the overlay.
 */
public enum SupplyingFilteringType {
	/*
	 * NOTE that abstract methods (and custom values assigned to constants) must
	 * be defined at the end of the list of enum constants. It is also worth to
	 * notice that defining an abstract method is like overriding it in each 
	 * single constant of the enum.
	 */
	
	/**
	 * The peer will not grant its resources to other peers.
	 */
	NoSupplyingFiltering {
		// Unlike the scheduling factories, filtering policies receive only the peer and no
		// scheduler. `new` resolves to the imported class of the same name, since enum constants
		// are fields rather than types.
		public SupplyingFilteringPolicy createSupplyingFilteringPolicy(Peer managed_peer) throws GridException {
			return new NoSupplyingFiltering(managed_peer);
		}
		// This is the only filtering constant that is not bartering; the four others,
		// UnlimitedSupplyingFiltering included, return true.
		public boolean isBarteringStrategy() { return false; }
	},

	/**
	 * The peer will grant its resources at discretion.
	 */
	UnlimitedSupplyingFiltering {
		public SupplyingFilteringPolicy createSupplyingFilteringPolicy(Peer managed_peer) throws GridException {
			return new UnlimitedSupplyingFiltering(managed_peer);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer will restrict the number of supporting tasks by verifying the
	 * quota of each different peer client does not overcome a predetermined
	 * value within a time window (thus implementing a FIFO policy which 
	 * penalizes the client peers that sent more requests in less time).
	 */
	FIFOSupplyingFiltering {
		public SupplyingFilteringPolicy createSupplyingFilteringPolicy(Peer managed_peer) throws GridException {
			return new FIFOSupplyingFiltering(managed_peer);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer will restrict the number of supporting tasks by verifying the
	 * quota of each different peer client does not overcome the favor granted
	 * to them by the supplier (relaxed version: the favors are computed on all
	 * the last rounds and not the waiting/running list at the arrival time).
	 */
	RelaxedFavorsSupplyingFiltering {
		public SupplyingFilteringPolicy createSupplyingFilteringPolicy(Peer managed_peer) throws GridException {
			return new RelaxedFavorsSupplyingFiltering(managed_peer);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer will restrict the number of supporting tasks by verifying the
	 * quota of each different peer client does not overcome the favor granted
	 * to them by the supplier (strict version: if there are more incoming 
	 * supporting requests from a client having a quota in the waiting/running
	 * list greater than the other peers, then the supplying task is denied).
	 */
	StrictFavorsSupplyingFiltering {
		public SupplyingFilteringPolicy createSupplyingFilteringPolicy(Peer managed_peer) throws GridException {
			return new StrictFavorsSupplyingFiltering(managed_peer);
		}
		public boolean isBarteringStrategy() { return true; }
	};
	
	
	/**
	 * This method returns a filtering policy corresponding to the enumerative.
	 * 
	 * @param managed_peer Peer associated to the peer descriptor
	 * @return Supplying filtering policy corresponding to the enumerative
	 * @throws GridException The method might cause the raise of exceptions
	 */
	public abstract SupplyingFilteringPolicy createSupplyingFilteringPolicy(Peer managed_peer) throws GridException;
	
	/**
	 * This method returns TRUE if the policy associated to the enumerative 
	 * implements a differential exchange pattern based on the quantity of 
	 * granted network resources and FALSE otherwise (reciprocity).   
	 * @return TRUE if the policy implements a differential exchange pattern
	 */
	public abstract boolean isBarteringStrategy();
	
	/**
	 * This method returns the PDP label associated to the policies. 
	 * @return Policy descriptive property label
	 */
	public final static String getPDPLabel() {
		// Property label for the filtering choice. It is distinct from the scheduling and
		// preemption labels, so each policy kind is selected separately.
		return "PEER_FILTERING_SUPPLYING_POLICY";
	}
	
	/**
	 * This method returns the number of constants defined in the enumerative.
	 * @return Number of constants defined in the enumerative
	 */
	public static int size() {
		// Five constants at present.
		return values().length;
	}

	/**
	 * This method returns the list of labels of the constants defined in the
	 * enumerative
	 * @return List of constants labels
	 */
	public static String[] getPolicyLabels() {
		// Starting at -1 and pre-incrementing puts the first name at index 0. Order is declaration
		// order, from l[0] "NoSupplyingFiltering" to l[4] "StrictFavorsSupplyingFiltering", so
		// moving a constant moves its label.
		String l[] = new String[values().length]; int i = -1;
		for ( SupplyingFilteringType sft : values() )
			l[++i] = sft.name();
		return l;
	}
}
