package lbg.simulator.tools.panorama;

import lbg.common.exception.GridException;

/**
 * A factory of chart requests related to the same log spreadsheet.
 */
public class LogChartRequestFactory {

  private LogChartDrawingListener listener;
  private int chart_id;
  private int created_log_chart_requests;
    
  /**
   * Instantiates a chart request factory for the same log spreadsheet.
   * @param listener the listener to be notified when charts are done
   * @throws GridException
   */
  public LogChartRequestFactory(LogChartDrawingListener listener) 
                               throws GridException {
    if (listener == null) {
      throw new GridException("LogChartRequestFactory(): illegal listener");
    }
    
    this.listener = listener;
    
    chart_id = 0;
    created_log_chart_requests = 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override 
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[LogChartRequestFactory]");
    return sb.toString();
  }
  
  /**
   * Creates a new chart request in the log spreadsheet associated with this
   * request factory.
   * 
   * @param col_titles the titles of the data columns to be charted
   * @return a new and ready to be posted chart request
   * @throws GridException
   */
  public synchronized LogChartRequest createLogChartRequest(
                                        String... col_titles) throws GridException {
    // Checking here means a bad call fails before chart_id is advanced, so no id is consumed.
    if (col_titles == null || col_titles.length < 1) {
      throw new GridException("createLogChartRequest(): no column titles given");
    }
    
    // The post-increment gives 0 to the first request, then 1, 2 and so on. Because the method is
    // synchronized, ids stay unique across threads, and they match the frame's slot indexes.
    LogChartRequest log_chart_req = 
      new LogChartRequest(listener, chart_id++, col_titles); 
    // This counter and chart_id advance together, so the count equals the next id to be handed
    // out.
    created_log_chart_requests++;
    
    return log_chart_req;
  }
  
  /**
   * Gets the amount of log chart requests instantiated by this factory from
   * the time it was instantiated.
   *
   * @return the number of charts requests instantiated so far
   */
  public synchronized int getRequestsCount() {
    return created_log_chart_requests;
  }
}
