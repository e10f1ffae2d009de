/*
 * Collects pairs of Job submission and completion times for one Peer. When storage is on, it
 * writes them to a text file as the JVM shuts down. The constructor decides once whether the two
 * parallel lists exist. addJob appends to both lists under the object's lock, and storeJobs, run
 * by the shutdown hook, writes one "submission completion" line per index. With storage off, the
 * lists stay null and addJob and storeJobs return false.
 */
package lbg.peer.core.qms.queue;

import java.util.ArrayList;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;

public class LocalQueueHistory {

 public LocalQueueHistory(String peer_id,boolean store_data) throws GridException {
  if (peer_id == null) {
   throw new GridException("LocalQueueHistory(): illegal Peer id");
  }

  this.peer_id = peer_id;
  this.store_data = store_data;
  if (this.store_data == true) {
   submission_t_list = new ArrayList<Long>();
   completion_t_list = new ArrayList<Long>();

   // create thread to be run at JVM shutdown time //
   Runnable r = new Runnable() {
    public void run() {
     storeJobs();
    }
   };

   // The hook thread calls storeJobs() once at JVM exit, so the collected history is written
   // without any explicit call.
   Runtime.getRuntime().addShutdownHook(new Thread(r));
  }
  else {
   submission_t_list = null;
   completion_t_list = null;
  }

 }

 public synchronized String toString() {
  StringBuilder sb = new StringBuilder();

  sb.append("[LocalQueueHistory]");

  return(sb.toString());
 }

 public synchronized boolean addJob(long submission_t,long completion_t) throws GridException {
  if (submission_t < 0l) {
   throw new GridException("addJob(): illegal Job submission time");
  }

  if (completion_t < 0l) {
   throw new GridException("addJob(): illegal Job completion time");
  }

  // Times must satisfy 0 <= submission <= completion <= current grid time. For example, (5, 12)
  // passes at time 20, while (12, 5) or a completion of 25 is rejected.
  if ( (submission_t > completion_t) || (completion_t > LightweightBarteringGrid.getTime()) ) {
   throw new GridException("addJob(): illegal Job times");
  }

  boolean retval = false;

  if (store_data == true) {
   assert areListsConsistent();

   submission_t_list.add(submission_t);
   completion_t_list.add(completion_t);
   retval = true;

   assert areListsConsistent();

  }

  return(retval);
 }

 public synchronized boolean addJobs(String jobs_list) throws GridException {
  if (jobs_list == null) {
   throw new GridException("addJobs(): illegal Jobs list");
  }

  boolean retval = false;

  if (store_data == true) {
   assert areListsConsistent();

   throw new GridException("yet to be implemented");
  }

  return(retval);
 }

 public synchronized boolean storeJobs() {
  boolean retval = false;

  if (store_data == true) {
   assert areListsConsistent();

   // file name //
   StringBuilder sb_fn = new StringBuilder();
   // For peer id p1 the resulting name is __p1_local_jobs_history.txt.
   sb_fn.append("__").append(peer_id).append("_local_jobs_history").append(".txt");

   // data //
   StringBuilder sb_data = new StringBuilder();
   // Index l of both lists belongs to the same Job, which is why addJob always appends to both
   // lists together; a pair (5, 12) becomes the line "5 12".
   for (int l=0; l<submission_t_list.size(); l++) {
    sb_data.append(submission_t_list.get(l)).append(" ").append(completion_t_list.get(l)).append("\n");
   }

   // store data //
   try {
    CommonFileHandling.writeFile(sb_fn.toString(),sb_data.toString());
   }
   catch(GridException e) {
    // A failed write is only printed to standard output together with the data, and the method
    // still returns true.
    System.out.println("storeJobs(): could not store Job submission times to " + sb_fn.toString() + "\n" + sb_data.toString() + "\n");
   }

   retval = true;
  }

  return(retval);
 }

 // PRIVATE //
 private synchronized boolean areListsConsistent() {
  return(submission_t_list.size() == completion_t_list.size());
 }
 private final String peer_id;
 private final boolean store_data;
 // lists of time data collected from Jobs
 // note: initialized to nulls if store_data == false
 private final ArrayList<Long> submission_t_list;
 private final ArrayList<Long> completion_t_list;
};
