package lbg.simulator.tools.panorama;

import java.awt.image.BufferedImage;

import lbg.common.exception.GridException;

/**
 * Simple class that models a chart request associated with a certain
 * group of one or more columns in a LogSpreadsheet. The columns in this
 * group must be passed in the order chosen by the caller: the last passed
 * column is charted on the Y axis, the one before it (if any) on the X axis.
 */
public class LogChartRequest {
  
  /**
   * Log chart drawing listener associated with this request.
   */
  public final LogChartDrawingListener listener;
  
  /**
   * Unique ID of this request.
   */
  public final int chart_id;
  
  /**
   * List of the titles of the columns to be drawn.
   */
  private final String[] col_titles;

  /**
   * The produced chart image.
   */
  private BufferedImage chart_img;
    
  /**
   * Instantiates a log chart request.
   * 
   * @param listener the listener to be notified about the drawn chart
   * @param chart_id unique ID associated with this request
   * @param col_titles the titles of the spreadsheet columns to be drawn
   * @throws GridException
   */
  public LogChartRequest(LogChartDrawingListener listener, 
                         int chart_id, 
                         String... col_titles) throws GridException {
    if (listener == null) {
      throw new GridException("LogChartRequest(): illegal listener");
    }
    
    // Ids start at zero, and the panorama frame uses them as slot indexes 0..n-1, so negative ids
    // are rejected.
    if (chart_id < 0) {
      throw new GridException("LogChartRequest(): illegal chart id");
    }
    
    // At least one title is required because the chart factory always takes the last title as the
    // Y label.
    if (col_titles == null || col_titles.length < 1) {
      throw new GridException("LogChartRequest(): no column titles given");
    }
    
    this.listener = listener;
    this.chart_id = chart_id;
    // The array is kept as passed. A caller who passes an explicit array and changes it later also
    // changes this request.
    this.col_titles = col_titles;
    chart_img = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override 
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[LogChartRequest]");
    return sb.toString();
  }
  
  /**
   * Returns the titles of the columns to be charted.
   * 
   * @return the titles of the columns
   */
  public synchronized String[] getColumnTitles() {
    // A copy is returned so callers cannot alter the stored titles.
    return col_titles.clone();
  }
  
  /**
   * Associates the result of this request (i.e. a chart image).
   * 
   * @param chart_img the image to associate
   * @throws GridException
   */
  public synchronized void setChartImage(BufferedImage chart_img) 
                                        throws GridException {
    // Null is rejected so that a non-null getChartImage() result always means a chart was
    // produced.
    if (chart_img == null) {
      throw new GridException("setChartImage(): illegal chart image");
    }
    
    this.chart_img = chart_img;
  }
  
  /**
   * Gets the chart image associated with this request from a successfully
   * completed execution.
   * 
   * @return result of the completed request
   */
  public synchronized BufferedImage getChartImage() {
    // This stays null until setChartImage has been called.
    return chart_img;
  }
}
