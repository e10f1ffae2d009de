package lbg.peer.strategy.scheduling;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.strategy.scheduling.preemption.FIFOWaitingPreemption;
import lbg.peer.strategy.scheduling.preemption.FavorsWaitingPreemption;
import lbg.peer.strategy.scheduling.preemption.FullWaitingPreemption;
import lbg.peer.strategy.scheduling.preemption.NoPreemption;
import lbg.peer.strategy.scheduling.preemption.NoWaitingPreemption;

/**
 * This enum defines the types of supplying waiting preemption policy that can 
 * be adopted in a peer. The types are used to create and select policies in 
 * order to let each single peer have a different policy in the overlay.
 */
public enum SupplyingWaitingPreemptionType {
	/*
	 * NOTE that abstract methods (and custom values assigned to constants) must
	 * be defined at the end of the list of enum constants. It is also worth to
	 * notice that defining an abstract method is like overriding it in each 
	 * single constant of the enum.
	 */
	
	/**
	 * The peer will not preempt supporting tasks on waiting list.
	 */
	NoPreemption {
		// This is the same NoPreemption class used by SupplyingRunningPreemptionType, here built
		// from the peer alone. It must therefore also implement this interface and provide a
		// one-argument constructor.
		public SupplyingWaitingPreemptionPolicy createSupplyingWaitingPreemptionPolicy(Peer managed_peer) throws GridException {
			return new NoPreemption(managed_peer);
		}
		// Only NoPreemption returns false; NoWaitingPreemption is a separate constant and returns
		// true.
		public boolean isPreemptionStrategy() { return false; }
	},
	
	/**
	 * The peer will preempt supporting tasks only when they overcome the quota
	 * on waiting list (without having tasks running in a slot).
	 */
	NoWaitingPreemption {
		// Waiting preemption factories take no scheduler, unlike the running-list ones.
		public SupplyingWaitingPreemptionPolicy createSupplyingWaitingPreemptionPolicy(Peer managed_peer) throws GridException {
			return new NoWaitingPreemption(managed_peer);
		}
		public boolean isPreemptionStrategy() { return true; }
	},
	
	/**
	 * The peer will preempt supporting tasks depending solely on the favors 
	 * granted. If a new supporting task granted by a peer having an high level
	 * of favor, some other supporting task granted by peers with less favors
	 * are preempted.
	 */
	FavorsWaitingPreemption {
		public SupplyingWaitingPreemptionPolicy createSupplyingWaitingPreemptionPolicy(Peer managed_peer) throws GridException {
			return new FavorsWaitingPreemption(managed_peer);
		}
		public boolean isPreemptionStrategy() { return true; }
	},
	
	/**
	 * The peer will preempt all the supporting tasks from peers which do not
	 * satisfy the FIFO relation: the peers which submitted more requests in a 
	 * given time slot will be discouraged only if there are supporting requests
	 * suspended from some other peer in the supplying queue.
	 */
	FIFOWaitingPreemption {
		public SupplyingWaitingPreemptionPolicy createSupplyingWaitingPreemptionPolicy(Peer managed_peer) throws GridException {
			return new FIFOWaitingPreemption(managed_peer);
		}
		public boolean isPreemptionStrategy() { return true; }
	},
	
	/**
	 * The peer will preempt supporting tasks not depending on whatever scheduling
	 * policy. All the supporting tasks overcoming the quota both in running and
	 * waiting list are cancelled.
	 */
	FullWaitingPreemption {
		public SupplyingWaitingPreemptionPolicy createSupplyingWaitingPreemptionPolicy(Peer managed_peer) throws GridException {
			return new FullWaitingPreemption(managed_peer);
		}
		public boolean isPreemptionStrategy() { return true; }
	};
	
	
	/**
	 * This method returns a preemption policy corresponding to the enumerative.
	 * 
	 * @param managed_peer Peer associated to the peer descriptor
	 * @return Supplying preemption policy corresponding to the enumerative
	 * @throws GridException The method might cause the raise of exceptions
	 */
	public abstract SupplyingWaitingPreemptionPolicy createSupplyingWaitingPreemptionPolicy(Peer managed_peer) throws GridException;
	
	/**
	 * This method returns TRUE if the policy associated to the enumerative 
	 * implements a variable grace time in preempting the tasks on the marked
	 * acquired resources.   
	 * @return TRUE if the policy implements a variable grace time
	 */
	public abstract boolean isPreemptionStrategy();
	
	/**
	 * This method returns the PDP label associated to the policies. 
	 * @return Policy descriptive property label
	 */
	public final static String getPDPLabel() {
		// Label for the waiting-list preemption choice, distinct from the running-list label.
		return "PEER_PREEMPTION_SUPPLYING_WAITING_POLICY";
	}
	
	/**
	 * This method returns the number of constants defined in the enumerative.
	 * @return Number of constants defined in the enumerative
	 */
	public static int size() {
		return values().length;
	}

	/**
	 * This method returns the list of labels of the constants defined in the 
	 * enumerative.
	 * @return List of constants labels
	 */
	public static String[] getPolicyLabels() {
		// Pre-incrementing from -1 fills indices 0 to 4 in declaration order, from "NoPreemption"
		// to "FullWaitingPreemption". Of these labels only "NoPreemption" also appears in
		// SupplyingRunningPreemptionType, so that label alone does not tell which enum it came
		// from.
		String l[] = new String[values().length]; int i = -1;
		for ( SupplyingWaitingPreemptionType swpt : values() )
			l[++i] = swpt.name();
		return l;
	}
}
