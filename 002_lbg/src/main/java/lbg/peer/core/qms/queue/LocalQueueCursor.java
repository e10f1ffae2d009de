/*
 * Records the position of the last Task taken from a local queue: its Job id (both as an int and
 * as an Integer key), its BoT id and its scheduling id. update() copies these values from a
 * RequestContainer after checking it. clear() resets every value to -1, which is also how a new
 * cursor starts.
 */
package lbg.peer.core.qms.queue;

import lbg.common.exception.GridException;
import lbg.peer.core.qms.RequestContainer;
import lbg.task.Task;

public class LocalQueueCursor {
 // PRIVATE //
 private int current_job_id;
 private Integer current_job_id_as_key;
 private int current_bot_id;
 private Integer current_task_scheduling_id_as_key;
 // CONSTRUCTORS //
 public LocalQueueCursor() {
  // Field initializers run before this constructor body, so MINUS_ONE is already set when clear()
  // assigns it.
  clear();
 }

 ///////////////////
 // PUBLIC METHODS //
 ///////////////////

 public synchronized String toString() {
  StringBuilder sb = new StringBuilder();

  sb.append("[LocalQueueCursor]");
  sb.append(" current Job id=");
  sb.append(current_job_id);
  sb.append(", current BoT id=");
  sb.append(current_bot_id);
  sb.append(", current Task scheduling id=");
  sb.append(current_task_scheduling_id_as_key);

  return(sb.toString());
 }

 public int jobID() {
  return(current_job_id);
 }

 public int jobIDAsKey() {
  return(current_job_id_as_key);
 }

 public int boTID() {
  return(current_bot_id);
 }

 public Integer taskSchedulingIDAsKey() {
  return(current_task_scheduling_id_as_key);
 }

 public void clear() {
  current_job_id = -1;
  current_job_id_as_key = MINUS_ONE;
  current_bot_id = -1;
  current_task_scheduling_id_as_key = MINUS_ONE;
 }

 /**
  * All three checks run before any field is written, so a rejected container leaves the previous
  * position intact.
  */
 public void update(RequestContainer rc) throws GridException {
  if (rc == null) {
   throw new GridException("update(): illegal Task container");
  }

  Task t = rc.getTask();
  if (t == null) {
   throw new GridException("update(): illegal Task");
  }

  Integer task_scheduling_id = rc.getTaskSchedulingID();
  if (task_scheduling_id == null) {
   throw new GridException("update(): illegal Task scheduling id");
  }

  current_job_id = t.jobID();
  current_job_id_as_key = t.jobIDAsKey();
  current_bot_id = t.botID();
  current_task_scheduling_id_as_key = task_scheduling_id;
 }

 // PRIVATE //
 private final Integer MINUS_ONE = -1;
};
