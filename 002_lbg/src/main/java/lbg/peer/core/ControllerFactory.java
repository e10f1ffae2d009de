/*
 * Builds the scheduler and negotiator controllers for a peer, picking live or simulated versions
 * from the global mode returned by LightweightBarteringGrid.getMode(). Each constructor serves one
 * mode and refuses the other. The no-argument one is for LIVE_MODE and leaves the simulation
 * fields null, while the two-argument one stores the EnvironmentController and peer base name that
 * simulated controllers need. The create methods check the mode again on every call, so the mode
 * has to stay the same between building the factory and using it, or a simulated controller would
 * receive the null fields.
 */
package lbg.peer.core;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.core.negotiator.LiveNegotiatorController;
import lbg.peer.core.negotiator.Negotiator;
import lbg.peer.core.negotiator.NegotiatorController;
import lbg.peer.core.negotiator.SimulatedNegotiatorController;
import lbg.peer.core.scheduler.LiveSchedulerController;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.core.scheduler.SchedulerController;
import lbg.peer.core.scheduler.SimulatedSchedulerController;
import lbg.simulator.EnvironmentController;

public class ControllerFactory {
	//--> constants/data
	private EnvironmentController env_ctrlr;
	private String PEER_BASE_NAME;
	//<-- constants/data

	//--> access entries

	//constructors
	//LIVE_MODE
	public ControllerFactory() throws GridException {
		// Only SIM_MODE is refused here, so any other mode value gets through; LIVE_MODE is the
		// case this constructor is for.
		if(LightweightBarteringGrid.getMode() == VirtualizationLevel.SIM_MODE)
			throw new GridException("ControllerFactory(): unsupported mode");
		env_ctrlr = null;
		PEER_BASE_NAME = null;
	}

	//SIM_MODE
	public ControllerFactory(EnvironmentController env_ctrlr,
			String PEER_BASE_NAME) throws GridException {
		if(LightweightBarteringGrid.getMode() == VirtualizationLevel.LIVE_MODE)
			throw new GridException("ControllerFactory(): unsupported mode");
		if(env_ctrlr == null)
			throw new GridException("ControllerFactory(): illegal Environment Controller");
		if(PEER_BASE_NAME == null)
			throw new GridException("ControllerFactory(): illegal Peer base name");
		this.env_ctrlr = env_ctrlr;
		this.PEER_BASE_NAME = PEER_BASE_NAME;
	}

	//toString() method
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[ControllerFactory]");
		return sb.toString();
	}

	//data handlers
	public synchronized SchedulerController createSchedulerController(Peer peer,
			Scheduler scheduler) throws GridException {
		if(peer == null) throw new GridException("createSchedulerController(): illegal Peer");
		if(scheduler == null) throw new GridException("createSchedulerController(): illegal Scheduler");
		// In LIVE_MODE the peer and scheduler are passed on. In SIM_MODE the scheduler is checked
		// but not passed, and the simulated controller gets the environment controller and base
		// name instead.
		switch(LightweightBarteringGrid.getMode()) {
		case LIVE_MODE:
			return new LiveSchedulerController(peer, scheduler);
		case SIM_MODE:
			return new SimulatedSchedulerController(peer, env_ctrlr, PEER_BASE_NAME);
		default:
			throw new GridException("createSchedulerController(): unsupported mode");
		}
	}

	public synchronized NegotiatorController createNegotiatorController(Peer peer,
			Negotiator negotiator) throws GridException {
		// Unlike createSchedulerController, this method does no null checks of its own; a null
		// peer is rejected by the NegotiatorController constructor, and a null negotiator by
		// LiveNegotiatorController.
		switch(LightweightBarteringGrid.getMode()) {
		case LIVE_MODE:
			return new LiveNegotiatorController(peer, negotiator);
		case SIM_MODE:
			return new SimulatedNegotiatorController(peer, env_ctrlr, PEER_BASE_NAME);
		default:
			throw new GridException("createSchedulerController(): unsupported mode");
		}
	}

	//<-- access entries
}
