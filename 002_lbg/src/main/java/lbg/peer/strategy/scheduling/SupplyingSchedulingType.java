package lbg.peer.strategy.scheduling;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.strategy.scheduling.supplying.FIFOSupplyingScheduling;
import lbg.peer.strategy.scheduling.supplying.FavorsSupplyingScheduling;
import lbg.peer.strategy.scheduling.supplying.NoSupplyingScheduling;
import lbg.peer.strategy.scheduling.supplying.QAwareFIFOSupplyingScheduling;
import lbg.peer.strategy.scheduling.supplying.QAwareFavorsSupplyingScheduling;

/**
 * This enum defines the types of supplying scheduling policy that can be 
 * adopted in a peer. The types are used to create and select policies in order
 * to let each single peer have a different policy in the overlay.
 */
public enum SupplyingSchedulingType {
	/*
	 * NOTE that abstract methods (and custom values assigned to constants) must
	 * be defined at the end of the list of enum constants. It is also worth to
	 * notice that defining an abstract method is like overriding it in each 
	 * single constant of the enum.
	 */
	
	/**
	 * The peer will not grant its resources to other peers.
	 */
	NoSupplyingScheduling {
		// The factory returns a fresh policy on each call. `new` resolves to the imported class of
		// the same name because enum constants are fields, not types.
		public SupplyingSchedulingPolicy createSupplyingSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new NoSupplyingScheduling(managed_peer, scheduler);
		}
		// This is the only non-bartering supplying constant; the Favors and FIFO ones, QAware or
		// not, all return true.
		public boolean isBarteringStrategy() { return false; }
	},
	
	/**
	 * The peer will grant as quickly as possible the requests received by the 
	 * clients which granted the less amount of favors by itself in the past
	 * rounds (peers interactions).
	 */
	FavorsSupplyingScheduling {
		public SupplyingSchedulingPolicy createSupplyingSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new FavorsSupplyingScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer will grant in FIFO mode the requests received by the different
	 * clients within the supplying scheduling queue provided that different
	 * time windows are used in the supplying filtering policy.
	 */
	FIFOSupplyingScheduling {
		public SupplyingSchedulingPolicy createSupplyingSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new FIFOSupplyingScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * As FavorsSupplyingScheduling, but the supplying tasks are postponed
	 * while locally submitted tasks wait in the queue.
	 */
	QAwareFavorsSupplyingScheduling {
		public SupplyingSchedulingPolicy createSupplyingSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new QAwareFavorsSupplyingScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * As FIFOSupplyingScheduling, but the supplying tasks are postponed while
	 * locally submitted tasks wait in the queue.
	 */
	QAwareFIFOSupplyingScheduling {
		public SupplyingSchedulingPolicy createSupplyingSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new QAwareFIFOSupplyingScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	};
	
	/**
	 * This method returns a scheduling policy corresponding to the enumerative.
	 * 
	 * @param managed_peer Peer associated to the peer descriptor
	 * @param scheduler Scheduler of the peer managing running and waiting lists
	 * @return Supplying scheduling policy corresponding to the enumerative
	 * @throws GridException The method might cause the raise of exceptions
	 */
	public abstract SupplyingSchedulingPolicy createSupplyingSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException;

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
		// Label for the supplying scheduling choice, kept distinct from
		// PEER_SCHEDULING_CONSUMPTION_POLICY and PEER_SCHEDULING_LOCAL_POLICY.
		return "PEER_SCHEDULING_SUPPLYING_POLICY";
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
		// Starting at -1 with pre-increment yields, in declaration order, l[0]
		// "NoSupplyingScheduling", l[1] "FavorsSupplyingScheduling", l[2]
		// "FIFOSupplyingScheduling", l[3] "QAwareFavorsSupplyingScheduling" and l[4]
		// "QAwareFIFOSupplyingScheduling". Each is a name() value and is accepted by valueOf.
		String l[] = new String[values().length]; int i = -1;
		for ( SupplyingSchedulingType sst : values() )
			l[++i] = sst.name();
		return l;
	}
}
