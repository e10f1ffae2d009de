/*
 * Holds the state every resource kind shares: identity, power, cache capacity, network
 * configuration, owning peer and one running task. The idle flag, running_task and start_time
 * change together under the object's monitor, so a resource runs at most one task at a time. A
 * task goes through runTask, which marks the resource busy, and then through either completeTask,
 * which stamps the result and hands the task to the owner peer, or cancelTask, which only frees
 * the resource. Subclasses supply the working-set handling and the logger.
 */
package lbg.resource;

import java.util.logging.Logger;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.peer.service.InternalPeerHandle;
import lbg.protocol.data.GridData;
import lbg.resource.config.ResourceBasicConfiguration;
import lbg.resource.config.ResourceDataConfiguration;
import lbg.resource.config.ResourceNetworkConfiguration;
import lbg.resource.service.ResourceService;
import lbg.resource.service.ResourceServiceFactory;
import lbg.task.Task;

public abstract class Resource {
   private final String id;
   private final int power;
   private final int cache_capacity;
   private final ResourceNetworkConfiguration res_net_config;
   private final InternalPeerHandle owner_peer;
   private boolean idle;
   private Task running_task;
   private long start_time;
   private final ResourceService resource_service;
   
   /**
    * Every argument is checked for null before any field is set. The service is built last, from
    * this object, once id, power and network configuration are in place.
    */
   Resource(ResourceBasicConfiguration res_basic_config, 
            ResourceDataConfiguration res_data_config, 
            ResourceNetworkConfiguration res_net_config,
            InternalPeerHandle owner_peer)
   throws GridException {
      if (res_basic_config==null)
         throw new GridException("Resource(): illegal basic configuration");
      if (res_data_config==null)
         throw new GridException("Resource(): illegal data configuration");
      if (res_net_config==null)
         throw new GridException("Resource(): illegal network configuration");
      if (owner_peer==null)
         throw new GridException("Resource(): illegal owner Peer");
      
      this.id = res_basic_config.RESOURCE_ID();
      this.power = res_basic_config.RESOURCE_POWER();
      this.cache_capacity = res_data_config.SUPPLYING_CACHE_CAPACITY();
      this.res_net_config = res_net_config;
      this.owner_peer = owner_peer;
      idle = true;
      running_task = null;
      start_time = 0;
      this.resource_service = ResourceServiceFactory.createResourceService(this);
   } // ..ctor()
   
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[Resource ").append(id).append("] @ ").
         append(res_net_config.hostname()).append(":").append(res_net_config.resourcePort());
      return sb.toString();
   } // ..fun
   
   public String id() { return id; }
   public ResourceNetworkConfiguration netConfig() { return res_net_config; }
   public InternalPeerHandle owner() { return owner_peer; }
   public int power() { return power; }
   public synchronized ResourceService service() { return resource_service; }
   public abstract Logger logger();
   
   public synchronized void connect() throws GridException {
      owner_peer.addResource(resource_service.createHandle(), power());
   } // ..fun

   public int cacheCapacity() { return cache_capacity; }
   
   public abstract boolean setWorkingSet(GridData[][] working_set) throws GridException;
   
   public synchronized boolean idle() { return idle; }
   
   public synchronized Task runningTask() { return running_task; }
   
   public synchronized void runTask(Task t) throws GridException {
      if (!idle)
         throw new GridException("runTask(): busy Resource");
      if (t==null)
         throw new GridException("runTask(): illegal Task");
      
      idle = false;
      running_task = t;
      t.setStartTime();
      start_time = LightweightBarteringGrid.getTime();
   } // ..fun
   
   public synchronized void completeTask(GridData data, byte[] logs) throws GridException {
      if (idle)
         throw new GridException("completeTask(): idle Resource");
      
      // The task is stamped while running_task is still set. The state is then reset before the
      // upload, so the owner peer receives the finished task from a resource that is already idle
      // again.
      running_task.flagAsCompleted(owner_peer.id(), start_time, data, logs, power);
      Task t = running_task;
      idle = true;
      running_task = null;
      
      owner_peer.uploadLocallyCompletedTask(t);
   } // ..fun
   
   public synchronized void cancelTask() throws GridException {
      // An idle resource is rejected only when the subclass has no logger. Otherwise the call is
      // just logged and falls through, and the state stays idle as before.
      if (idle) {
         Logger logger = logger();
         String msg = "cancelTask(): idle Resource";
         if (logger==null) throw new GridException(msg); else logger.info(msg);
      }
      
      idle = true;
      running_task = null;
   } // ..fun
   
   public synchronized long taskStartTime() { return start_time; }
      
   
   public synchronized long expectedTaskRuntime() throws GridException {
      Task t = running_task;
      if (t==null)
         throw new GridException("expectedTaskRuntime(): no Task running");
      
      // The runtime is the nominal runtime divided by power, rounded up and never below one.
      // Nominal 10 on power 3 gives ceil(3.33) = 4, and nominal 0 gives 1.
      return Math.max(1, (long)Math.ceil(t.nominalRuntime() / (double)power));
   } // ..fun

} // ..class
