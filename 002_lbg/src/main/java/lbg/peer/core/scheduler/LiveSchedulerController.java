/*
 * Runs scheduling rounds on a background worker in live mode. Activate calls on the base
 * controller record pending flags and then call awakeScheduler, which puts a token into a small
 * queue. The run loop takes each token, moves the pending flags into its own flag object, and asks
 * the Scheduler to schedule while holding the peer's rms lock. Flags accumulate between rounds, so
 * a few queued tokens are enough to cover many wakeups.
 */
package lbg.peer.core.scheduler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;

public class LiveSchedulerController extends SchedulerController implements Runnable
{
  private final Peer            managed_peer;
  private final Scheduler       scheduler;
  private final SchedulerControlFlags ctrl_flags;
  private final LinkedBlockingQueue<Boolean>  q;
  private final ThreadPool      thread_pool;
  /**
   * Most tokens the queue may hold. Further wakeups add no token, because their flags are already
   * merged into the pending set that the next round reads.
   */
  private final static int      threshold = 2;
  /**
   * Peak queue size seen by awakeScheduler, counted as the size after a put.
   */
  private AtomicInteger         max_size;
  
  public LiveSchedulerController (Peer peer, Scheduler scheduler) throws GridException
  {
    super (peer);
    if ( LightweightBarteringGrid.getMode () == VirtualizationLevel.SIM_MODE)
      throw new GridException ("LiveSchedulerController(): unsupported mode");
    if (peer == null)
      throw new GridException ("LiveSchedulerController(): illegap Peer");
    if (scheduler == null)
      throw new GridException ("LiveSchedulerController(): illegal Scheduler");
    managed_peer = peer;
    this.scheduler = scheduler;
    ctrl_flags = new SchedulerControlFlags ();
    q = new LinkedBlockingQueue<Boolean> ();
    // The pool is built around this object, so the worker it starts runs the loop in run.
    thread_pool = new ThreadPool (this, 1, true, false, "Scheduler-daemon");
    max_size = new AtomicInteger (0);
  }
  
  @Override
  public synchronized String toString ()
  {
    StringBuilder sb = new StringBuilder ();
    sb.append (CommonStringHandling.replaceTag (super.toString (),
                                                "[SchedulerController]",
                                                "[LiveSchedulerController]"));
    return sb.toString ();
  }
  
  public void run ()
  {
    while (true)
    {
      try
      {
        // Blocks until a token arrives. A token whose flags were already drained by an earlier
        // round finds couldSchedule false and is skipped.
        q.take ();
        if (couldSchedule ())
        {
          // Drains the base controller's pending flags into ctrl_flags, so requests made during
          // the scheduling call wait for the next token.
          getAndResetControlFlags (ctrl_flags);
          synchronized (managed_peer.rms ())
          {
            scheduler.schedule (ctrl_flags);
          }
          ctrl_flags.clear ();
        }
      }
      catch (Throwable thr)
      {
        managed_peer.logger ()
                    .info ("Scheduler.schedule(): " + CommonStringHandling.getStackTrace (thr));
        // Clearing after a failure keeps the failed round's flags out of the next round, and the
        // loop goes on to the next token.
        if (ctrl_flags != null)
          ctrl_flags.clear ();
      }
    }
  }
  
  public synchronized void startService () throws GridException
  {
    thread_pool.startService ();
  }
  
  @Override
  public synchronized void awakeScheduler () throws GridException
  {
    try
    {
      int current_q_size = q.size ();
      if (current_q_size < threshold)
        q.put (Boolean.TRUE);
      // Counts as if a token were added even when the cap skipped the put, so a queue already
      // holding 2 records a peak of 3.
      current_q_size++;
      if (current_q_size > max_size.get ())
        max_size.set (current_q_size);
    }
    catch (InterruptedException e)
    {
      throw new GridException (e);
    }
  }
  
  public int maxSize ()
  {
    return max_size.get ();
  }
}
