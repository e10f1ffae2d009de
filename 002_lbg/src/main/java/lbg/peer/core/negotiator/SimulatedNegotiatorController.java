/*
 * Simulation-mode negotiator controller that does not run a thread of its own. On each wake-up it
 * reports to the EnvironmentController, passing the peer's numeric index and this controller, so
 * the simulator can schedule the negotiation. The index is parsed once, in the constructor, by
 * dropping the base-name prefix from the peer id.
 */
package lbg.peer.core.negotiator;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;
import lbg.simulator.EnvironmentController;

public class SimulatedNegotiatorController extends NegotiatorController {
	//--> constants/data
	private final EnvironmentController env_ctrlr;
	private final int peer_int_id;
	//<-- constants/data

	//--> access entries

	//constructors
	public SimulatedNegotiatorController(Peer managed_peer,
			EnvironmentController env_ctrlr,
			String PEER_BASE_NAME) throws GridException {
		super(managed_peer);
		if(LightweightBarteringGrid.getMode() == VirtualizationLevel.LIVE_MODE)
			throw new GridException("SimulatedNegotiatorController(): unsupported mode");
		if(env_ctrlr == null)
			throw new GridException("SimulatedNegotiatorController(): illegal EnvironmentController");
		if(PEER_BASE_NAME == null)
			throw new GridException("SimulatedNegotiatorController(): illegal Peer base name");
		this.env_ctrlr = env_ctrlr;
		// The first PEER_BASE_NAME.length() characters are dropped without checking that they
		// match. With base name "peer" and id "peer12" the rest, "12", gives 12. A non-numeric
		// rest makes parseInt throw NumberFormatException, and an id shorter than the base name
		// makes substring throw.
		peer_int_id = Integer.parseInt(managed_peer.id().substring(PEER_BASE_NAME.length()));
	}

	//toString() method
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(CommonStringHandling.replaceTag(super.toString(), "[NegotiatorController]", "[SimulatedNegotiatorController]"));
		return sb.toString();
	}

	//data handlers
	@Override
	public synchronized void awakeNegotiator() throws GridException {
		// Pending work is required here; the activate methods set a flag before calling in, so the
		// exception marks a call made with nothing pending.
		if(couldNegotiate()) {
			//hand the negotiation run over to the Environment Controller
			env_ctrlr.notifyEnvironmentController(peer_int_id, this);
		}
		else throw new GridException("awakeNegotiator(): could not negotiate, why did you awake me ?");
	}

	//<-- access entries
}
