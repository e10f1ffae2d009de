/*
 * In simulation mode, routes each scheduling wakeup for a peer to the environment controller,
 * identified by the peer's integer index.
 */
package lbg.peer.core.scheduler;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.Peer;
import lbg.simulator.EnvironmentController;

public class SimulatedSchedulerController extends SchedulerController
{
  private final EnvironmentController env_ctrlr;
  private final int                   peer_int_id;
  
  public SimulatedSchedulerController (Peer peer, 
                                       EnvironmentController env_ctrlr,
                                       String PEER_BASE_NAME) throws GridException
  {
    super (peer);
    if ( LightweightBarteringGrid.getMode () == VirtualizationLevel.LIVE_MODE)
      throw new GridException ("SimulatedSchedulerController(): unsupported mode");
    if (env_ctrlr == null)
      throw new GridException ("SimulatedSchedulerController(): illegal EnvironmentController");
    if (PEER_BASE_NAME == null)
      throw new GridException ("SimulatedSchedulerController(): illegal Peer base name");
    this.env_ctrlr = env_ctrlr;
    // The peer id must start with the base name and end in a decimal integer, so base "peer" and
    // id "peer12" give 12. A non-numeric tail raises NumberFormatException rather than
    // GridException.
    peer_int_id    = Integer.parseInt (peer.id ().substring (PEER_BASE_NAME.length ()));
  }
  
  @Override
  public synchronized String toString ()
  {
    StringBuilder sb = new StringBuilder ();
    sb.append (CommonStringHandling.replaceTag (super.toString (), 
                                                "[SchedulerController]", 
                                                "[SimulatedSchedulerController]"));
    return sb.toString ();
  }
  
  @Override
  public synchronized void awakeScheduler () throws GridException
  {
    // The activate methods set a flag before calling, so that path always notifies. A call made
    // with no flag set throws instead.
    if (couldSchedule ())
      env_ctrlr.notifyEnvironmentController (peer_int_id, this);
    else
      throw new GridException ("awakeScheduler(): could not schedule, why did you awake me ?");
  }
}
