/*
 * Declares one read-only statistic a scheduler exposes: its blacklisted supplier ratio.
 */
package lbg.peer.core.scheduler;

public interface ISchedulerStats
{
  public double  getBlacklistedSupplierRatio ();
}
