/*
 * Maps Tasks to the Resources running them, in two independent tables: one for the Peer's own
 * local Tasks and one for Tasks run for a supplying space. Each entry is keyed by a
 * ResourceLocatorKey built from the Task's Job, BoT and Task ids, using either the local ids or
 * the supplying-space ids depending on the table. Tracking a key that is already present, or
 * untracking one that is absent, raises a GridException. The locate methods return null for an
 * unknown Task, and the locateAndCheck variants turn that null into an exception; every public
 * method synchronizes on the locator.
 */
package lbg.peer.core.rms;

import java.util.Map;
import java.util.TreeMap;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.peer.Peer;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;

public class ResourceLocator {
 // CONSTRUCTORS //
 public ResourceLocator(Peer managed_peer) throws GridException {
  if (managed_peer == null) {
   throw new GridException("ResourceLocator(): illegal Peer");
  }

  this.managed_peer = managed_peer;

  // TreeMap finds keys through ResourceLocatorKey.compareTo, so equals and hashCode play no part
  // in these lookups.
  rs_locator_local = new TreeMap<ResourceLocatorKey,ResourceHandle>();
  rs_locator_supplying = new TreeMap<ResourceLocatorKey,ResourceHandle>();
 }

 ///////////////////
 // PUBLIC METHODS //
 ///////////////////

 public synchronized String toString() {
  StringBuilder sb = new StringBuilder();

  sb.append("[ResourceLocator ");
  sb.append(managed_peer.id());
  sb.append("]");
  sb.append("\n  ->  ");
  sb.append("Tracked Resource DB size = ");
  sb.append(rs_locator_local.size() + rs_locator_supplying.size());

  return(sb.toString());
 }

 public synchronized void trackBusyLocalResource(Task t,ResourceHandle rh) throws GridException {
  if (t == null) {
   throw new GridException("trackBusyLocalResource(): illegal Task");
  }

  if (rh == null) {
   throw new GridException("trackBusyLocalResource(): illegal Resource");
  }

  // The key is rebuilt from the Task on each call, so it matches the stored key only while the
  // Task's Job, BoT and Task ids are unchanged.
  ResourceLocatorKey rlk = new ResourceLocatorKey(t,true);

  // put() returns the previous handle, so a non-null result means this Task was already tracked as
  // busy; by the time the exception is thrown, the new handle has already been stored.
  if (rs_locator_local.put(rlk,rh) != null) {
   throw new GridException("trackBusyLocalResource(): corrupted Busy Local Resource locator data");
  }
 }

 public synchronized void trackBusySupplyingResource(Task t,ResourceHandle rh) throws GridException {
  if (t == null) {
   throw new GridException("trackBusySupplygingResource(): illegal Task");
  }

  if (rh == null) {
   throw new GridException("trackBusySupplyingResource(): illegal Resource");
  }

  // Passing false selects the supplying-space Job and BoT ids, so this table is keyed on those ids
  // rather than the local ones.
  ResourceLocatorKey rlk = new ResourceLocatorKey(t,false);

  if (rs_locator_supplying.put(rlk,rh) != null) {
   throw new GridException("trackBusySupplyingResource(): corrupted Busy Supplying Resource locator data");
  }
 }

 public synchronized void untrackBusyLocalResource(Task t) throws GridException {
  if (t == null) {
   throw new GridException("untrackBusyLocalResource(): illegal Task");
  }

  ResourceLocatorKey rlk = new ResourceLocatorKey(t,true);

  // A null from remove() means no entry existed for this key, and this is reported as inconsistent
  // locator data.
  if (rs_locator_local.remove(rlk) == null) {
   throw new GridException("untrackBusyLocalResource(): corrupted Busy Local Resource locator data");
  }
 }

 public synchronized void untrackBusySupplyingResource(Task t) throws GridException {
  if (t == null) {
   throw new GridException("untrackBusySupplyingResource(): illegal Task");
  }

  ResourceLocatorKey rlk = new ResourceLocatorKey(t,false);

  if (rs_locator_supplying.remove(rlk) == null) {
   throw new GridException("untrackBusySupplyingResource(): corrupted Busy Supplying Resource locator data");
  }
 }

 public synchronized ResourceHandle locateBusyLocalResource(Task t) throws GridException {
  if (t == null) {
   throw new GridException("locateBusyLocalResource(): illegal Task");
  }

  ResourceLocatorKey rlk = new ResourceLocatorKey(t,true);
  // Returns null when the Task is not tracked; callers that need a hit use
  // locateAndCheckBusyLocalResource instead.
  ResourceHandle rh = rs_locator_local.get(rlk);

  return(rh);
 }

 public synchronized ResourceHandle locateBusySupplyingResource(Task t) throws GridException {
  if (t == null) {
   throw new GridException("locateBusySupplyingResource(): illegal Task");
  }

  ResourceLocatorKey rlk = new ResourceLocatorKey(t,false);
  ResourceHandle rh = rs_locator_supplying.get(rlk);

  return(rh);
 }

 public synchronized ResourceHandle locateAndCheckBusyLocalResource(Task t) throws GridException {
  // The calling thread already holds this object's lock, so the nested synchronized call re-enters
  // it without blocking.
  ResourceHandle rh = locateBusyLocalResource(t);
  if (rh == null) {
   throw new GridException("locateAndCheckBusyLocalResource(): Resource not found");
  }

  return(rh);
 }

 public synchronized ResourceHandle locateAndCheckBusySupplyingResource(Task t) throws GridException {
  ResourceHandle rh = locateBusySupplyingResource(t);
  if (rh == null) {
   throw new GridException("locateAndCheckBusySupplyingResource(): Resource not found");
  }

  return(rh);
 }

 /////////////////////////////////////////
 // INNER CLASS: ResourceLocatorKey //
 /////////////////////////////////////////

 public static class ResourceLocatorKey implements Comparable<ResourceLocatorKey> {
  // CONSTRUCTOR //
  public ResourceLocatorKey(Task t,boolean is_local_task) throws GridException {
   if (t == null) {
    throw new GridException("ResourceLocatorKey(): illegal Task");
   }

   this.is_local_task = is_local_task;

   if (this.is_local_task == true) {
    // this is a local Task //
    job_id = t.jobID();
    bot_id = t.botID();
   }
   else {
    // this is a supplying Space Task //
    job_id = t.getSupplyingSpaceJobID();
    bot_id = t.getSupplyingSpaceBoTID();
   }
   // The Task id always comes from t.id(); only the Job and BoT ids depend on the flag.
   task_id = t.id();

   hashcode = Integer.MIN_VALUE;
  }

  public String toString() {
   StringBuilder sb = new StringBuilder();
   sb.append("[ResourceLocatorKey]");
   sb.append(is_local_task ? "Local" : "Supplying");
   sb.append(" Job id=");
   sb.append(job_id);
   sb.append(", ");
   sb.append(is_local_task ? "Local" : "Supplying");
   sb.append(" BoT id=");
   sb.append(bot_id);
   sb.append(", Task id=");
   sb.append(task_id);
   return(sb.toString());
  }

  /**
   * Orders keys by Job id, then BoT id, then Task id. For example, (3,1,7) sorts before (3,2,0)
   * because the BoT ids decide. is_local_task is not compared, so a local key and a supplying key
   * with equal ids compare as equal.
   */
  public int compareTo(ResourceLocatorKey other) {
   int other_job_id = other.job_id;
   int other_bot_id = other.bot_id;
   int other_task_id = other.task_id;

   if (job_id < other_job_id) return(-1);
   if (job_id > other_job_id) return(+1);

   if (bot_id < other_bot_id) return(-1);
   if (bot_id > other_bot_id) return(+1);

   if (task_id < other_task_id) return(-1);
   if (task_id > other_task_id) return(+1);

   return(0);
  }

  public boolean equals(Object obj) {
   if (obj instanceof ResourceLocatorKey == false) return(false);

   // Equality follows compareTo, which keeps equals consistent with the TreeMap ordering.
   return(compareTo((ResourceLocatorKey)obj) == 0);
  }

  public int hashCode() {
   // Integer.MIN_VALUE marks the hash as not yet computed; the fields it mixes are final, so the
   // cached value stays valid once set.
   if (hashcode == Integer.MIN_VALUE) {
    hashcode = CommonMath.generateHashCode(job_id,CommonMath.generateHashCode(CommonMath.generateHashCode(bot_id),CommonMath.generateHashCode(task_id)));
   }

   return(hashcode);
  }

  // FIELDS //
  public final boolean is_local_task;
  public final int job_id;
  public final int bot_id;
  public final int task_id;
  private int hashcode;
 }

 ////////////////////
 // PRIVATE FIELDS //
 ////////////////////

 // reference to Peer managed by this ResourceLocator, used for logging //
 private final Peer managed_peer;

 // both tables mapping Task ids to Resource handles //
 private final Map<ResourceLocatorKey,ResourceHandle> rs_locator_local;
 private final Map<ResourceLocatorKey,ResourceHandle> rs_locator_supplying;

};
