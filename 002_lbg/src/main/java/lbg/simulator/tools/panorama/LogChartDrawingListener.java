package lbg.simulator.tools.panorama;

import lbg.common.exception.GridException;

/**
 * This interface is implemented by the classes which want to be notified
 * about LogChartRequests regarding charts that have been drawn by the
 * LogChartFactory application object.
 */
public interface LogChartDrawingListener {
  
  /**
   * Notifies the implementor about the drawing of a certain chart associated
   * with the given LogChartRequest.
   * 
   * @param log_chart_req the log chart request associated with the chart
   *                      that has been drawn
   * @throws GridException
   */
  public void chartDrawn(LogChartRequest log_chart_req) throws GridException;
}
