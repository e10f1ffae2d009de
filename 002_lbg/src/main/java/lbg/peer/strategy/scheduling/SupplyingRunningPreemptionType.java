package lbg.peer.strategy.scheduling;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.strategy.scheduling.preemption.AdaptivePreemption;
import lbg.peer.strategy.scheduling.preemption.AdaptivePreemptionGrace1;
import lbg.peer.strategy.scheduling.preemption.AdaptivePreemptionGrace10;
import lbg.peer.strategy.scheduling.preemption.AdaptivePreemptionGrace2;
import lbg.peer.strategy.scheduling.preemption.AdaptivePreemptionGrace5;
import lbg.peer.strategy.scheduling.preemption.FullCancellation;
import lbg.peer.strategy.scheduling.preemption.FullPreemption;
import lbg.peer.strategy.scheduling.preemption.LimitedCancellation;
import lbg.peer.strategy.scheduling.preemption.LimitedPreemption;
import lbg.peer.strategy.scheduling.preemption.NoPreemption;

/**
 * This enum defines the types of local supplying preemption policy that can be 
 * adopted in a peer. The types are used to create and select policies in order
 * to let each single peer have a different policy in the overlay.
 */
public enum SupplyingRunningPreemptionType {
	/*
	 * NOTE that abstract methods (and custom values assigned to constants) must
	 * be defined at the end of the list of enum constants. It is also worth to
	 * notice that defining an abstract method is like overriding it in each 
	 * single constant of the enum.
	 */
	
	/**
	 * The peer will not preempt supporting tasks on running list.
	 */
	NoPreemption {
		// The NoPreemption class is shared with SupplyingWaitingPreemptionType, which builds it
		// from the peer alone. For both factories to compile, it must implement both preemption
		// interfaces and offer both constructors. Here it also receives the scheduler.
		public SupplyingRunningPreemptionPolicy createSupplyingRunningPreemptionPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new NoPreemption(managed_peer, scheduler);
		}
		// Only NoPreemption returns false here; every limited, full, cancellation and adaptive
		// variant returns true.
		public boolean isPreemptionStrategy() { return false; }
	},
	
	/**
	 * The peer will preempt supporting tasks only when they overcome the quota
	 * on running list and a new supporting is incoming to the peer supplying
	 * scheduler. The time interval for which a supporting task could survive 
	 * in the running list is limited to a grace time (i.e. if a supporting task
	 * being preempted, such remains in the list for a given grace time and then
	 * inhibited).
	 */
	LimitedPreemption {
		// Each factory returns a new instance per call. Constants share names with their classes,
		// and `new` resolves to the imported type because enum constants are not types.
		public SupplyingRunningPreemptionPolicy createSupplyingRunningPreemptionPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new LimitedPreemption(managed_peer, scheduler);
		}
		public boolean isPreemptionStrategy() { return true; }
	},
	
	/**
	 * The peer will preempt supporting tasks only when they overcome the quota
	 * on running list and a new supporting is incoming to the peer supplying
	 * scheduler. The time interval for which a supporting task could survive
	 * in the running list is unlimited. 
	 */
	FullPreemption {
		public SupplyingRunningPreemptionPolicy createSupplyingRunningPreemptionPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new FullPreemption(managed_peer, scheduler);
		}
		public boolean isPreemptionStrategy() { return true; }
	},
	
	/**
	 * The peer will preempt supporting tasks only when they overcome the quota
	 * on running list and a new supporting is incoming to the peer supplying
	 * scheduler. The time interval for which a supporting task could survive
	 * in the running list is limited to a grace time (i.e. if a supporting task
	 * being preempted, such remains in the list for a given grace time and then
	 * each enabled supplier policy could demand the KILLING to the preempted
	 * task).
	 */
	LimitedCancellation {
		public SupplyingRunningPreemptionPolicy createSupplyingRunningPreemptionPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new LimitedCancellation(managed_peer, scheduler);
		}
		public boolean isPreemptionStrategy() { return true; }
	},
	
	/**
	 * The peer will preempt supporting tasks only when they overcome the quota
	 * on running list and a new supporting is incoming to the peer supplying
	 * scheduler. The time interval for which a supporting task could survive
	 * in the running list is unlimited, but there are possibilities to kill the
	 * tasks using each enabled supplier policy.
	 */
	FullCancellation {
		public SupplyingRunningPreemptionPolicy createSupplyingRunningPreemptionPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new FullCancellation(managed_peer, scheduler);
		}
		public boolean isPreemptionStrategy() { return true; }
	},

	/**
	 * The peer implements an adaptive preemption policy to preempt/resume the 
	 * supporting tasks by using a variable grace time, which depends on the 
	 * interval between the preemption/resuming that occurred in the past and
	 * in turn the number of preemption. This policy actively avoid that a task
	 * spends all the time being preempted and resumed during the execution.
	 */
	AdaptivePreemption {
		public SupplyingRunningPreemptionPolicy createSupplyingRunningPreemptionPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new AdaptivePreemption(managed_peer, scheduler);
		}
		public boolean isPreemptionStrategy() { return true; }
	},

	/**
	 * The peer is set to support the adaptive preemption policy with grace time
	 * multiplied by a factor 1.
	 * @see AdaptivePreemption.java
	 */
	AdaptivePreemptionGrace1 {
		// The grace factor is not passed from here: each factor has its own class. Another factor
		// therefore needs both a new class and a new constant.
		public SupplyingRunningPreemptionPolicy createSupplyingRunningPreemptionPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new AdaptivePreemptionGrace1(managed_peer, scheduler);
		}
		public boolean isPreemptionStrategy() { return true; }
	},

	/**
	 * The peer is set to support the adaptive preemption policy with grace time
	 * multiplied by a factor 2.
	 * @see AdaptivePreemption.java
	 */
	AdaptivePreemptionGrace2 {
		public SupplyingRunningPreemptionPolicy createSupplyingRunningPreemptionPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new AdaptivePreemptionGrace2(managed_peer, scheduler);
		}
		public boolean isPreemptionStrategy() { return true; }
	},

	/**
	 * The peer is set to support the adaptive preemption policy with grace time
	 * multiplied by a factor 5.
	 * @see AdaptivePreemption.java
	 */
	AdaptivePreemptionGrace5 {
		public SupplyingRunningPreemptionPolicy createSupplyingRunningPreemptionPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new AdaptivePreemptionGrace5(managed_peer, scheduler);
		}
		public boolean isPreemptionStrategy() { return true; }
	},
	
	/**
	 * The peer is set to support the adaptive preemption policy with grace time
	 * multiplied by a factor 10.
	 * @see AdaptivePreemption.java
	 */
	AdaptivePreemptionGrace10 {
		public SupplyingRunningPreemptionPolicy createSupplyingRunningPreemptionPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new AdaptivePreemptionGrace10(managed_peer, scheduler);
		}
		public boolean isPreemptionStrategy() { return true; }
	};
	
	
	/**
	 * This method returns a preemption policy corresponding to the enumerative.
	 * 
	 * @param managed_peer Peer associated to the peer descriptor
	 * @param scheduler Scheduler of the peer managing waiting and running lists
	 * @return Supplying preemption policy corresponding to the enumerative
	 * @throws GridException The method might cause the raise of exceptions
	 */
	public abstract SupplyingRunningPreemptionPolicy createSupplyingRunningPreemptionPolicy(Peer managed_peer, Scheduler scheduler) throws GridException;
	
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
		// Label for the running-list preemption choice. It differs from
		// PEER_PREEMPTION_SUPPLYING_WAITING_POLICY, which selects the waiting-list counterpart.
		return "PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY";
	}
	
	/**
	 * This method returns the number of constants defined in the enumerative.
	 * @return Number of constants defined in the enumerative
	 */
	public static int size() {
		// Ten constants at present.
		return values().length;
	}

	/**
	 * This method returns the list of labels of the constants defined in the 
	 * enumerative.
	 * @return List of constants labels
	 */
	public static String[] getPolicyLabels() {
		// Pre-incrementing from -1 fills indices 0 to 9 in declaration order: l[0] "NoPreemption",
		// l[5] "AdaptivePreemption", l[9] "AdaptivePreemptionGrace10". Labels are name() values
		// and so are valid input to valueOf.
		String l[] = new String[values().length]; int i = -1;
		for ( SupplyingRunningPreemptionType srpt : values() )
			l[++i] = srpt.name();
		return l;
	}
}
