package lbg.simulator;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.negotiator.Negotiator;
import lbg.peer.core.negotiator.NegotiatorControlFlags;
import lbg.peer.core.negotiator.NegotiatorController;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.core.scheduler.SchedulerControlFlags;
import lbg.peer.core.scheduler.SchedulerController;

/**
 * Stands, in a simulation, for the daemon threads of the live controllers. The simulated
 * Negotiator and Scheduler controllers only notify it that their Peer has a pending run; the
 * Simulator then asks it to run them, once the Events of a tick have been handled, and to
 * process the Peers' periodic self-events.
 *
 * Notifications are only recorded, so they may arrive while the grid is being built, before the
 * Peers are set. Pending runs are carried out in Peer index order, which keeps a simulation
 * reproducible from its seed.
 */
public class EnvironmentController {
	private final int peer_count;
	private final Negotiator[] negotiators;
	private final Scheduler[] schedulers;
	/** Controllers that notified a pending run, kept for getAndResetControlFlags */
	private final NegotiatorController[] negotiator_ctrlrs;
	private final SchedulerController[] scheduler_ctrlrs;
	private final boolean[] pending_negotiation;
	private final boolean[] pending_scheduling;
	private final NegotiatorControlFlags negotiator_flags;
	private final SchedulerControlFlags scheduler_flags;
	private Peer[] peers;

	/**
	 * Constructor
	 * 
	 * @param peer_count
	 *            number of Peers in the simulation, indexed 0..peer_count-1
	 * @throws GridException
	 *             if the count is not positive
	 */
	public EnvironmentController(int peer_count) throws GridException {
		if (peer_count < 1)
			throw new GridException("EnvironmentController(): illegal Peer count");
		this.peer_count = peer_count;
		negotiators = new Negotiator[peer_count];
		schedulers = new Scheduler[peer_count];
		negotiator_ctrlrs = new NegotiatorController[peer_count];
		scheduler_ctrlrs = new SchedulerController[peer_count];
		pending_negotiation = new boolean[peer_count];
		pending_scheduling = new boolean[peer_count];
		negotiator_flags = new NegotiatorControlFlags();
		scheduler_flags = new SchedulerControlFlags();
		peers = null;
	}

	/**
	 * Registers the Negotiator and Scheduler of a Peer
	 * 
	 * @param sim_idx
	 *            the Peer's index in the simulation
	 * @throws GridException
	 *             if the index is out of range, an argument is null or the slot is already set
	 */
	public synchronized void setNegotiatorAndScheduler(int sim_idx, Negotiator negotiator, Scheduler scheduler) throws GridException {
		checkIndex(sim_idx);
		if (negotiator == null)
			throw new GridException("setNegotiatorAndScheduler(): illegal Negotiator");
		if (scheduler == null)
			throw new GridException("setNegotiatorAndScheduler(): illegal Scheduler");
		if (negotiators[sim_idx] != null || schedulers[sim_idx] != null)
			throw new GridException("setNegotiatorAndScheduler(): Peer " + sim_idx + " already set");
		negotiators[sim_idx] = negotiator;
		schedulers[sim_idx] = scheduler;
	}

	/**
	 * Sets the Peers, once they have all been built
	 * 
	 * @param peers
	 *            the Peers, in simulation index order
	 * @throws GridException
	 *             if the array does not hold exactly peer_count Peers, or they are set already
	 */
	public synchronized void setPeers(Peer[] peers) throws GridException {
		if (this.peers != null)
			throw new GridException("setPeers(): Peers already set");
		if (peers == null || peers.length != peer_count)
			throw new GridException("setPeers(): illegal Peers set");
		for (int p = 0; p < peer_count; p++) {
			if (peers[p] == null)
				throw new GridException("setPeers(): illegal Peer " + p);
		}
		this.peers = peers.clone();
	}

	/**
	 * Records that a Peer has a pending negotiation run
	 */
	public synchronized void notifyEnvironmentController(int peer_int_id, NegotiatorController ctrlr) throws GridException {
		checkIndex(peer_int_id);
		if (ctrlr == null)
			throw new GridException("notifyEnvironmentController(): illegal Negotiator Controller");
		negotiator_ctrlrs[peer_int_id] = ctrlr;
		pending_negotiation[peer_int_id] = true;
	}

	/**
	 * Records that a Peer has a pending scheduling run
	 */
	public synchronized void notifyEnvironmentController(int peer_int_id, SchedulerController ctrlr) throws GridException {
		checkIndex(peer_int_id);
		if (ctrlr == null)
			throw new GridException("notifyEnvironmentController(): illegal Scheduler Controller");
		scheduler_ctrlrs[peer_int_id] = ctrlr;
		pending_scheduling[peer_int_id] = true;
	}

	/**
	 * @return true if some Peer has a pending scheduling or negotiation run
	 */
	public synchronized boolean canScheduleAndNegotiate() {
		for (int p = 0; p < peer_count; p++) {
			if (pending_scheduling[p] || pending_negotiation[p])
				return true;
		}
		return false;
	}

	/**
	 * Carries out one pass of the pending runs: for each Peer in index order, one scheduling run
	 * and then one negotiation run, as the live controllers' threads do for one wake-up. A run
	 * that notifies a Peer further on in the order is carried out in the same pass; the other
	 * notifications wait for the next pass, at the next tick.
	 * 
	 * @throws GridException
	 *             if the Peers are not set or a run fails
	 */
	public synchronized void scheduleAndNegotiate() throws GridException {
		if (peers == null)
			throw new GridException("scheduleAndNegotiate(): Peers not set");
		for (int p = 0; p < peer_count; p++) {
			if (pending_scheduling[p]) {
				pending_scheduling[p] = false;
				runScheduler(p);
			}
			if (pending_negotiation[p]) {
				pending_negotiation[p] = false;
				runNegotiator(p);
			}
		}
	}

	/**
	 * Processes the self-events of every Peer, as the live self-event processor does each second
	 * 
	 * @throws GridException
	 *             if the Peers are not set or the processing fails
	 */
	public synchronized void processSelfEvents() throws GridException {
		if (peers == null)
			throw new GridException("processSelfEvents(): Peers not set");
		for (int p = 0; p < peer_count; p++) {
			peers[p].processSelfEvents();
		}
	}

	private void runScheduler(int p) throws GridException {
		SchedulerController ctrlr = scheduler_ctrlrs[p];
		if (schedulers[p] == null)
			throw new GridException("scheduleAndNegotiate(): no Scheduler for Peer " + p);
		// A run that an earlier one already took the flags of is skipped.
		if (!ctrlr.couldSchedule())
			return;
		ctrlr.getAndResetControlFlags(scheduler_flags);
		try {
			synchronized (peers[p].rms()) {
				schedulers[p].schedule(scheduler_flags);
			}
		}
		finally {
			scheduler_flags.clear();
		}
	}

	private void runNegotiator(int p) throws GridException {
		NegotiatorController ctrlr = negotiator_ctrlrs[p];
		if (negotiators[p] == null)
			throw new GridException("scheduleAndNegotiate(): no Negotiator for Peer " + p);
		if (!ctrlr.couldNegotiate())
			return;
		ctrlr.getAndResetControlFlags(negotiator_flags);
		try {
			synchronized (peers[p].rms()) {
				negotiators[p].negotiate(negotiator_flags);
			}
		}
		finally {
			negotiator_flags.clear();
		}
	}

	private void checkIndex(int sim_idx) throws GridException {
		if (sim_idx < 0 || sim_idx >= peer_count)
			throw new GridException("EnvironmentController: illegal Peer index " + sim_idx);
	}
}
