/*
 * Peer variant for simulation. After the base constructor builds every module, it checks the
 * environment controller and index and registers this peer's negotiator and scheduler with the
 * controller under that index. It provides no data manager and no logger; both getters return
 * null.
 */
package lbg.peer;

import java.util.logging.Logger;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.config.PeerBasicConfiguration;
import lbg.peer.config.PeerDataConfiguration;
import lbg.peer.config.PeerNetworkConfiguration;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.core.ControllerFactory;
import lbg.peer.service.PeerServiceFactory;
import lbg.protocol.data.GridDataManager;
import lbg.searchengine.service.SearchEngineHandle;
import lbg.simulator.EnvironmentController;

/**
 * Represents a simulated Peer, whose Negotiator and Scheduler are registered with the simulation Environment Controller.
 * It has no data manager and no logger.
 */

public class SimulatedPeer extends Peer {

  /**
   * The checks run after the super call, so all base modules are already built when an invalid
   * controller or index is rejected.
   */
  public SimulatedPeer(PeerBasicConfiguration peer_basic_config, PeerNetworkConfiguration peer_network_config, PeerDataConfiguration peer_data_config, PeerStrategyConfiguration peer_strategy_config, PeerServiceFactory peer_service_factory, ControllerFactory ctrlr_factory, SearchEngineHandle se_handle, EnvironmentController env_ctrlr, int sim_idx) throws GridException {
    super(peer_basic_config, peer_network_config, peer_data_config, peer_strategy_config, peer_service_factory, ctrlr_factory, se_handle);
    if( env_ctrlr == null ) {
      throw new GridException("SimulatedPeer(): illegal Environment Controller");
    }
    // Index zero is accepted; any negative index throws GridException.
    if( sim_idx < 0 ) {
      throw new GridException("SimulatedPeer(): illegal Peer simulator index");
    }
    env_ctrlr.setNegotiatorAndScheduler(sim_idx, this.negotiator, this.scheduler);
  }

  /* --- Inherited Object Methods --- */

  @Override
  public String toString() {
    return CommonStringHandling.replaceTag(super.toString(), "[Peer", "[SimulatedPeer");
  }

  /* --- Inherited Peer Methods --- */

  @Override
  public GridDataManager gdm() {
    // Returning null makes Peer.toString skip the data manager section.
    return null;
  }

  @Override
  public Logger logger() {
    // Callers get null, so any logging through logger() must handle a null result for simulated
    // peers.
    return null;
  }
  
}
