/*
 * Extends the generic peer with the pieces needed to run on a real network. The constructor builds
 * a GridDataManager from the network and data configuration, plus a web server bound to this peer.
 * startService starts the search engine client, pre-queue, scheduler controller and negotiator
 * controller, then three RemoteCallDaemon threads. It then schedules a SelfEventProcessorThread
 * once per second on a one-thread executor and finally starts the web server. The online flag
 * makes startService run at most once. isAlive and checkLiveness both inspect the three daemon
 * threads.
 */
package lbg.peer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.config.PeerBasicConfiguration;
import lbg.peer.config.PeerDataConfiguration;
import lbg.peer.config.PeerNetworkConfiguration;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.core.ControllerFactory;
import lbg.peer.core.SelfEventProcessorThread;
import lbg.peer.core.negotiator.LiveNegotiatorController;
import lbg.peer.core.qms.prequeue.LiveJobPreQueue;
import lbg.peer.core.scheduler.LiveSchedulerController;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.service.PeerServiceFactory;
import lbg.peer.web.PeerWebServer;
import lbg.protocol.data.GridDataManager;
import lbg.protocol.rpc.RemoteCall;
import lbg.protocol.rpc.RemoteCallDaemon;
import lbg.protocol.rpc.RemoteCallStatusListener;
import lbg.searchengine.LiveSearchEngineClient;
import lbg.searchengine.service.SearchEngineHandle;

/**
 * Represents an actual Peer, able to interact with other Peers and external entities. In addition to the standard operations of Peer,
 * LivePeer is in charge of initializing all services which implement this interaction.
 */

public class LivePeer extends Peer {

  /**
   * Built once in the constructor and returned by gdm(). Peer.toString prints the data manager
   * section only when gdm() is non-null, which here always holds after construction.
   */
  private final GridDataManager gdm;
  private final Logger logger = Logger.getLogger("lbg.peer");
  private final PeerWebServer websvr;

  /**
   * Null until startService creates a one-thread pool for the periodic self-event processing.
   */
  private ScheduledExecutorService sched_ex_svc;

  /**
   * The daemon threads stay null until startService, so isAlive tests for null before asking each
   * thread whether it runs.
   */
  private Thread res_svc_thread;
  private Thread ua_svc_thread;
  private Thread peer_svc_thread;

  /**
   * Set at the very start of startService, before any service is built, so every later call
   * returns at once.
   */
  private boolean online;

  /**
   * The super call throws GridException on any null argument, so the configuration getters used
   * below always see non-null objects.
   */
  public LivePeer(PeerBasicConfiguration peer_basic_config, PeerNetworkConfiguration peer_network_config, PeerDataConfiguration peer_data_config, PeerStrategyConfiguration peer_strategy_config, PeerServiceFactory peer_service_factory, ControllerFactory ctrlr_factory, SearchEngineHandle se_handle) throws GridException {
    super(peer_basic_config, peer_network_config, peer_data_config, peer_strategy_config, peer_service_factory, ctrlr_factory, se_handle);
    // Initialize local resources
    this.gdm = new GridDataManager(peer_network_config.hostname(), peer_data_config.CACHE_DIR(), peer_network_config.btDataPort(), peer_network_config.ftpDataPort(), peer_network_config.hostname(), peer_network_config.btTrackerPort(), peer_data_config.SUPPLYING_CACHE_CAPACITY(), peer_data_config.DATA_HOST_POLICY(), null).setFTPConfig(peer_network_config.ftpRequestPort());
    // The web server receives this peer before any service runs; startService starts it last.
    this.websvr = new PeerWebServer(this);
    // Remote resources are created when the service starts
    this.res_svc_thread = null;
    this.ua_svc_thread = null;
    this.peer_svc_thread = null;
    this.sched_ex_svc = null;
    this.online = false;
  }

  /* --- Inherited Object Methods --- */

  @Override
  public String toString() {
    // Reuses the full Peer dump and has replaceTag turn its leading "[Peer" tag into "[LivePeer".
    return CommonStringHandling.replaceTag(super.toString(), "[Peer", "[LivePeer");
  }

  /**
   * Synchronized so two concurrent callers cannot both pass the online check and start duplicate
   * daemons.
   */
  public synchronized void startService() throws GridException {
    if( this.online ) {
      return;
    }
    this.online = true;
    // Initialize remote resources
    RemoteCallDaemon res_rc_daemon = new RemoteCallDaemon(RemoteCall.CallType.PEER, this.netConfig().resourcePort(), this.service(), null);
    this.res_svc_thread = new Thread( res_rc_daemon, "Resource-to-Peer-daemon");
    RemoteCallDaemon ua_rc_daemon = new RemoteCallDaemon( RemoteCall.CallType.PEER, this.netConfig().userPort(), this.service(), null);
    this.ua_svc_thread = new Thread( ua_rc_daemon, "User-to-Peer-daemon");
    // Captured because inside the anonymous listener "this" would refer to the listener, not the
    // peer.
    final LivePeer self = this;
    final ExternalPeerHandle self_external_peer_handle = (ExternalPeerHandle)this.service().createHandle();
    RemoteCallStatusListener rsl = new RemoteCallStatusListener() {
      @Override
      public void isOnline() {
        try {
          // Registers this peer's external handle as owner with the search engine. A GridException
          // is only logged as a warning, so startup continues even when registration fails.
          self.searchEngine().setOwnerPeer(self_external_peer_handle);
        } catch (GridException e) {
          logger.log(Level.WARNING, "Could not register Peer with Search engine", e);
        }
      }
    };
    RemoteCallDaemon peer_rc_daemon = new RemoteCallDaemon( RemoteCall.CallType.PEER, this.netConfig().peerPort(), this.service(), rsl);
    this.peer_svc_thread = new Thread( peer_rc_daemon, "Peer-to-Peer-daemon");
    // These casts require the factories to have produced the live variants; any other type makes
    // startService throw ClassCastException.
    LiveSearchEngineClient se_client = (LiveSearchEngineClient)super.searchEngine();
    se_client.startService();
    // Initialize internal services
    SelfEventProcessorThread sep_thread = new SelfEventProcessorThread(this);
    LiveJobPreQueue prequeue = (LiveJobPreQueue)this.qms().prequeue();
    prequeue.startService();
    LiveSchedulerController sched_ctrlr = (LiveSchedulerController)this.schedulerController();
    sched_ctrlr.startService();
    LiveNegotiatorController neg_ctrlr = (LiveNegotiatorController)this.negotiatorController();
    neg_ctrlr.startService();
    // Start remote services
    this.res_svc_thread.start();
    this.ua_svc_thread.start();
    this.peer_svc_thread.start();
    // Schedule self events to be processed
    this.sched_ex_svc = Executors.newScheduledThreadPool(1);
    this.sched_ex_svc.scheduleAtFixedRate(sep_thread, 1, 1, TimeUnit.SECONDS);
    this.websvr.startService();
  }

  /**
   * False before startService and whenever any one of the three daemons has ended.
   */
  public boolean isAlive() {
    return (this.res_svc_thread != null && this.res_svc_thread.isAlive() && this.ua_svc_thread != null && this.ua_svc_thread.isAlive() && this.peer_svc_thread != null && this.peer_svc_thread.isAlive());
  }

  /**
   * Only reports each dead daemon on standard error and restarts nothing. It calls isAlive on the
   * threads without a null check, so it must follow startService.
   */
  public void checkLiveness() {
    if( !this.res_svc_thread.isAlive() ) {
      System.err.println("Resource-to-Peer daemon died unexpectedly");
    }
    if( !this.ua_svc_thread.isAlive() ) {
      System.err.println("User-to-Peer daemon died unexpectedly");
    }
    if( !this.peer_svc_thread.isAlive() ) {
      System.err.println("Peer-to-Peer daemon died unexpectedly");
    }
  }

  /* --- Inherited Peer Methods --- */

  @Override
  public GridDataManager gdm() {
    return this.gdm;
  }

  @Override
  public Logger logger() {
    return this.logger;
  }

}
