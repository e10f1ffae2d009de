package lbg.peer.strategy.scheduling;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.strategy.scheduling.consumption.AdaptiveMC4ConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.AdaptiveTCoRConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.ConservativeTimeStrideConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.DataConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.FavorsConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.GrantsConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.MC4ConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.MCoSConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.MTBCConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.MTTCConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.NoConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.PerformanceConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.RandomConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.ReliableConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.ReliableMLConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.TCaRConsumptionScheduling;
import lbg.peer.strategy.scheduling.consumption.TCoRConsumptionScheduling;

/**
 * This enum defines the types of consumption scheduling policy that can be 
 * adopted in a peer. The types are used to create and select policies in order
 * to let each single peer have a different policy in the overlay.
 */
public enum ConsumptionSchedulingType {
	/*
	 * NOTE that abstract methods (and custom values assigned to constants) must
	 * be defined at the end of the list of enum constants. It is also worth to
	 * notice that defining an abstract method is like overriding it in each 
	 * single constant of the enum.
	 */

	/**
	 * The peer will not grant its resources to other peers.
	 */
	NoConsumptionScheduling {
		// The constant and the policy class share a name. Inside the body, `new` looks up a type,
		// and enum constants are fields rather than types, so this builds the imported class from
		// the consumption package. Each call returns a fresh policy bound to the given peer and
		// scheduler.
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new NoConsumptionScheduling(managed_peer, scheduler);
		}
		// This is the only consumption constant that answers false; every other constant declares
		// itself bartering. A new constant must supply both abstract methods, or the enum will not
		// compile.
		public boolean isBarteringStrategy() { return false; }
	},
	
	/**
	 * The peer extends a random amount of local resources, randomly selected 
	 * from the "HMA CPU" parameter defined in the PDP.
	 */
	RandomConsumptionScheduling {
		// From here on every factory has the same shape: one new instance per call, with the peer
		// and scheduler passed through unchanged.
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new RandomConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer extends more local resources to other peers if they provided a
	 * large data amount in the last peers interaction. 
	 */
	DataConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new DataConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer extends more local resources to other peers (clients) if it is
	 * time-paused and has less free MFLOPS.
	 */
	AdaptiveMC4ConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new AdaptiveMC4ConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer extends more local resources to other peers (clients) if it is
	 * time-paused and has less cancelled tasks.
	 */
	AdaptiveTCoRConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new AdaptiveTCoRConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer extends more local resources to other peers (clients) if it is
	 * time-paused and has a low average waiting time.
	 */
	ConservativeTimeStrideConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new ConservativeTimeStrideConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer will extend CPU power to other peers (clients) which received 
	 * the least favor from it in the past rounds (peers interactions). 
	 */
	FavorsConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new FavorsConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},

	/**
	 * The peer extends more local resources to other peers (clients) if in its 
	 * supplying queue there are many granted requests issued by peers which
	 * are not the same requesting the service.
	 */
	GrantsConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new GrantsConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer extends more local resources to other peers (clients) with side
	 * effects on MFLOPS remaining.
	 */
	MC4ConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new MC4ConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer extends more local resources to the clients that holds more in-
	 * progress remote tasks from other peers.
	 */
	MCoSConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new MCoSConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},

	/**
	 * The peer extends more local resources to other peers if their data barter
	 * exchange count received by itself is low. 
	 */
	MTBCConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new MTBCConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer extends more local resources to other clients which have cancel-
	 * led the least number of tasks outgoing over the overlay.
	 */
	MTTCConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new MTTCConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer extends more local resources to other peers if their performance
	 * is low, i.e. they have a low local reputation.
	 */
	PerformanceConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new PerformanceConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/** 
	 * The peer extends more local resources to other peers (clients) if they
	 * are considered differentially reliable.
	 */
	ReliableConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new ReliableConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer offloads each task to the supplier whose past interactions
	 * predict a success for it, and keeps the task back when none does.
	 */
	ReliableMLConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new ReliableMLConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer extends more local resources to the clients that have cancelled
	 * the least percentage of in-progress remote tasks from itself.
	 */
	TCaRConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new TCaRConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	},
	
	/**
	 * The peer extends more local resources to the clients that have completed
	 * the largest percentage of in-progress remote tasks from itself.
	 */
	TCoRConsumptionScheduling {
		public ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException {
			return new TCoRConsumptionScheduling(managed_peer, scheduler);
		}
		public boolean isBarteringStrategy() { return true; }
	};

	
	/**
	 * This method returns a scheduling policy corresponding to the enumerative.
	 * @param managed_peer Peer associated to the peer descriptor
	 * @param scheduler Scheduler of the peer managing waiting and running lists
	 * @return Resource scheduling policy corresponding to the enumerative
	 * @throws GridException The method might cause the raise of exceptions
	 */
	public abstract ConsumptionSchedulingPolicy createConsumptionSchedulingPolicy(Peer managed_peer, Scheduler scheduler) throws GridException;
	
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
		// Fixed label for the consumption policy choice. It differs from the labels of the other
		// scheduling enums, such as PEER_SCHEDULING_LOCAL_POLICY, so the setting of each policy
		// kind stays apart.
		return "PEER_SCHEDULING_CONSUMPTION_POLICY";
	}
	
	/**
	 * This method returns the number of constants defined in the enumerative.
	 * @return Number of constants defined in the enumerative
	 */
	public static int size() {
		// Counts every constant, 17 at present. values() builds a new array on each call.
		return values().length;
	}

	/**
	 * This method returns the list of labels of the constants defined in the
	 * enumerative
	 * @return List of constants labels
	 */
	public static String[] getPolicyLabels() {
		// The index starts at -1 and is pre-incremented, so the first label lands in slot 0 and
		// the last in slot size()-1. Labels follow declaration order, the same as ordinal(): l[0]
		// is "NoConsumptionScheduling" and l[16] is "TCoRConsumptionScheduling".
		String l[] = new String[values().length]; int i = -1;
		// Each label is the constant's name(), so valueOf accepts it unchanged. Renaming or
		// reordering constants changes the returned labels and their positions.
		for ( ConsumptionSchedulingType cst : values() )
			l[++i] = cst.name();
		return l;
	}
}
