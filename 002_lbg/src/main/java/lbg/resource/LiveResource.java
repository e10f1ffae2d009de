package lbg.resource;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import lbg.common.exception.GridException;
import lbg.peer.service.InternalPeerHandle;
import lbg.protocol.data.GridData;
import lbg.protocol.data.GridDataManager;
import lbg.protocol.rpc.RemoteCall;
import lbg.protocol.rpc.RemoteCallDaemon;
import lbg.protocol.rpc.RemoteCallStatusListener;
import lbg.resource.config.ResourceBasicConfiguration;
import lbg.resource.config.ResourceDataConfiguration;
import lbg.resource.config.ResourceNetworkConfiguration;
import lbg.resource.execution.LiveTaskExecutionHandler;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;

/**
 * <p>
 * The LiveResource class extends the Resource abstract class and completes
 * its functionality.
 * A LiveResource deals with non-simulated task execution.
 * </p>
 * 
 * <p>
 * It runs on a physically remote platform, which contacts the LBG Peer via RPC.
 * </p>
 * 
 * @see Resource
 */

public class LiveResource extends Resource {
   /**
    * Logger.getLogger returns the same logger for the same name, so this static logger and the
    * instance logger field write to one channel.
    */
   static final Logger RESLOGGER = Logger.getLogger("lbg.resource");
   protected boolean is_removed = false;
   public synchronized boolean getRemovalState() { return is_removed; }
   /**
    * This is the only place that sets the flag, and it is only ever set to true, so a removed
    * resource never reports itself as present again.
    */
   protected synchronized void flagAsRemoved() {
      is_removed = true;
   } // ..fun
   
   /**
    * Runs as a JVM shutdown hook. A GridException is logged rather than rethrown because a
    * shutdown hook has no caller to pass it to.
    */
   private class ResourceRemover implements Runnable {
      private InternalPeerHandle peer;
      private ResourceHandle res;
      public ResourceRemover(InternalPeerHandle peer, ResourceHandle res) { 
         this.peer = peer;
         this.res = res;
      } // ..ctor
      public void run() {
         try { 
            // The flag is set before contacting the peer, so getRemovalState reports true even
            // when removeResource throws.
            flagAsRemoved();
            peer.removeResource(res); 
            RESLOGGER.fine("Removed resource " + res.id() + " from peer " + peer.id());
         } // ..try
         catch (GridException e) { 
            RESLOGGER.warning("Failed to properly remove resource from peer: " + e);
         } // ..catch
      } // ..fun
   } // ..class
   
   /**
    * Data Manager object.
    */   
   private GridDataManager gdm;
   /**
    * Local task execution handler object.
    */
   private LiveTaskExecutionHandler lth;
   /**
    * Data configuration object.
    */
   private ResourceDataConfiguration rdc;
   /**
    * Daemon thread.
    */
   private Thread svc_thread;
   /**
    * Flag indicates whether the ResourceService is online.
    */
   private boolean online;
   /**
    * Resource logger. 
    */
   private Logger logger;
   
   /**
    * Full-member constructor.
    * 
    * @param rbc the Resource basic configuration object.
    * @param rnc the Resource network configuration object.
    * @param rdc the Resource data management configuration object.
    * @param owner_peer the Resource owner Peer object.
    * @throws GridException if one of the the given parameters is invalid or null.
    * @see ResourceBasicConfiguration
    * @see ResourceNetworkConfiguration
    * @see ResourceDataConfiguration
    * @see InternalPeerHandle
    */
   public LiveResource(ResourceBasicConfiguration rbc, ResourceNetworkConfiguration rnc, 
                       ResourceDataConfiguration rdc, InternalPeerHandle owner_peer) throws GridException {
      // Call super-class constructor.
      super(rbc, rdc, rnc, owner_peer);
      if (rdc==null)
         throw new GridException("LiveResource(): invalid data config");
      logger = Logger.getLogger("lbg.resource");
      this.rdc = rdc;
      // Every constructed instance registers its own hook, whether or not it ever connects. The
      // handle is created now from the service built by the Resource constructor. The hook stays
      // registered even if a later step of this constructor throws.
      Runtime.getRuntime().addShutdownHook(new Thread(new ResourceRemover(owner_peer, super.service().createHandle())));
      // Hostname and data ports come from the network configuration. The cache directory,
      // supplying cache capacity and stats directory come from the data configuration.
      gdm = new GridDataManager(super.netConfig().hostname(), rdc.CACHE_DIR(), 
                                super.netConfig().btDataPort(), super.netConfig().ftpDataPort(),
                                null, 0, 
                                rdc.SUPPLYING_CACHE_CAPACITY(),
                                0,
                                rdc.STATS_DIR());
      svc_thread = null;
      online = false;
   } // ..ctor
   
   /**
    * Connect this Resource to its owner Peer platform, advertising its
    * capabilities for the owner Peer's internal accounting.
    * 
    * @throws GridException if this Resource is not ready or is inconsistent.
    */
   public void connect() throws GridException {
      super.connect();
      RESLOGGER.fine("Added resource " + id() + " to peer " + owner().id());
   } // ..fun
   
   /**
    * Provides a descriptive string for this Resource.
    * @return a descriptive string for this Resource.
    */
   public synchronized String toString() {
      StringBuilder sb = new StringBuilder(super.toString());
      return sb.toString();
   } // ..fun
   
   /**
    * Getter for the Resource data configuration object.
    * @return the Resource data configuration object.
    * @see ResourceDataConfiguration
    */
   public ResourceDataConfiguration getDataConfig() { return rdc; }
   
   /**
    * Getter for the Resource Data Manager object.
    * @return the Resource Data Manager object.
    * @see GridDataManager
    */
   public GridDataManager gdm() { return gdm; }
   
   /**
    * The new set replaces the data manager's working set. Inputs of the running task that are
    * missing from it are only logged, never rejected.
    */
   public synchronized boolean setWorkingSet(GridData[][] working_set) throws GridException {
      GridData[] ext_ws = gdm.extract(working_set);
      
      Task run = runningTask();
      if (run != null) {
         GridData[] t_data = null;
         // Locks the task while holding this resource's lock, so the lock order is resource, then
         // task.
         synchronized (run) {
            // The raw input set is read through the data manager first. If that fails, the task's
            // own input set is used instead.
            try { t_data = gdm.extract(run.getRawInputDataSet()); }
            catch (GridException e1) { 
               try { t_data = run.getInputDataSet(); }
               catch (GridException e2) { RESLOGGER.log(Level.WARNING, "Failed to set working set: couldn't get data's from running task", e2); }
            }
         } // ..sync
         for (GridData gd : t_data) {
            // This is a linear scan by id for each task input, so the cost grows with the task
            // input count times the working set length.
            int i; for (i = 0; i < ext_ws.length; i++) if (ext_ws[i].id.equals(gd.id)) break;
            if (i == ext_ws.length) RESLOGGER.warning("Submitted working set doesn't include " + gd.id + ", needed for running task");
         }
      } // ..if
      
      return gdm.setWorkingSet(ext_ws);
   } // ..fun
   
   /**
    * Starts processing a Task.
    * @param t the Task to process.
    * @throws GridException if the Task object is illegal or null, or if this Resource 
    *        is busy.
    * @see Task
    */
   public synchronized void runTask(Task t) throws GridException {
      // The superclass runs first, so a busy resource or a null task throws before any thread
      // starts. It also sets taskStartTime for the log line below.
      super.runTask(t);
      
      // A fixed memory size is passed to every execution handler, whatever the task.
      int mem_size = 800 /* MB */;
      
      // taskStartTime is in seconds and Date takes milliseconds. For example, 1,700,000 s becomes
      // 1,700,000,000 ms.
      RESLOGGER.info("Started Task for " + t.consumerID() + " at " + new Date(taskStartTime() * 1000L).toString());
      lth = new LiveTaskExecutionHandler(this, owner(), t, mem_size);
      // The task runs on its own thread, so this synchronized method returns straight away.
      new Thread(lth).start();
   } // ..fun

   /**
    * Called by the encapsulated task thread, which executes the effective Task.
    * @param data the resulting data.
    * @param logs the task execution error log.
    * @throws GridException if this Resource is finally idle instead of busy.
    * @see Resource#completeTask
    */
   public void completeTask(GridData data, byte[] logs) throws GridException {
      // This must log before super.completeTask, because that call clears the running task and
      // runningTask() then returns null.
      RESLOGGER.info("Finished Task for " + runningTask().consumerID() + " at " + 
                     new Date() + " (Task started at " + new Date(taskStartTime() * 1000L).toString() + ")");
      super.completeTask(data, logs);
   } // ..fun
   
   /**
    * Cancel execution of the ongoing Task and relative bookkeeping in order to release this Resource.
    */
   public synchronized void cancelTask() throws GridException {
      // This must log before super.cancelTask, because that call clears the running task.
      RESLOGGER.info("Cancelled Task " + runningTask().id() + " for " + runningTask().consumerID() + 
                     ", that started at " + new Date(taskStartTime() * 1000L).toString());
      super.cancelTask();
      // The handler is aborted only after the resource is marked idle again.
      lth.abort();
   } // ..fun
   
   /**
    * Find out the expected runtime of the Task currently running 
    * on this Resource object.
    * @return the expected runtime of the Task currently running on this Resource object.
    * @throws GridException if this Resource is idle, or if an inconsistency occours.
    */
   public synchronized long expectedTaskRuntime() throws GridException {
      RESLOGGER.warning("expectedTaskRuntime is not yet implemented");
      /* FIXME: stub! */
      return 51;      
   } // ..fun
   
   public synchronized void startService() throws GridException {
      // online is never cleared in this class, so the daemon is started at most once per object.
      if (online)
         return;
      online = true;
      final LiveResource self = this;
      // When the RPC daemon comes online, this listener connects the resource to its peer.
      // Failures are logged because the call comes from the daemon thread.
      RemoteCallStatusListener rsl = new RemoteCallStatusListener() {
         public void isOnline() { 
            try { self.connect(); }
            catch (GridException e) { Logger.getLogger("lbg.resource").log(Level.WARNING, "Connecting resource failed", e); }
         } // ..fun
      }; // ..rsl
      RemoteCallDaemon
      rc_daemon = new RemoteCallDaemon(RemoteCall.CallType.RESOURCE, super.netConfig().resourcePort(), self.service(), rsl);
      svc_thread = new Thread(rc_daemon, "Peer-to-Resource-daemon");
      svc_thread.start();
   } // ..fun
   
   /**
    * Returns false before startService has run, and after the daemon thread ends.
    */
   public synchronized boolean isAlive() {
      return svc_thread != null ? svc_thread.isAlive() : false;
   } // ..fun

   public Logger logger() {
      return logger;
   } // ..fun
   
} // ..class
