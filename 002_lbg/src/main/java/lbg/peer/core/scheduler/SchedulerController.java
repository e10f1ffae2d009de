/*
 * Collects scheduling requests for one peer as three pending flags and signals a subclass-specific
 * wakeup on each request. Each activate method sets its flags and calls awakeScheduler while still
 * holding this monitor, so the wakeup always sees those flags set. The scheduling side checks
 * couldSchedule and then drains the flags with getAndResetControlFlags.
 */
package lbg.peer.core.scheduler;

import lbg.common.exception.GridException;
import lbg.peer.Peer;

public abstract class SchedulerController
{
  private Peer   managed_peer;
  /**
   * Pending requests since the last drain. Repeated activations of the same kind collapse into one
   * true flag.
   */
  private boolean     local_scheduling_flag,
                                 supplying_scheduling_flag,
                                 consumption_scheduling_flag;
  
  public SchedulerController (Peer managed_peer) throws GridException
  {
    if (managed_peer == null)
      throw new GridException ("SchedulerController(): illegal Peer");
    this.managed_peer = managed_peer;
    local_scheduling_flag       =
    supplying_scheduling_flag   =
    consumption_scheduling_flag = false;
  }
  
  @Override
  public synchronized String toString ()
  {
    StringBuilder sb = new StringBuilder ();
    sb.append ("[SchedulerController ");
    sb.append (managed_peer.id ());
    sb.append ("]");
    return sb.toString ();
  }
  
  public synchronized void activateLocalScheduling () throws GridException
  {
    local_scheduling_flag = true;
    awakeScheduler ();
  }
  
  public synchronized void activateSupplyingScheduling () throws GridException
  {
    supplying_scheduling_flag = true;
    awakeScheduler ();
  }
  
  public synchronized void activateConsumptionScheduling () throws GridException
  {
    consumption_scheduling_flag = true;
    awakeScheduler ();
  }
  
  public synchronized void activateLocalAndConsumptionScheduling () throws GridException
  {
    local_scheduling_flag = true;
    consumption_scheduling_flag = true;
    awakeScheduler ();
  }
  
  public synchronized void activateLocalAndSupplyingScheduling () throws GridException
  {
    local_scheduling_flag = true;
    supplying_scheduling_flag = true;
    awakeScheduler ();
  }
  
  public synchronized void activateAllScheduling () throws GridException
  {
    local_scheduling_flag     = true;
    supplying_scheduling_flag = true;
    consumption_scheduling_flag = true;
    awakeScheduler ();
  }

  
  public synchronized boolean couldSchedule ()
  {
    return local_scheduling_flag || 
           supplying_scheduling_flag ||
           consumption_scheduling_flag;
  }
  
  /**
   * Merge and reset happen under one monitor hold, so no request is lost: it either lands in this
   * drain or stays pending for the next one. The target's flags are OR-ed into rather than
   * overwritten, so the caller must clear them between rounds.
   */
  public synchronized void getAndResetControlFlags (SchedulerControlFlags ctrl_flags)
  {
    ctrl_flags.setFlagsIfTrue (local_scheduling_flag,
                               supplying_scheduling_flag,
                               consumption_scheduling_flag);
    local_scheduling_flag       =
    supplying_scheduling_flag   =
    consumption_scheduling_flag = false;
  }
  
  /**
   * Called by every activate method with this controller's monitor held and at least one flag set.
   */
  public abstract void awakeScheduler () throws GridException;
}
