package lbg.peer.core.rms;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.peer.Peer;
import lbg.peer.workflow.TemporalTasksGrouping;
import lbg.protocol.data.MetaGridData;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;

/**
 * Maps each data id to the set of Resources holding a replica of it. Keys whose set becomes empty
 * are removed, so every present key maps to a non-empty set and get() returns null for untracked
 * data.
 */
public class ResourceDataTracker {

 // CONSTRUCTORS //
 public ResourceDataTracker(Peer managed_peer) throws GridException {
  if (managed_peer == null) {
   throw new GridException("ResourceDataTracker(): illegal Peer");
  }

  this.managed_peer = managed_peer;

  db = new TreeMap<String,Set<ResourceHandle>>();
 }

 ///////////////////
 // PUBLIC METHODS //
 ///////////////////

 public synchronized String toString() {
  StringBuilder sb = new StringBuilder();

  sb.append("[ResourceDataTracker] ");
  sb.append("\n  ->  Tracked data DB size = ");
  sb.append(db.size());
  sb.append("\n  ->  Tracked data = { ");
  for (String data_id : db.keySet()) {
   sb.append(data_id);
   sb.append(" ");
  }
  sb.append("}");

  return(sb.toString());
 }

 public synchronized boolean trackData(String data_id,ResourceHandle rh) throws GridException {
  if (data_id == null) {
   throw new GridException("trackData(): illegal data id");
  }

  if (rh == null) {
   throw new GridException("trackData(): illegal ResourceHandle");
  }

  Set<ResourceHandle> data_item = db.get(data_id);
  if (data_item == null) {
   // first time for tracking of this data //
   data_item = new TreeSet<ResourceHandle>();
   // The method is synchronized, so a non-null previous value here can only mean inconsistent
   // state.
   if (db.put(data_id, data_item) != null) {
    throw new GridException("trackData(): corrupted data");
   }
  }

  // Returns false when rh is already tracked for this data id, so duplicates are ignored.
  return(data_item.add(rh));
 }

 public synchronized void untrackData(String data_id,ResourceHandle rh) throws GridException {
  if (data_id == null) {
   throw new GridException("untrackData(): illegal data id");
  }

  if (rh == null) {
   throw new GridException("untrackData(): illegal ResourceHandle");
  }

  Set<ResourceHandle> data_item = db.get(data_id);
  if (data_item == null) {
   throw new GridException("untrackData(): data " + data_id + " not tracked");
  }

  if (data_item.remove(rh) == false) {
   throw new GridException("untrackData(): data not tracked on target Resource");
  }

  // Dropping the empty set keeps the rule that tracked ids always have at least one Resource.
  if (data_item.size() == 0) {
   // no more data with this id //
   if (db.remove(data_id) == null) {
    throw new GridException("untrackData(): corrupted data");
   }
  }
 }

 public synchronized void untrackData(String[] data_ids,ResourceHandle rh) throws GridException {
  if (data_ids == null) {
   throw new GridException("untrackData(): illegal data ids");
  }

  if (rh == null) {
   throw new GridException("untrackData(): illegal ResourceHandle");
  }

  // Stops at the first id that fails. Ids processed before it stay untracked.
  for (String data_id: data_ids) {
   untrackData(data_id,rh);
  }
  // for //
 }

 public synchronized void untrackAllData(String[] data_ids,ResourceHandle rh) throws GridException {
  untrackData(data_ids,rh);

  // After the listed ids are removed, rh must appear under no other data id. The caller has to
  // pass every id it holds, or this throws.
  for (Set<ResourceHandle> set : db.values()) {
   if (set.contains(rh)) {
    throw new GridException("untrackAllData(): corrupted data");
   }
  }
  // for //
 }

 public synchronized Set<ResourceHandle> locateResourcesWithReplicatedData(String data_id) throws GridException {
  if (data_id == null) {
   throw new GridException("locateResourcesWithReplicatedData(): illegal data id");
  }

  // Returns the tracker's own stored set, or null when the id is untracked.
  return(db.get(data_id));
 }

 public synchronized Set<ResourceHandle> locateResourcesWithReplicatedData(String[] data_ids) throws GridException {
  if (data_ids == null) {
   throw new GridException("locateResourcesWithReplicatedData(): illegal data ids");
  }

  Set<ResourceHandle> inter_s = null;

  // Intersects the Resource sets of tracked ids only; untracked ids are skipped rather than
  // emptying the result. For example, A->{r1,r2}, B->{r2,r3} and an untracked C give {r2}. Returns
  // null if the result is empty or no id is tracked.
  for (String data_id : data_ids) {
   if (data_id == null) {
    throw new GridException("locateResourcesWithReplicatedData(): illegal data id");
   }

   Set<ResourceHandle> s = db.get(data_id);
   if (s != null) {
    // tracking info for this data id is available //
    if (inter_s == null) {
     // first iteration //
     inter_s = new TreeSet<ResourceHandle>(s);
    }
    else {
     // next iterations //
     inter_s.retainAll(s);
    }
   }
  }

  return( (inter_s == null || inter_s.size() == 0) ? null : inter_s);
 }

 @Deprecated
 public synchronized Set<TransferCostData> locateIdleResourcesWithStorageAffinity(Task t) throws GridException {
  if (t == null) {
   throw new GridException("locateResourcesWithStorageAffinity(): illegal Task");
  }

  // get union set of all Resources storing some of the input data set of the target Task //
  Set<ResourceHandle> union_s = new TreeSet<ResourceHandle>();
  for (MetaGridData data : t.getInputMetaGridDataSet()) {
   if (data.id == null) {
    throw new GridException("locateResourcesWithStorageAffinity(): illegal data id");
   }

   Set<ResourceHandle> s = db.get(data.id);
   if (s != null) {
    union_s.addAll(s);
   }
  }

  if (union_s.size() == 0) {
   return(null);
  }

  // determine which Resources in the set have optimal storage affinity with
  // the target Task, from their Working Sets
  TreeSet<TransferCostData> sorted_s = new TreeSet<TransferCostData>();
  // A distance never exceeds the total input size, which is the cost when nothing is already
  // stored.
  long HIGHEST_TRANSFER_COST = t.getInputDataSetSize();
  for (ResourceHandle rh : union_s) {
   // pick up Working Sets of idle Resources only //
   WorkingSet ws = managed_peer.rms().getWorkingSetOfIdleResource(rh);
   if (ws == null) {
    // A missing Working Set is expected only for busy Resources; for an idle one it means
    // inconsistent RMS data.
    if (rh.idle() == true) {
     throw new GridException("locateResourcesWithStorageAffinity(): corrupted RMS data");
    }
    else {
     continue;
    }
   }

   long d = TemporalTasksGrouping.distance(ws.getMetaGridData(),t.getInputMetaGridDataSet());
   assert d <= HIGHEST_TRANSFER_COST;

   TransferCostData tch = new TransferCostData(rh,d);
   // compareTo() orders by distance, then by Resource, so equal distances keep separate entries.
   sorted_s.add(tch);
  }

  return(sorted_s.size() > 0 ? sorted_s : null);
 }


 /**
  * Picks the idle Resource with the lowest transfer cost, breaking ties by the smaller Working
  * Set. On a full tie, the first in handle order wins. Returns null if no input data is tracked or
  * no candidate is idle.
  */
 public synchronized ResourceHandle locateIdleResourceWithBestStorageAffinity(Task t) throws GridException {
  if (t == null) {
   throw new GridException("locateIdleResourceWithBestStorageAffinity(): illegal Task");
  }

  // get union set of all Resources storing some of the input data set of the target Task //
  Set<ResourceHandle> union_s = new TreeSet<ResourceHandle>();
  for (MetaGridData data : t.getInputMetaGridDataSet()) {
   if (data.id == null) {
    throw new GridException("locateIdleResourceWithBestStorageAffinity(): illegal data id");
   }

   Set<ResourceHandle> s = db.get(data.id);
   if (s != null) {
    union_s.addAll(s);
   }
  }

  if (union_s.size() == 0) {
   return(null);
  }

  // determine which Resource in the set has best storage affinity with the target Task
  ResourceHandle best_rh = null;
  long HIGHEST_TRANSFER_COST = t.getInputDataSetSize();
  // Starts one above the maximum, so the first idle Resource is always taken. With input size 100
  // the start is 101, and d=100 still wins.
  long lowest_transfer_cost = HIGHEST_TRANSFER_COST+1;
  int lowest_ws_size = Integer.MAX_VALUE;
  boolean flag = false;
  for (ResourceHandle rh : union_s) {
   // pick up Working Sets of idle Resources only //
   WorkingSet ws = managed_peer.rms().getWorkingSetOfIdleResource(rh);
   if (ws == null) {
    // Records that at least one Resource was skipped, which makes a null result legitimate.
    flag = true;
    continue;
   }

   long d = TemporalTasksGrouping.distance(ws.getMetaGridData(),t.getInputMetaGridDataSet());
   assert d <= HIGHEST_TRANSFER_COST;

   if (d < lowest_transfer_cost) {
    // a strictly lower transfer cost gives this Resource priority //
    best_rh = rh;
    lowest_transfer_cost = d;
    lowest_ws_size = ws.size();
   }
   else if (d == lowest_transfer_cost) {
    // in case of a equal transfer cost, award this Resource if it has a smaller Working Set size //
    int ws_size = ws.size();
    if (ws_size < lowest_ws_size) {
     best_rh = rh;
     lowest_transfer_cost = d;
     lowest_ws_size = ws_size;
    }
   }
  }

  // sanity check
  if ( !(flag == true || lowest_transfer_cost <= HIGHEST_TRANSFER_COST) ) {
   throw new GridException("locateIdleResourceWithBestStorageAffinity(): corrupted data");
  }

  return(best_rh);
 }

 /**
  * Ties keep the earlier id because the comparison is strict. For example, A and B both on 3
  * Resources gives A. Returns null if no id is tracked.
  */
 public synchronized String locateMostLocallyReplicatedData(String[] data_ids) throws GridException {
  if (data_ids == null || data_ids.length == 0) {
   throw new GridException("locateMostLocallyReplicatedData(): illegal data ids");
  }

  String max_data_id = null;
  int max_freq = -1;

  for (String data_id : data_ids) {
   if (data_id == null) {
    throw new GridException("locateMostLocallyReplicatedData(): illegal data id");
   }

   // inspect how many Resources locally store this data //
   Set<ResourceHandle> s = db.get(data_id);
   if (s != null) {
    // at least one Resources locally stores this data //
    int freq = s.size();
    if (freq > max_freq) {
     // new most locally replicated data //
     max_freq = freq;
     max_data_id = data_id;
    }
   }
  }

  return(max_data_id);
 }

 /**
  * Untracked ids are skipped, so the smallest count found is at least 1. Ties keep the earlier id.
  * Returns null if no id is tracked.
  */
 public synchronized String locateLessLocallyReplicatedData(String[] data_ids) throws GridException {
  if (data_ids == null || data_ids.length == 0) {
   throw new GridException("locateLessLocallyReplicatedData(): illegal data ids");
  }

  String min_data_id = null;
  int min_freq = Integer.MAX_VALUE;

  for (String data_id : data_ids) {
   if (data_id == null) {
    throw new GridException("locateLessLocallyReplicatedData(): illegal data id");
   }

   // inspect how many Resources locally store this data //
   Set<ResourceHandle> s = db.get(data_id);
   if (s != null) {
    // at least one Resources locally stores this data //
    int freq = s.size();
    if (freq < min_freq) {
     // new less locally replicated data //
     min_freq = freq;
     min_data_id = data_id;
    }
   }
  }

  return(min_data_id);
 }

 ///////////////////////////////////
 // INNER CLASS: TransferCostData //
 ///////////////////////////////////
 public static class TransferCostData implements Comparable<TransferCostData> {
  // CONSTRUCTORS //
  public TransferCostData(ResourceHandle rh,long distance) throws GridException {
   if (rh == null) {
    throw new GridException("TransferCostData(): illegal ResourceHandle");
   }

   if (distance < 0l) {
    throw new GridException("TransferCostData(): illegal distance");
   }

   this.rh = rh;
   this.distance = distance;
   // MIN_VALUE marks a hash not yet computed. A computed value equal to it is simply recomputed,
   // with the same result.
   hashcode = Integer.MIN_VALUE;
  }

  public String toString() {
   StringBuilder sb = new StringBuilder();

   sb.append("[TransferCostData] ");

   return(sb.toString());
  }

  public int compareTo(TransferCostData tch) {
   long my_size = distance;
   long other_size = tch.distance();

   if (my_size < other_size) return(-1);
   if (my_size > other_size) return(+1);
   return(rh.compareTo(tch.resource()));
  }

  public boolean equals(Object obj) {
   if (obj instanceof TransferCostData == false) return(false);

   return(this.compareTo((TransferCostData)obj) == 0);
  }

  public int hashCode() {
   if (hashcode == Integer.MIN_VALUE) {
    hashcode = CommonMath.generateHashCode(distance);
   }

   return(hashcode);
  }

  // ACCESSORS //
  public ResourceHandle resource() {
   return(rh);
  }

  public long distance() {
   return(distance);
  }

  // PRIVATE //
  private final ResourceHandle rh;
  private final long distance;
  private int hashcode;
 };


 ////////////////////
 // PRIVATE FIELDS //
 ////////////////////

 // used to reference Peer's RMS working sets //
 private Peer managed_peer;

 // table mapping data ids to sets of Resource handles //
 private Map<String,Set<ResourceHandle>> db;

};
