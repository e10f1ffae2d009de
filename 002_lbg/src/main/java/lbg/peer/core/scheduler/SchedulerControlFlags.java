/*
 * Holds three scheduling flags behind one monitor and serves as the per-round request that the
 * live controller fills and hands to Scheduler.schedule.
 */
package lbg.peer.core.scheduler;

public class SchedulerControlFlags
{
  private boolean local_scheduling_flag, 
                            supplying_scheduling_flag,
                            consumption_scheduling_flag;
  public SchedulerControlFlags ()
  {
    local_scheduling_flag       = 
    supplying_scheduling_flag   =
    consumption_scheduling_flag = false;
  }
  
  /**
   * Prints only the tag, not the flag values.
   */
  @Override
  public synchronized String toString ()
  {
    StringBuilder sb = new StringBuilder ();
    sb.append ("[SchedulerControlFlags]");
    return sb.toString ();
  }
  
  public synchronized void clear ()
  {
    local_scheduling_flag       = 
    supplying_scheduling_flag   =
    consumption_scheduling_flag = false;
  }
  
  @Deprecated
  public synchronized void setFlags (boolean local_scheduling_flag,
                                     boolean supplying_scheduling_flag,
                                     boolean consumption_scheduling_flag)
  {
    this.local_scheduling_flag       = local_scheduling_flag;
    this.supplying_scheduling_flag   = supplying_scheduling_flag;
    this.consumption_scheduling_flag = consumption_scheduling_flag;
  }
  
  /**
   * Merges by OR: a true argument sets its flag and a false one leaves it as it was, so only clear
   * resets flags. Current (true, false, false) merged with (false, true, false) gives (true, true,
   * false).
   */
  public synchronized void setFlagsIfTrue (boolean local_scheduling_flag,
                                           boolean supplying_scheduling_flag,
                                           boolean consumption_scheduling_flag)
  {
    this.local_scheduling_flag       |= local_scheduling_flag;
    this.supplying_scheduling_flag   |= supplying_scheduling_flag;
    this.consumption_scheduling_flag |= consumption_scheduling_flag;
  }
  
  @Deprecated
  public synchronized void copyFlags (SchedulerControlFlags flags)
  {
    // Overwrites all three flags of the argument, true ones included, with this object's values.
    // This object is left unchanged, and its monitor is held while the argument's monitor is
    // taken.
    flags.setFlags (local_scheduling_flag,
                    supplying_scheduling_flag,
                    consumption_scheduling_flag);
  }
  
  public synchronized boolean getLocalSchedulingFlag ()
  {
    return local_scheduling_flag;
  }
  
  public synchronized boolean getSupplyingSchedulingFlag ()
  {
    return supplying_scheduling_flag;
  }
  
  public synchronized boolean getConsumptionSchedulingFlag ()
  {
    return consumption_scheduling_flag;
  }
}
