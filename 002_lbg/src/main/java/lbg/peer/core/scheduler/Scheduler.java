/*
 * Owns one peer's scheduling policies and runs them in a fixed order each round, keeping counters
 * of reported decisions. The constructor turns six policy names into enum constants and builds one
 * policy from each. schedule then runs local, supplying and consumption scheduling as the control
 * flags ask, and may ask the negotiator controller to generate supplying requests. Every policy
 * call holds this object's monitor and then the peer's rms monitor, in that order. The account
 * methods update counters and a measurement that toString and getBlacklistedSupplierRatio report.
 */
package lbg.peer.core.scheduler;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.common.math.Measurement;
import lbg.common.math.MeasurementFactory;
import lbg.peer.Peer;
import lbg.peer.core.negotiator.Negotiator;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingPolicy;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingType;
import lbg.peer.strategy.scheduling.LocalSchedulingPolicy;
import lbg.peer.strategy.scheduling.LocalSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingFilteringPolicy;
import lbg.peer.strategy.scheduling.SupplyingFilteringType;
import lbg.peer.strategy.scheduling.SupplyingRunningPreemptionPolicy;
import lbg.peer.strategy.scheduling.SupplyingRunningPreemptionType;
import lbg.peer.strategy.scheduling.SupplyingSchedulingPolicy;
import lbg.peer.strategy.scheduling.SupplyingSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingWaitingPreemptionPolicy;
import lbg.peer.strategy.scheduling.SupplyingWaitingPreemptionType;
import lbg.task.Task;


public class Scheduler implements ISchedulerStats
{
  private final Peer            managed_peer;
  /**
   * Policy names exactly as given, kept only for toString.
   */
  private final String          target_scheduling_local_policy, target_scheduling_running_preemption_policy,
      target_scheduling_waiting_preemption_policy, target_supplying_filtering_policy,
      target_scheduling_supplying_policy, target_scheduling_consumption_policy;
  /**
   * True only when both the supplying and the consumption policy types report a bartering
   * strategy.
   */
  private final boolean         is_bartering_strategy;
  
  private final LocalSchedulingPolicy          local_policy;
  private final SupplyingRunningPreemptionPolicy  running_preemption_policy;
  private final SupplyingWaitingPreemptionPolicy waiting_preemption_policy;
  private final SupplyingFilteringPolicy       supplying_filtering_policy;
  private final ConsumptionSchedulingPolicy     consumption_policy;
  private final SupplyingSchedulingPolicy        supplying_policy;
  
  /**
   * Decision counters: consumption adds the number of scheduled tasks per call, and the other
   * three add one per account call.
   */
  private long                  scheduler_decision_local, scheduler_decision_preemption, scheduler_decision_supplying,
      scheduler_decision_consumption;

  /**
   * Summarizes one blacklisted supplier ratio for each consumption accounting call.
   */
  private final Measurement     m_blacklisted_supplier_ratio;
  
  public Scheduler (Peer peer,
                    Negotiator negotiator,
                    String target_scheduling_local_policy,
                    String target_scheduling_running_preemption_policy,
                    String target_scheduling_waiting_preemption_policy,
                    String target_supplying_filtering_policy,
                    String target_scheduling_supplying_policy,
                    String target_scheduling_consumption_policy) throws GridException
  {
    // Every argument must be non-null, and a null one fails before any policy is built.
    if (peer == null)
      throw new GridException ("Scheduler(): illegal Peer");
    if (negotiator == null)
      throw new GridException ("Scheduler(): illegal Peer");
    if (target_scheduling_local_policy == null)
      throw new GridException ("Scheduler(): illegal target Scheduling Local policy");
    if (target_scheduling_running_preemption_policy == null)
      throw new GridException ("Scheduler(): illegal target waiting Scheduling Preemption policy");
    if (target_scheduling_waiting_preemption_policy == null)
      throw new GridException ("Scheduler(): illegal target running Scheduling Preemption policy");
    if (target_supplying_filtering_policy == null)
      throw new GridException ("Scheduler(): illegal target Supplying filtering policy");
    if (target_scheduling_supplying_policy == null)
      throw new GridException ("Scheduler(): illegal target Scheduling Supplying policy");
    if (target_scheduling_consumption_policy == null)
      throw new GridException ("Scheduler(): illegal target Scheduling Consumption policy");
    managed_peer = peer;
    this.target_scheduling_local_policy = target_scheduling_local_policy;
    this.target_scheduling_running_preemption_policy = target_scheduling_running_preemption_policy;
    this.target_scheduling_waiting_preemption_policy = target_scheduling_waiting_preemption_policy;
    this.target_supplying_filtering_policy = target_supplying_filtering_policy;
    this.target_scheduling_supplying_policy = target_scheduling_supplying_policy;
    this.target_scheduling_consumption_policy = target_scheduling_consumption_policy;
    boolean tmp_is_bartering_strategy = true;
    
    try
    {
      // valueOf needs the exact constant name. An unknown or differently cased name raises
      // IllegalArgumentException, which is rewrapped as GridException with the name appended.
      LocalSchedulingType lst = LocalSchedulingType.valueOf (this.target_scheduling_local_policy);
      local_policy = lst.createLocalSchedulingPolicy (managed_peer, this);
    }
    catch (IllegalArgumentException e)
    {
      throw new GridException ("Scheduler(): illegal Local Scheduling policy" +
                               this.target_scheduling_local_policy,
                               e);
    }
    
    try
    {
      SupplyingRunningPreemptionType rpt =
                                     SupplyingRunningPreemptionType.valueOf (this.target_scheduling_running_preemption_policy);
      // The running preemption policy gets this scheduler, as do the local, supplying and
      // consumption policies. The waiting preemption and filtering policies get only the peer.
      running_preemption_policy = rpt.createSupplyingRunningPreemptionPolicy (managed_peer,
                                                                     this);
    }
    catch (IllegalArgumentException e)
    {
      throw new GridException ("Scheduler(): illegal running Preemption Scheduling policy" +
                               this.target_scheduling_running_preemption_policy,
                               e);
    }
    
    try
    {
      SupplyingWaitingPreemptionType wpt =
                                     SupplyingWaitingPreemptionType.valueOf (this.target_scheduling_waiting_preemption_policy);
      waiting_preemption_policy = wpt.createSupplyingWaitingPreemptionPolicy (managed_peer);
    }
    catch (IllegalArgumentException e)
    {
      throw new GridException ("Scheduler(): illegal waiting Preemption Scheduling policy" +
                               this.target_scheduling_waiting_preemption_policy,
                               e);
    }
    
    try
    {
      SupplyingFilteringType sft = 
                                 SupplyingFilteringType.valueOf (this.target_supplying_filtering_policy);
      supplying_filtering_policy = sft.createSupplyingFilteringPolicy (managed_peer);
    }
    catch (IllegalArgumentException e)
    {
      throw new GridException ("Scheduler(): illegal Supplying filtering policy " +
                               this.target_supplying_filtering_policy,
                               e);
    }
    
    try
    {
      SupplyingSchedulingType sst = 
                                     SupplyingSchedulingType.valueOf (this.target_scheduling_supplying_policy);
      // Either the supplying type or the consumption type alone can turn bartering off; the local,
      // preemption and filtering types have no effect on it.
      if (!sst.isBarteringStrategy ())
        tmp_is_bartering_strategy = false;
      supplying_policy = sst.createSupplyingSchedulingPolicy (managed_peer, this);
    }
    catch (IllegalArgumentException e)
    {
      throw new GridException ("Scheduler(): illegal Supplying Scheduling policy" +
                               this.target_scheduling_supplying_policy,
                               e);
    }
    
    try
    {
      ConsumptionSchedulingType cst =
                                    ConsumptionSchedulingType.valueOf (this.target_scheduling_consumption_policy);
      if (!cst.isBarteringStrategy ())
        tmp_is_bartering_strategy = false;
      consumption_policy = cst.createConsumptionSchedulingPolicy (managed_peer, this);
    }
    catch (IllegalArgumentException e)
    {
      throw new GridException ("Scheduler(): illegal Consumption Scheduling policy" +
                               this.target_scheduling_consumption_policy,
                               e);
    }
    
    is_bartering_strategy = tmp_is_bartering_strategy;
    scheduler_decision_local    =
    scheduler_decision_preemption   =
    scheduler_decision_supplying    =
    scheduler_decision_consumption = 0L;
    
    m_blacklisted_supplier_ratio =
                                 MeasurementFactory.createSummarizedMeasurement ("blacklisted supplier ratio");
  }
  
  @Override
  public synchronized String toString ()
  {
    final StringBuilder sb = new StringBuilder ();
    sb.append ("[Scheduler ");
    sb.append (managed_peer.id ());
    sb.append ("]");
    sb.append ("\n  ->  Local       Scheduling = ");
    sb.append (target_scheduling_local_policy);
    sb.append ("\n  ->  Preemption (running)   = ");
    sb.append (target_scheduling_running_preemption_policy);
    sb.append ("\n  ->  Preemption (waiting)   = ");
    sb.append (target_scheduling_waiting_preemption_policy);
    sb.append ("\n  ->  Supplying   filtering  = ");
    sb.append (target_supplying_filtering_policy);
    sb.append ("\n  ->  Supplying   Scheduling = ");
    sb.append (target_scheduling_supplying_policy);
    sb.append ("\n  ->  Consumption Scheduling = ");
    sb.append (target_scheduling_consumption_policy);
    sb.append ("\n  ->  Bartering ");
    sb.append (is_bartering_strategy ? "enabled" : "disabled");
    // Common denominator for the four labels below. With counts 3, 1, 4 and 2 it is 10, and each
    // label gets its own counter, 10 and the factor 100.
    final long scheduler_decisions = scheduler_decision_local + scheduler_decision_preemption +
                               scheduler_decision_consumption + scheduler_decision_supplying;
    sb.append ("\n  ->  scheduling decisions = { ");
    sb.append (CommonMath.div_label (scheduler_decision_local,
                                     scheduler_decisions,
                                     100.));
    sb.append ("% Local, ");
    sb.append (CommonMath.div_label (scheduler_decision_preemption, 
                                     scheduler_decisions,
                                     100.));
    sb.append ("% Local preemption, ");
    sb.append (CommonMath.div_label (scheduler_decision_consumption, 
                                     scheduler_decisions,
                                     100.));
    sb.append ("% Consumption, ");
    sb.append (CommonMath.div_label (scheduler_decision_supplying, 
                                     scheduler_decisions,
                                     100.));
    sb.append ("% Supplying");
    sb.append (" }");
    
    // The mean ratio, which lies in 0 to 1, is labelled with denominator 1 and factor 100, the
    // same call shape as the decision shares above.
    sb.append ("\n  ->  blacklisting decisions = { ")
      .append (CommonMath.div_label (m_blacklisted_supplier_ratio.getMean (), 
                                     1L,
                                     100.))
      .append (" % blacklisted suppliers")
      .append (" }");
    
    return sb.toString ();
  }
  

  /**
   * Runs one round for the given flags, and at least one flag must be set or the call fails before
   * any policy runs. The flags are only read here, so clearing them is left to the caller.
   */
  public synchronized void schedule (SchedulerControlFlags ctrl_flags) throws GridException
  {
    if (ctrl_flags == null)
      throw new GridException ("schedule(): illegal control flags");
    
    final boolean local_scheduling_flag       = ctrl_flags.getLocalSchedulingFlag (),
                  supplying_scheduling_flag   = ctrl_flags.getSupplyingSchedulingFlag (),
                  consumption_scheduling_flag = ctrl_flags.getConsumptionSchedulingFlag ();
    if (!local_scheduling_flag && !supplying_scheduling_flag && !consumption_scheduling_flag)
      throw new GridException ("schedule(): illegal control flags");
    
    boolean gen_supplying_requests = false;
    
    // Local tasks are placed first whenever local or consumption scheduling is asked for. The
    // waiting-task check that follows decides whether more supplying requests are needed.
    if (local_scheduling_flag || consumption_scheduling_flag)
    {
      scheduleLocalTasks ();
      
      gen_supplying_requests = managed_peer.qms ().hasWaitingLocalTasks ();
      
    }
    if (supplying_scheduling_flag)
    {
      // Supplying scheduling runs after local placement and before consumption scheduling within
      // the same round.
      scheduleSupplyingTasks ();
    }
    
    if (consumption_scheduling_flag)
    {
      scheduleConsumptionTasks ();
      
      // Rechecked after consumption scheduling, and it overwrites the earlier result. If tasks
      // were waiting after local scheduling but none are after consumption, no requests are
      // generated.
      gen_supplying_requests = managed_peer.qms ().hasWaitingLocalTasks ();
    }
    
    if (gen_supplying_requests)
    {
      // The lock is reentrant, so a caller already holding rms, as the live controller does, does
      // not block here.
      synchronized(managed_peer.rms())
      {
        managed_peer.negotiatorController ().activateSupplyingRequestsGeneration ();
      }
    }
    
  }
  
  /**
   * Like every policy wrapper here, it locks this scheduler first and then the rms monitor, so the
   * policy runs while no other rms holder is active.
   */
  private synchronized void scheduleLocalTasks () throws GridException
  {
    synchronized (managed_peer.rms ())
    {
      local_policy.scheduleLocalTasks ();
    }
  }
  
  public synchronized void preemptLocalResources (Task prioritary_task) throws GridException
  {
    synchronized (managed_peer.rms ())
    {
      running_preemption_policy.preemptLocalResources (prioritary_task);
    }
  }
  
  public synchronized void preemptWaitingSupplyingTasks () throws GridException
  {
    synchronized (managed_peer.rms ())
    {
      waiting_preemption_policy.preemptWaitingSupplyingTasks ();
    }
  }
    
  public synchronized boolean filterOutSupplyingTask (final Task t) throws GridException
  {
    synchronized (managed_peer.rms ())
    {
      return supplying_filtering_policy.filterOutSupplyingTask (t);
    }
  }
  
  private synchronized boolean scheduleConsumptionTasks () throws GridException
  {
    synchronized (managed_peer.rms ())
    {
      // True only when the policy reports at least one scheduled task; a zero or negative count
      // gives false.
      return consumption_policy.scheduleConsumptionTasks () > 0;
    }
  }
  
  private synchronized void scheduleSupplyingTasks () throws GridException
  {
    synchronized (managed_peer.rms ())
    {
      supplying_policy.scheduleSupplyingTasks ();
      // Replication runs right after supplying scheduling and still under the rms lock, so it sees
      // the assignments just made.
      managed_peer.rms ().replicateSupplyingData ();
    }
  }
  
  public synchronized void accountSchedulerLocalDecision ()
  {
    ++scheduler_decision_local;
  }
  
  public synchronized void accountSchedulerPreemptionDecision ()
  {
    ++scheduler_decision_preemption;
  }
  
  public synchronized void accountSchedulerConsumptionDecision (long scheduled_tasks,
                                                                double blacklisted_supplier_ratio)
      throws GridException
  {
    // Both checks run before any update, so a rejected call leaves the counters and the
    // measurement unchanged. scheduled_tasks must be at least 1, and the ratio must lie within 0
    // and 1 inclusive.
    if (scheduled_tasks <= 0L)
      throw new GridException ("accountSchedulerConsumptionDecision(): illegal Consumption Tasks scheduling decisions count");
    if (blacklisted_supplier_ratio < 0. || blacklisted_supplier_ratio > 1.)
      throw new GridException ("accountSchedulerConsumptionDecision(): illegal Consumption Tasks scheduling blacklisted supplier ratio");
    // Adds the task count, not one per call. A call with 5 tasks and ratio 0.2 adds 5 to the
    // counter but only one observation of 0.2.
    scheduler_decision_consumption += scheduled_tasks;
    m_blacklisted_supplier_ratio.addObservation (blacklisted_supplier_ratio);
  }
  
  public synchronized void accountSchedulerSupplyingDecision ()
  {
    ++scheduler_decision_supplying;
  }
  
  /**
   * Mean over consumption accounting calls, with each call weighted equally whatever its task
   * count.
   */
  public synchronized double getBlacklistedSupplierRatio ()
  {
    return m_blacklisted_supplier_ratio.getMean ();
  }
}
