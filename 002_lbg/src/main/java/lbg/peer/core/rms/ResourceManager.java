/*
 * Tracks one peer's computing resources, their nominal power and whether each is idle, running a
 * local task or running a supplying task, and assigns them to tasks. locateResource picks a
 * resource in a requested state: it uses a storage-affinity or newest-supplying-task heuristic
 * when enabled and falls back to a random pick. runLocalTask and runSupplyingTask move an idle
 * resource to busy, lock its input data, map the task to the resource in the locator and deduct
 * its power. The free and preempt methods go through clearResource and setIdleResourceState to
 * undo those steps. The state-changing methods are synchronized on the manager, and
 * threeSetsInvariant assertions check the power totals around each change.
 */
package lbg.peer.core.rms;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;
import lbg.peer.register.learning.consumption.ConsumptionDataTracker;
import lbg.peer.register.learning.consumption.PeerConsumptionDataTracker;
import lbg.peer.register.learning.supplying.PeerSupplyingDataTracker;
import lbg.protocol.data.MetaGridData;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;


public class ResourceManager
{
 private final Peer managed_peer;
 private final ResourceTracker resource_tracker;
 private final ResourceLocator resource_locator;
 /**
  * Holds the value stored by the last updateUtilizationValue call; it stays 0.0 until the first
  * call.
  */
 private double cached_utilization_value;
 private final ResourceDataTracker resource_data_tracker;
 private final PeerConsumptionDataTracker consumption_data_tracker;
 private final PeerSupplyingDataTracker supplying_data_tracker;
 private final boolean data_present_enabled;
 private final boolean data_replication_enabled;
 private final float idle_replication_ratio;
 private final boolean psufferage_enabled;
 /**
  * Maps each tracked handle to the power given in addResource; setIdleResourceState and the run
  * methods look powers up here, so a handle must be registered before it runs a task. As a TreeMap
  * it orders keys by their natural ordering.
  */
 private final Map<ResourceHandle,Integer> power_tracker;
 /**
  * Sum of the powers of all tracked resources.
  */
 private int total_power;
 /**
  * Sum of the powers of resources not running a task: reduced when a resource turns busy and
  * restored when it returns to idle, so it never exceeds total_power.
  */
 private int available_power;

 /**
  * Rejects a null peer and an idle replication ratio outside 0 to 1: 0.5 passes and 1.2 throws.
  */
 public ResourceManager(Peer managed_peer,boolean data_present_enabled,boolean data_replication_enabled,float idle_replication_ratio,boolean psufferage_enabled) throws GridException
 {
  if (managed_peer == null)
    throw new GridException("ResourceManager(): illegal Peer");
  if (idle_replication_ratio<0 || idle_replication_ratio>1)
    throw new GridException("ResourceManager(): illegal idle replication share");

  this.managed_peer = managed_peer;
  resource_locator = new ResourceLocator(this.managed_peer);
  resource_data_tracker = new ResourceDataTracker(this.managed_peer);
  consumption_data_tracker = new PeerConsumptionDataTracker(128);
  supplying_data_tracker = new PeerSupplyingDataTracker(this.managed_peer,128);
  this.data_present_enabled = data_present_enabled;
  this.data_replication_enabled = data_replication_enabled;
  this.idle_replication_ratio = idle_replication_ratio;
  this.psufferage_enabled = psufferage_enabled;
  // Built after resource_data_tracker because it receives that tracker.
  resource_tracker = new ResourceTracker(this.managed_peer,resource_data_tracker);
  cached_utilization_value = 0.0;
  power_tracker = new TreeMap<ResourceHandle,Integer>();
  total_power = 0;
  available_power = 0;
 }

 @Override
 public synchronized String toString()
 {
  StringBuilder sb = new StringBuilder();
  sb.append("[ResourceManager ");
  sb.append(managed_peer.id());
  sb.append("]");
  sb.append("\n  ->  ");
  sb.append("data present Resource location heuristic ");
  sb.append(data_present_enabled? "enabled" : "disabled");
  sb.append("\n  ->  ");
  sb.append("proactive data replication heuristic ");
  sb.append(data_replication_enabled? "enabled" : "disabled");
  sb.append(", ");
  sb.append("idle replication ratio = ");
  sb.append(idle_replication_ratio);
  sb.append("\n  ->  ");
  sb.append("PSufferage Resource selection heuristic (for Supplying Task preemption) ");
  sb.append(psufferage_enabled? "enabled" : "disabled");
  sb.append("\n  ->  nominal power=");
  sb.append(total_power);
  sb.append(", available power=");
  sb.append(available_power);
  sb.append("\n  ->  ");
  sb.append(resource_tracker);
  sb.append("\n  ->  ");
  sb.append(resource_locator);
  sb.append("\n  ->  ");
  sb.append(resource_data_tracker);
  sb.append("\n  ->  ");
  sb.append(consumption_data_tracker);
  sb.append("\n  ->  ");
  sb.append(supplying_data_tracker);
  return sb.toString();
 }

 /**
  * Divides total power by the resource count in floating point, so powers 3 and 5 on two resources
  * give 4.0. With no resources the division does not throw and yields a non-finite result.
  */
 public synchronized double meanNominalResourcePower()
 {
  return (double)total_power / (double)resource_tracker.countResources();
 }

 /**
  * The power counts as both nominal and available, so a newly added resource is treated as idle
  * until it runs a task.
  */
 public synchronized void addResource(ResourceHandle rh,int power) throws GridException
 {
  assert threeSetsInvariant();

  if (rh == null)
    throw new GridException("addResource(): illegal ResourceHandle");
  if (power < 1)
    throw new GridException("addResource(): illegal Resource power");

  resource_tracker.trackResource(rh);
  total_power += power;
  available_power += power;
  power_tracker.put(rh,power);

  assert threeSetsInvariant();

  return;
 }

 /**
  * The power entry is removed first, so an unknown handle throws before anything else changes.
  * Only an idle resource's power is taken from available_power, because a busy one's was already
  * deducted when it started. For example, with powers 4 (idle) and 6 (busy) the totals are 10 and
  * 4; removing the busy one leaves 4 and 4.
  */
 public synchronized void removeResource(ResourceHandle rh) throws GridException
 {
  assert threeSetsInvariant();

  if (rh == null)
    throw new GridException("removeResource(): illegal ResourceHandle");

  Integer res_power_dummy = power_tracker.remove(rh);
  if (res_power_dummy == null)
    throw new GridException("removeResource(): Resource not found (this may or may not be expected)");
  int res_power = res_power_dummy.intValue();
  total_power -= res_power;

  ResourceUsageData rud = resource_tracker.getResourceUsageData(rh);
  if (rud == null)
    throw new GridException("removeResource(): corrupted data");
  Task t;
  switch (rud.state())
  {
   case IDLE:
    available_power -= res_power;
    break;

   // The running task is unmapped from the locator and then handed to the peer's xms for
   // preemption on this resource.
   case BUSY_LOCAL:
    t = rud.runningTask();
    resource_locator.untrackBusyLocalResource(t);

    managed_peer.xms().preemptLocalTaskOnLocalResource(t,CommonStringHandling.DUMMY_LOG);

    break;

   case BUSY_SUPPLYING:
    t = rud.runningTask();
    resource_locator.untrackBusySupplyingResource(t);

    managed_peer.xms().preemptSupplyingTaskOnLocalResource(t,CommonStringHandling.DUMMY_LOG);

    break;

   default :
    throw new GridException("removeResource(): unsupported state");
  }


  // Data tracked for the resource's working set is dropped before the resource itself is
  // untracked.
  resource_data_tracker.untrackAllData(rud.working_set.getDataId(),rh);
  resource_tracker.untrackResource(rh);
  
  assert threeSetsInvariant();

  return;
 }
 
 /**
  * Adds the idle, busy-local and busy-supplying counts from the tracker; unlike most methods here
  * it does not lock the manager.
  */
 public int countTotalResources()
 {
  return countIdleResources() + countBusyResources();
}

  public int countIdleResources()
  {
   return resource_tracker.countIdleResources();
  }

  public int countBusyResources()
  {
   return countBusyLocalResources() + countBusySupplyingResources();
  }

  public int countBusyLocalResources()
  {
   return resource_tracker.countBusyLocalResources();
  }

  public int countBusySupplyingResources()
  {
   return resource_tracker.countBusySupplyingResources();
  }

  public boolean hasIdleResource()
  {
   return resource_tracker.hasIdleResource();
  }

  public boolean hasBusyLocalResource() throws GridException
  {
   return resource_tracker.hasBusyLocalResource();
  }

  public boolean hasBusySupplyingResource() throws GridException
  {
   return resource_tracker.hasBusySupplyingResource();
  }

  public synchronized double utilization() throws GridException
  {
  return resource_tracker.utilization();
  }

 /**
  * Reads the cached value without locking, so it can lag behind utilization() until
  * updateUtilizationValue runs again.
  */
 public double getCachedUtilizationValue()
 {
  return cached_utilization_value;
 }
 
 public synchronized void updateUtilizationValue() throws GridException
 {
  cached_utilization_value = utilization();
 }

 public synchronized ConsumptionDataTracker dataTracker()
 {
  return consumption_data_tracker;
 }

  /**
   * Returns null when no resource is in the requested state. The two heuristics apply to different
   * states, so at most one runs, and a random pick in that state replaces a disabled heuristic or
   * a null result. checkLocatedResource then throws if even the random pick is null.
   */
  public synchronized ResourceHandle locateResource(ResourceState state,Task t) throws GridException
  {

   if (state == null)
    throw new GridException("locateResource(): illegal state");
   if (t == null)
    throw new GridException("locateResource(): illegal Task");

   if (!this.isSomeResourceAvailable(state))
    return null;

   ResourceHandle rh = null;

   if (data_present_enabled && state == ResourceState.IDLE)
    rh = this.locateIdleResourceWithBestSA(state,t);
   if (psufferage_enabled && state == ResourceState.BUSY_SUPPLYING)
    rh = this.locateBusySupplyingResourceWithNewestTask(state);
   if (rh == null)
    rh = this.locateResourceRandomly(state);

   this.checkLocatedResource(state,rh);


   return rh;
  }

  /**
   * Answers whether the tracker holds at least one resource in the given state.
   */
  private synchronized boolean isSomeResourceAvailable(ResourceState state) throws GridException
  {
   if (state == null)
    throw new GridException("isSomeResourceAvailable(): illegal state");

   switch (state)
   {
    case IDLE:
      if (!resource_tracker.hasIdleResource()) return false;
      break;

    case BUSY_LOCAL:
      if (!resource_tracker.hasBusyLocalResource()) return false;
      break;

    case BUSY_SUPPLYING:
      if (!resource_tracker.hasBusySupplyingResource()) return false;
      break;

    default :
      throw new GridException("isSomeResourceAvailable(): unsupported state");
   }

   return true;
  }

  /**
   * Delegates to the tracker's random pick for the given state.
   */
  private synchronized ResourceHandle locateResourceRandomly(ResourceState state) throws GridException
  {
   if (state == null)
    throw new GridException("locateResourceRandomly(): illegal state");

   ResourceHandle rh = null;

   switch (state)
   {
    case IDLE:
      rh = resource_tracker.getRandomIdleResource();
      break;

    case BUSY_LOCAL:
      rh = resource_tracker.getRandomBusyLocalResource();
      break;

    case BUSY_SUPPLYING:
      rh = resource_tracker.getRandomBusySupplyingResource();
      break;

    default :
      throw new GridException("locateResourceRandomly(): unsupported state");
   }

   return rh;
  }

  /**
   * Valid only for IDLE. A task with an empty input data set gets null, so locateResource falls
   * back to a random pick, and a null data set is treated as a corrupted task.
   */
  private synchronized ResourceHandle locateIdleResourceWithBestSA(ResourceState state,Task t) throws GridException
  {
   if (state == null)
    throw new GridException("locateIdleResourceWithBestSA(): illegal state");
   if (state != ResourceState.IDLE)
    throw new GridException("locateIdleResourceWithBestSA(): illegal state (busy " + (state == ResourceState.BUSY_LOCAL? "local" : "supplying") + ")");
   if (t == null)
    throw new GridException("locateIdleResourceWithBestSA(): illegal Task");

   MetaGridData[] data = t.getInputMetaGridDataSet();
   if (data == null)
    throw new GridException("locateIdleResourceWithBestSA(): corrupted Task");
   ResourceHandle rh = null;
   if (data.length > 0)
    rh = resource_data_tracker.locateIdleResourceWithBestStorageAffinity(t);

   return rh;
  }

  /**
   * Asks the peer's xms for the task it reports through
   * getMostRecentlyRunningAndUngracedSupplyingTask and returns that task's resource. It returns
   * null when there is no such task.
   */
  private synchronized ResourceHandle locateBusySupplyingResourceWithNewestTask(ResourceState state) throws GridException
  {
   if (state == null)
    throw new GridException("locateBusySupplyingResourceWithNewestTask(): illegal state");
   if (state != ResourceState.BUSY_SUPPLYING)
    throw new GridException("locateBusySupplyingResourceWithNewestTask(): illegal state ( " + (state == ResourceState.BUSY_LOCAL? "busy local" : "idle") + ")");

   Task t = managed_peer.xms().getMostRecentlyRunningAndUngracedSupplyingTask();
   if (t == null)
    return null;

   return resource_locator.locateAndCheckBusySupplyingResource(t);
  }

  /**
   * A null handle throws, but a state mismatch is only logged with a stack trace, and the handle
   * is still returned to the caller.
   */
  private synchronized void checkLocatedResource(ResourceState state,ResourceHandle rh) throws GridException
  {
   if (state == null)
    throw new GridException("checkLocatedResource(): illegal state");
   if (rh == null )
    throw new GridException("checkLocatedResource(): illegal Resource");

   switch (state)
   {
    case IDLE:
      if (!rh.idle())
        managed_peer.logger().info(CommonStringHandling.getStackTrace("checkLocatedResource(): Resource status conflict (busy)"));
      break;

    case BUSY_LOCAL :
    case BUSY_SUPPLYING:
      if (rh.idle())
        managed_peer.logger().info(CommonStringHandling.getStackTrace("checkLocatedResource(): Resource status conflict (idle)"));
      break;

    default :
      throw new GridException("checkLocatedResource(): unsupported state");
   }

   return;
  }

  /**
   * Steps run in order: the tracker marks the resource busy and returns its working set, local
   * input data is locked, the task is mapped to the resource, and its power is deducted before the
   * resource sees the task. If the resource rejects the working set, setIdleResourceState undoes
   * every step and false is returned. For example, available power 10 with a power-4 resource
   * drops to 6 and returns to 10 on rejection.
   */
  public synchronized boolean runLocalTask(ResourceHandle rh,Task t) throws GridException
  {

   assert threeSetsInvariant();

   if (rh == null)
    throw new GridException("runLocalTask(): illegal ResourceHandle");
   if (!rh.idle())
    throw new GridException("runLocalTask(): resource busy");

   WorkingSet ws = resource_tracker.updateResourceStatusToBusy(rh,ResourceState.BUSY_LOCAL,t);

   ws.clearAddAndLockLocalInputData(t);

   resource_locator.trackBusyLocalResource(t,rh);

   available_power -= power_tracker.get(rh);

   boolean accepted = rh.runTask(t,ws.getData());

   if (!accepted)
   {
    managed_peer.logger().info("runLocalTask(): working set rejected by Resource " + ws.managedResource().id());
    setIdleResourceState(t,rh,ResourceState.BUSY_LOCAL);
   }

   assert threeSetsInvariant();


   return accepted;
  }

  /**
   * Follows the same sequence as runLocalTask but locks supplying input data and uses the
   * supplying mapping in the locator. With replication enabled, the task's input data is also
   * recorded in supplying_data_tracker before launch.
   */
  public synchronized boolean runSupplyingTask(ResourceHandle rh,Task t) throws GridException
  {
   assert threeSetsInvariant();

   if (rh == null)
    throw new GridException("runSupplyingTask(): illegal ResourceHandle");
   if (!rh.idle())
    throw new GridException("runSupplyingTask(): resource busy");

   WorkingSet ws = resource_tracker.updateResourceStatusToBusy(rh,ResourceState.BUSY_SUPPLYING,t);

   ws.clearAddAndLockSupplyingInputData(t);

   if (data_replication_enabled)
    supplying_data_tracker.add(t.getInputMetaGridDataSet());

   resource_locator.trackBusySupplyingResource(t,rh);

   available_power -= power_tracker.get(rh);

   boolean accepted = rh.runTask(t,ws.getData());

   if (!accepted)
   {
    managed_peer.logger().info("runSupplyingTask(): working set rejected by Resource " + ws.managedResource().id());
    setIdleResourceState(t,rh,ResourceState.BUSY_SUPPLYING);
   }

   assert threeSetsInvariant();

   return accepted;
  }

  /**
   * Used once a local task has completed. complete_task is true, so the resource is expected to be
   * idle already. The task's start time is returned.
   */
  public synchronized long freeBusyLocalResource(Task t) throws GridException
  {
   ResourceHandle rh = resource_locator.locateAndCheckBusyLocalResource(t);

   return this.clearResource(t,rh,true,ResourceState.BUSY_LOCAL,true);
  }

  public synchronized long freeBusySupplyingResource(Task t) throws GridException
  {
  ResourceHandle rh = resource_locator.locateAndCheckBusySupplyingResource(t);

  return this.clearResource(t,rh,true,ResourceState.BUSY_SUPPLYING,true);
  }

  /**
   * The locator may not find a resource for the task; passing rh != null as the liveness flag then
   * makes clearResource return -1 without changing anything.
   */
  public synchronized long preemptBusyLocalResource(Task t) throws GridException
  {
  ResourceHandle rh = resource_locator.locateBusyLocalResource(t);

  return this.clearResource(t,rh,false,ResourceState.BUSY_LOCAL,rh != null);
  }

  public synchronized long preemptBusySupplyingResource(Task t) throws GridException
  {
  ResourceHandle rh = resource_locator.locateBusySupplyingResource(t);

  return this.clearResource(t,rh,false,ResourceState.BUSY_SUPPLYING,rh != null);
  }

  /**
   * Used when the caller already holds the handle, so the resource is taken to be alive.
   */
  public synchronized long preemptBusySupplyingResource(Task t,ResourceHandle rh) throws GridException
  {
   return this.clearResource(t,rh,false,ResourceState.BUSY_SUPPLYING,true);
  }

  /**
   * Returns -1 when no live resource holds the task; a null task still throws first. complete_task
   * tells a finished task, whose resource should already be idle, from a preempted one, whose busy
   * resource is cancelled here. The returned time is read before setIdleResourceState, while it
   * still reflects the change to busy.
   */
  private synchronized long clearResource(Task t,ResourceHandle rh,boolean complete_task,ResourceState state,boolean is_busy_resource_alive) throws GridException
  {
   assert threeSetsInvariant();

   if (t == null)
    throw new GridException("clearResource(): illegal Task");
   if (!is_busy_resource_alive) return -1;
   if (rh == null)
    throw new GridException("clearResource(): illegal ResourceHandle");

   if (rh.idle())
   {
    // A preempted task on a resource that is already idle is only logged, not treated as an error.
    if (!complete_task)
     managed_peer.logger().info(CommonStringHandling.getStackTrace("clearResource(): Resource idle, rh.cancelTask() must not have been called before"));
   }
   else
   {
    // A completed task on a resource that is still busy is only logged and left running; only
    // preemption cancels the task.
    if (complete_task)
     managed_peer.logger().info(CommonStringHandling.getStackTrace("clearResource(): Resource busy, rh.completeTask() must have been called before"));
    else
     rh.cancelTask();
   }

   long task_start_time = resource_tracker.getResourceUsageData(rh).getStateChangedTime();

   this.setIdleResourceState(t,rh,state);

   assert threeSetsInvariant();

   return task_start_time;
  }

  /**
   * Reverses a run: the tracker marks the resource idle, the resource's power is added back, and
   * the task's input data is unlocked and unmapped according to the busy state it held. The state
   * argument must be one of the two busy states.
   */
  private synchronized void setIdleResourceState(Task t,ResourceHandle rh,ResourceState state) throws GridException
  {
   assert threeSetsInvariant();

   if (t == null)
    throw new GridException("setIdleResourceState(): illegal Task");
   if (rh == null)
    throw new GridException("setIdleResourceState(): illegal ResourceHandle");

   WorkingSet ws = resource_tracker.updateResourceStatusToIdle(rh,state);

   available_power += power_tracker.get(rh);

   switch (state)
   {
    case BUSY_LOCAL:
      ws.unlockLocalInputData(t);
      resource_locator.untrackBusyLocalResource(t);
      break;

    case BUSY_SUPPLYING:
      ws.unlockSupplyingInputData(t);
      resource_locator.untrackBusySupplyingResource(t);
      break;

    default :
      throw new GridException("setIdleResourceState(): unsupported state");
   }

   assert threeSetsInvariant();

   return;
  }

  /**
   * Reads the running task from the tracker's usage data for the handle.
   */
  public synchronized Task getRunningTask(ResourceHandle rh) throws GridException
  {
   if (rh == null)
    throw new GridException("getRunningTask(): illegal Resource");

   return resource_tracker.getResourceUsageData(rh).runningTask();
  }

  /**
   * Delegates to the tracker.
   */
  public synchronized WorkingSet getWorkingSetOfIdleResource(ResourceHandle rh) throws GridException
  {
   return resource_tracker.getWorkingSetOfIdleResource(rh);
  }

  /**
   * Acts only when replication is on and the ratio is non-zero. The number of idle resources to
   * use is floor(ratio × idle count), so a ratio of 0.25 with 3 idle gives floor(0.75) = 0 and the
   * method returns.
   */
  public synchronized void replicateSupplyingData() throws GridException
  {
   if (data_replication_enabled && idle_replication_ratio != 0.0)
   {
    int select_idle_r_count = (int)Math.floor(idle_replication_ratio * resource_tracker.countIdleResources());
    if (select_idle_r_count < 1) return;
    
    throw new GridException("replicateSupplyingData(): currently uncertified operation");
   }
  }

 /**
  * Requires the power map to exist and 0 ≤ available_power ≤ total_power. It is called only inside
  * assert statements, so it runs only when assertions are enabled.
  */
 private synchronized boolean threeSetsInvariant()
 {
  return
   power_tracker != null &&
   total_power>=0 &&
   available_power>=0 &&
   total_power>=available_power;
 }

 /**
  * Prints to standard output. For IDLE it lists each idle resource's id with the ids of the data
  * in its working set, and for the busy states it gives only the count. For any other state the
  * count stays -1 and the list text stays at its default.
  */
 private void debugging_msg_1(ResourceState state,Task t,ResourceHandle rh) throws GridException
 {
  int count = -1;
  StringBuilder sb_list = new StringBuilder("unavailable information");

  switch (state)
  {
   case IDLE:
    {
     count = resource_tracker.countIdleResources();
     sb_list = new StringBuilder();
     Iterator<ResourceUsageData> it = resource_tracker.getIdleResourcesIterator();
     while (it.hasNext())
     {
      ResourceUsageData rud = it.next();
      WorkingSet ws = resource_tracker.getWorkingSetOfIdleResource(rud.rh);
      sb_list.append("\n\t");
      sb_list.append(rud.id);
      sb_list.append(" { ");
      MetaGridData[] dummy = ws.getMetaGridData();
      for (int i = 0; i < dummy.length; i++)
      {
       sb_list.append(dummy[i].id);
       sb_list.append(" ");
      }
      sb_list.append(" } ");
     }
     break;
    }

   case BUSY_LOCAL:
    count = resource_tracker.countBusyLocalResources();
    break;

   case BUSY_SUPPLYING:
    count = resource_tracker.countBusySupplyingResources();
    break;

   default :
    break;
  }

  System.out.println("Supplier " + managed_peer.id() + ".rms { " + t.getInputDataSetID() + "}:\n\t" + "found Storage-optimal " + state + " Resource " + rh.id() + " among " + count + " Resources " + sb_list.toString() + "\n");
 }

 /**
  * Lists every idle resource with the ids of its working-set data, whatever the given state.
  */
 private void debugging_msg_2(ResourceState state,Task t,ResourceHandle rh) throws GridException
 {
  StringBuilder sb_list = new StringBuilder();
  Iterator<ResourceUsageData> it = resource_tracker.getIdleResourcesIterator();
  while (it.hasNext())
  {
   ResourceUsageData rud = it.next();
   WorkingSet ws = resource_tracker.getWorkingSetOfIdleResource(rud.rh);
   sb_list.append("\n\t");
   sb_list.append(rud.id);
   sb_list.append(" { ");
   MetaGridData[] dummy = ws.getMetaGridData();
   for (int i = 0; i < dummy.length; i++)
   {
    sb_list.append(dummy[i].id);
    sb_list.append(" ");
   }
   sb_list.append(" } ");
  }

  System.out.println("Supplier " + managed_peer.id() + ".rms { " + t.getInputDataSetID() + " }:\n\t" + "found arbitrary " + state + " Resource " + rh.id() + sb_list.toString() + "\n");
 }


}
