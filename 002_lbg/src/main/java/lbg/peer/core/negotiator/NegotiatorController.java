/*
 * Base class that records which negotiation work is pending for a peer and triggers the subclass's
 * wake-up mechanism. The activate methods raise a pending flag and then call awakeNegotiator. The
 * consumer later calls couldNegotiate and getAndResetControlFlags to take the pending work. All
 * flag access is synchronized on the controller, so a flag raised during a round stays set for the
 * next take and is not lost.
 */
package lbg.peer.core.negotiator;

import lbg.common.exception.GridException;
import lbg.peer.Peer;

public abstract class NegotiatorController {
	//--> constants/data
	private Peer managed_peer;
	private boolean gen_supplying_requests_flag;
	private boolean eval_supplying_requests_flag;
	//<-- constants/data

	//--> access entries

	//constructors
	public NegotiatorController(Peer managed_peer) throws GridException {
		if(managed_peer == null)
			throw new GridException("NegotiatorController(): illegal Peer");
		this.managed_peer = managed_peer;
		gen_supplying_requests_flag = false;
		eval_supplying_requests_flag = false;
	}

	//toString() method
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[NegotiatorController ");
		sb.append(managed_peer.id());
		sb.append("]");
		return sb.toString();
	}

	//data handlers
	public synchronized void activateSupplyingRequestsGeneration() throws GridException {
		// The flag is set before awakeNegotiator is called; this matters for
		// SimulatedNegotiatorController, whose awakeNegotiator throws when couldNegotiate is
		// false.
		gen_supplying_requests_flag = true;
		awakeNegotiator();
	}

	public synchronized void activateSupplyingRequestsEvaluation() throws GridException {
		eval_supplying_requests_flag = true;
		awakeNegotiator();
	}

	public synchronized boolean couldNegotiate() {
		return (gen_supplying_requests_flag || eval_supplying_requests_flag);
	}

	//merges the pending flags into ctrl_flags, then resets them
	public synchronized void getAndResetControlFlags(NegotiatorControlFlags ctrl_flags) {
		// Merging instead of overwriting keeps any flag the caller had already set in ctrl_flags,
		// and resetting inside the same synchronized call means a flag raised afterwards waits for
		// the next take.
		ctrl_flags.setFlagsIfTrue(gen_supplying_requests_flag, eval_supplying_requests_flag);
		gen_supplying_requests_flag = false;
		eval_supplying_requests_flag = false;
	}

	public abstract void awakeNegotiator() throws GridException;

	//<-- access entries
}
