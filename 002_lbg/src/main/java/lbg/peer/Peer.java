/*
 * Holds the core modules of a peer node and the periodic logic that drives them. The constructor
 * rejects any null argument with GridException, then builds the modules in dependency order:
 * search engine client, strategy descriptor, register, then negotiator and scheduler from the
 * strategy. After those come the resource, queue and execution managers, the two controllers from
 * the factory, and last the peer service. Each module receives this peer. Subclasses supply gdm
 * and logger. processSelfEvents is the time-driven tick: under the resource manager's lock it
 * refreshes queue statistics and handles timed-out tasks. It then wakes scheduler and negotiator
 * controllers according to the neighborhood negotiation profile.
 */
package lbg.peer;

import java.util.logging.Logger;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.peer.config.PeerBasicConfiguration;
import lbg.peer.config.PeerDataConfiguration;
import lbg.peer.config.PeerNetworkConfiguration;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.core.ControllerFactory;
import lbg.peer.core.negotiator.Negotiator;
import lbg.peer.core.negotiator.NegotiatorController;
import lbg.peer.core.qms.QueueManager;
import lbg.peer.core.rms.ResourceManager;
import lbg.peer.core.scheduler.ISchedulerStats;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.core.scheduler.SchedulerController;
import lbg.peer.core.xms.ExecutionManager;
import lbg.peer.register.NeighborhoodNegotiationProfile;
import lbg.peer.register.PeerRegister;
import lbg.peer.service.PeerService;
import lbg.peer.service.PeerServiceFactory;
import lbg.peer.strategy.StrategyDescriptor;
import lbg.protocol.data.GridDataManager;
import lbg.searchengine.SearchEngineClient;
import lbg.searchengine.SearchEngineClientFactory;
import lbg.searchengine.service.SearchEngineHandle;

/**
 * Represents a generic Peer node in the system. A Peer is a service that receives and initiates requests, and handles them using its local
 * resources. When necessary, the Peer may exchange barters with other Peers to enhance and improve its local processing of requests.
 */

public abstract class Peer {

  /* --- Private Members --- */

  private final String id;
  /**
   * Not final, but in the code shown they are assigned only in the constructor.
   */
  private PeerBasicConfiguration peer_basic_config;
  private PeerNetworkConfiguration peer_network_config;
  private PeerDataConfiguration peer_data_config;
  private PeerStrategyConfiguration peer_strategy_config;
  private SearchEngineClient se_client;
  private ResourceManager rms;
  private QueueManager qms;
  private ExecutionManager xms;
  private PeerRegister register;
  private StrategyDescriptor strategy;
  /**
   * Package-private so SimulatedPeer can pass the exact negotiator and scheduler instances to the
   * environment controller.
   */
  Negotiator negotiator;
  Scheduler scheduler;
  private PeerService peer_service;
  private SchedulerController scheduler_controller;
  private NegotiatorController negotiator_controller;

  /**
   * Package-private, so only classes in lbg.peer can subclass or construct a peer. Each null
   * argument is rejected with its own message before any field is set.
   */
  Peer(PeerBasicConfiguration peer_basic_config, PeerNetworkConfiguration peer_network_config, PeerDataConfiguration peer_data_config, PeerStrategyConfiguration peer_strategy_config, PeerServiceFactory peer_service_factory, ControllerFactory ctrlr_factory, SearchEngineHandle se_handle) throws GridException {
    if( peer_basic_config == null ) {
      throw new GridException("Peer(): illegal Peer Basic Configuration");
    }
    if( peer_network_config == null ) {
      throw new GridException("Peer(): illegal Peer Network configuration");
    }
    if( peer_data_config == null ) {
      throw new GridException("Peer(): illegal Peer Data configuration");
    }
    if( peer_strategy_config == null ) {
      throw new GridException("Peer(): illegal Peer Strategy configuration");
    }
    if( peer_service_factory == null ) {
      throw new GridException("Peer(): illegal Peer service factory");
    }
    if( ctrlr_factory == null ) {
      throw new GridException("Peer(): illegal Controller Factory");
    }
    if( se_handle == null ) {
      throw new GridException("Peer(): illegal Search Engine handle");
    }
    // Load initial basic configuration
    this.id = peer_basic_config.PEER_ID();
    this.peer_basic_config = peer_basic_config;
    this.peer_network_config = peer_network_config;
    this.peer_data_config = peer_data_config;
    this.peer_strategy_config = peer_strategy_config;
    // Initialize core modules
    this.se_client = SearchEngineClientFactory.createSearchEngineClient(se_handle, null, peer_basic_config.SEARCH_TIMEOUT);
    // Order matters: the register needs the strategy, the scheduler needs the negotiator, and the
    // controllers need both. Modules receive "this" while construction is still running, so
    // getters for fields assigned later still return null at that point. Subclass fields such as
    // LivePeer's data manager are not yet set either.
    this.strategy = new StrategyDescriptor(this, peer_strategy_config);
    this.register = new PeerRegister(this, this.strategy, peer_strategy_config);
    this.negotiator = this.strategy.createNegotiator();
    this.scheduler = this.strategy.createScheduler(this.negotiator);
    this.rms = new ResourceManager(this, peer_data_config.PEER_STORAGE_AFFINITY(), peer_data_config.PEER_DATA_REPLICATION(), peer_data_config.PEER_IDLE_REPLICATION_RATIO(), peer_strategy_config.PEER_PSUFFERAGE());
    // The queue manager is bound to the same scheduler instance that the scheduler controller
    // wraps below.
    this.qms = new QueueManager( this, this.scheduler, peer_data_config.PEER_TTG_POLICY());
    this.xms = new ExecutionManager(this, peer_strategy_config.CONSUMPTION_TIMEOUT());
    this.negotiator_controller = ctrlr_factory.createNegotiatorController(this, this.negotiator);
    this.scheduler_controller = ctrlr_factory.createSchedulerController(this, this.scheduler);
    // The peer service is created last, after every module it might reach through this peer
    // exists.
    this.peer_service = peer_service_factory.createPeerService(this);
  }

  /* --- Inherited Object Methods --- */

  @Override
  public String toString() {
    // Sections are separated by the same two-line arrow marker. The data manager section is
    // included only when gdm() is non-null, so a simulated peer's dump omits it. The controllers
    // are not printed.
    StringBuilder sb;
    // Use StringBuilder to mitigate data copy overhead
    sb = new StringBuilder();
    // Add this Peer ID to result
    sb.append("[Peer ");
    sb.append(this.id);
    sb.append("]");
    sb.append("\n  ->  \n  ->  ");
    sb.append( this.peer_basic_config );
    sb.append("\n  ->  \n  ->  ");
    sb.append( this.peer_network_config );
    sb.append("\n  ->  \n  ->  ");
    sb.append( this.peer_data_config );
    sb.append("\n  ->  \n  ->  ");
    sb.append( this.peer_strategy_config );
    sb.append("\n  ->  \n  ->  ");
    sb.append( this.se_client );
    sb.append("\n  ->  \n  ->  ");
    sb.append( this.rms );
    sb.append("\n  ->  \n  ->  ");
    sb.append( this.qms );
    if( this.gdm() != null ) {
      sb.append("\n  ->  \n  ->  ");
      sb.append( this.gdm() );
    }
    sb.append("\n  ->  \n  ->  ");
    sb.append( this.xms );
    sb.append("\n  ->  \n  ->  ");
    sb.append( this.strategy );
    sb.append("\n  ->  \n  ->  ");
    sb.append( this.negotiator );
    sb.append("\n  ->  \n  ->  ");
    sb.append( this.scheduler );
    sb.append("\n  ->  \n  ->  ");
    sb.append( this.peer_service );
    sb.append("\n  ->  \n  ->  ");
    sb.append( this.register );
    return sb.toString();
  }

  /**
   * Produces one line such as "[Peer p1] @ host:4000,4001,4002", with the ports in order peer,
   * resource, user.
   */
  public String toStringSummary() {
    StringBuilder sb;

    // Use StringBuilder to mitigate data copy overhead
    sb = new StringBuilder();
    // Add this Peer ID to result
    sb.append( "[Peer ");
    sb.append( this.id );
    sb.append( "] @ ");
    sb.append( this.peer_network_config.hostname() );
    sb.append( ':');
    sb.append( this.peer_network_config.peerPort() );
    sb.append( ',');
    sb.append( this.peer_network_config.resourcePort() );
    sb.append( ',');
    sb.append( this.peer_network_config.userPort() );
    return sb.toString();     
  }

  /* --- Public API --- */

  public PeerService service() {
    return this.peer_service;
  }

  public String id() {
    return this.id;
  }

  public PeerBasicConfiguration basicConfig() {
    return this.peer_basic_config;
  }

  public PeerNetworkConfiguration netConfig() {
    return this.peer_network_config;
  }

  public PeerDataConfiguration dataConfig() {
    return this.peer_data_config;
  }

  public PeerStrategyConfiguration strategyConfig() {
    return this.peer_strategy_config;
  }

  public SearchEngineClient searchEngine() {
    return this.se_client;
  }

  public ResourceManager rms() {
    return this.rms;
  }

  public QueueManager qms() {
    return this.qms;
  }

  public ExecutionManager xms() {
    return this.xms;
  }

  public abstract GridDataManager gdm();

  public abstract Logger logger();

  public PeerRegister register() {
    return this.register;
  }

  /**
   * Exposes the scheduler only through its statistics interface; callers that need the full
   * Scheduler must be in this package or go through the scheduler controller.
   */
  public ISchedulerStats scheduler() {
    // Return base scheduler
    return this.scheduler;
  }

  public SchedulerController schedulerController() {
    return this.scheduler_controller;
  }

  public NegotiatorController negotiatorController() {
    return this.negotiator_controller;
  }

  // Must be called periodically, to delegate any time-dependent event to the controllers.
  public void processSelfEvents() throws GridException {
    // Holds the resource manager's monitor for the whole tick, excluding any other block
    // synchronized on that same object.
    synchronized( this.rms ) {
      // Update statistics
      this.qms.updateStatistics();
      // The flag is reused for three independent checks. Consumption timeouts trigger
      // local-and-consumption scheduling, while local and supplying timeouts both trigger
      // local-and-supplying scheduling. When both of the latter fire, that activation happens
      // twice.
      boolean timed_out_tasks = false;      
      timed_out_tasks = this.xms.processTimedOutConsumptionTasks();
      if( timed_out_tasks ) {
        this.scheduler_controller.activateLocalAndConsumptionScheduling();
      }
      timed_out_tasks = this.xms.processTimedOutLocalTasks();
      if( timed_out_tasks ) {
        this.scheduler_controller.activateLocalAndSupplyingScheduling();
      }
      timed_out_tasks = this.xms.processTimedOutSupplyingTasks();
      if( timed_out_tasks ) {
        this.scheduler_controller.activateLocalAndSupplyingScheduling();
      }
      // Activate Negotiator and Scheduler controllers (when needed)
      NeighborhoodNegotiationProfile grid_negotiation_profile = this.register.getNeighborhoodNegotiationProfile();
      if( grid_negotiation_profile.couldEvaluateSupplyingRequests() ) {
        this.negotiator_controller.activateSupplyingRequestsEvaluation();
      }
      if( grid_negotiation_profile.couldEvaluateConsumptionGrants() ) {
        this.scheduler_controller.activateConsumptionScheduling();
      }
      if( grid_negotiation_profile.couldGenerateSupplyingRequests() && this.qms.countWaitingLocalTasks() > 0 ) {
        this.negotiator_controller.activateSupplyingRequestsGeneration();
      }
      // Utilization is refreshed only in live mode, and only when the grid time is a multiple of
      // five; for example time 10 updates and time 11 does not.
      if( LightweightBarteringGrid.getMode() == VirtualizationLevel.LIVE_MODE && LightweightBarteringGrid.getTime() % 5 == 0 ) {
        this.rms().updateUtilizationValue();
      }
    }
  }

}
