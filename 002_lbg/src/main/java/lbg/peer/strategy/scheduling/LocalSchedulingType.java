package lbg.peer.strategy.scheduling;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.strategy.scheduling.local.NonpreemptiveLocalScheduling;
import lbg.peer.strategy.scheduling.local.PreemptiveLocalScheduling;

/**
 * This enum defines the types of local scheduling policy that can be 
 * adopted in a peer. The types are used to create and select policies in order
 * to let each single peer have a different policy in the overlay.
 */
public enum LocalSchedulingType {
	/*
	 * NOTE that abstract methods (and custom values assigned to constants) must
	 * be defined at the end of the list of enum constants. It is also worth to
	 * notice that defining an abstract method is like overriding it in each 
	 * single constant of the enum.
	 */
	
	/**
	 * The peer will execute local tasks only when there is no pending supportin-
	 * gs (non-preemptive scheduling).
	 */
	NonpreemptiveLocalScheduling {
		// The constant shares its name with the imported policy class. `new` resolves to that
		// class because enum constants are not types, and a fresh policy is built on each call.
		public LocalSchedulingPolicy createLocalSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new NonpreemptiveLocalScheduling(managed_peer, scheduler);
		}
		// Only this constant returns false; PreemptiveLocalScheduling is the sole preemptive local
		// policy.
		public boolean isPreemptionStrategy() { return false; }
	},
	
	/**
	 * The peer will fill the local waiting list independently of the supportin-
	 * gs (preemptive scheduling). This mechanism supports implementing prefer-
	 * ence mechanisms between local and remote tasks by using the preemption.
	 */
	PreemptiveLocalScheduling {
		public LocalSchedulingPolicy createLocalSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new PreemptiveLocalScheduling(managed_peer, scheduler);
		}
		public boolean isPreemptionStrategy() { return true; }
	};
	
	/**
	 * This method returns a scheduling policy corresponding to the enumerative.
	 * 
	 * @param managed_peer Peer associated to the peer descriptor
	 * @param scheduler Scheduler of the peer managing waiting and running lists
	 * @return Resources scheduling policy corresponding to the enumerative
	 * @throws GridException The method might cause the raise of exceptions
	 */
	public abstract LocalSchedulingPolicy createLocalSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException;
	
	/**
	 * This method returns TRUE if the policy associated to the enumerative 
	 * implements a preemptive scheduling of the local tasks.   
	 * @return TRUE if the policy implements a preemptive scheduling
	 */
	public abstract boolean isPreemptionStrategy();
	
	/**
	 * This method returns the PDP label associated to the policies. 
	 * @return Policy descriptive property label
	 */
	public final static String getPDPLabel() {
		return "PEER_SCHEDULING_LOCAL_POLICY";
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
	 * enumerative
	 * @return List of constants labels
	 */
	public static String[] getPolicyLabels() {
		// Pre-incrementing from -1 fills slots 0 and 1 in declaration order:
		// "NonpreemptiveLocalScheduling", then "PreemptiveLocalScheduling". Labels are name()
		// values, so they pass straight to valueOf.
		String l[] = new String[values().length]; int i = -1;
		for ( LocalSchedulingType lst : values() )
			l[++i] = lst.name();
		return l;
	}
}
