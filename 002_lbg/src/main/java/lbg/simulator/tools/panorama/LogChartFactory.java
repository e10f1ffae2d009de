package lbg.simulator.tools.panorama;

import java.awt.image.BufferedImage;
import java.util.concurrent.LinkedBlockingQueue;

import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.io.CommonChartHandling;
import lbg.simulator.tools.spreadsheet.LogSpreadsheet;
import lbg.simulator.tools.spreadsheet.LogSpreadsheetSorter;

/**
 * This class is an application object that provides a charts production
 * service that involves the drawing of chart images of aggregated logs data
 * related to a certain simulation run. Each request must originate from an
 * already instantiated LogChartRequest object.
 */
public class LogChartFactory implements Runnable {
  
  /**
   * Spreadsheet where the aggregated log data has been loaded.
   */
  private final LogSpreadsheet spreadsheet;
  
  /**
   * Queue of chart requests.
   */
  private final LinkedBlockingQueue<LogChartRequest> q;

  /**
   * Thread pool for the chart factory service.
   */
  private final ThreadPool thread_pool;
  
  /**
   * If set, the chart image is saved as a PDF file.
   */
  private final boolean do_generate_pdf;
  
  /**
   * Instantiates a charts production service that involves the drawing of
   * charts based on the data contained in the given log spreadsheet.
   * If the <tt>do_generate_pdf</tt> flag is set, the chart image is saved as a
   * PDF file in the file system.
   *
   * @param spreadsheet the spreadsheet containing the log data
   * @param do_generate_pdf save chart image on disk as a PDF file
   * @throws GridException
   */
  public LogChartFactory(LogSpreadsheet spreadsheet, boolean do_generate_pdf) 
                        throws GridException {
    // The spreadsheet is checked here because every queued request later reads its column data and
    // filename from it.
    if (spreadsheet == null) {
      throw new GridException("LogChartFactory(): illegal spreadsheet");
    }
    
    this.spreadsheet = spreadsheet;
    
    // Initialize queue of log chart requests
    q = new LinkedBlockingQueue<LogChartRequest>();
    
    // Prepare the chart factory service
    thread_pool = new ThreadPool(
      this, 
      ThreadPool.DEFAULT_THREAD_POOL_SIZE, 
      true, 
      false, 
      "LogChartFactory"
    );

    this.do_generate_pdf = do_generate_pdf;
  }

  /**
   * {@inheritDoc}
   */
  @Override 
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[LogChartFactory]");
    return sb.toString();
  }
  
  /**
   * Enqueues a log chart request for processing, starting the chart factory
   * service first.
   * 
   * @param log_chart_req a new log chart request
   * @throws GridException
   */
  public void requestLogChart(LogChartRequest log_chart_req) 
                             throws GridException {
    if (log_chart_req == null) {
      throw new GridException("requestLogChart(): illegal log chart request");
    }
    
    // Double check to make sure that the chart factory service is running
    thread_pool.startService();
    
    // The queue is unbounded, so put() never waits for space; it throws only if the calling thread
    // is interrupted, and that is rethrown as a GridException.
    try {
      // Enqueue request
      q.put(log_chart_req);
    } catch (InterruptedException e) {
      throw new GridException(e);
    }
  }
  
  @Override
  public void run() {
    LogChartRequest log_chart_req;
    
    try {
      // take() blocks until a request arrives and never returns null, because LinkedBlockingQueue
      // rejects null elements. The loop therefore ends only through an exception: an exception
      // from a single request is printed and the next request is taken, while any other
      // Throwable is printed and run() returns.
      while ((log_chart_req = q.take()) != null) {
        try {
          processLogChartRequest(log_chart_req);
        } catch (Exception e) {
          e.printStackTrace();
        }
        System.out.println("Processed chart request... " + q.size() + 
                           " still queued");
      }
      
      throw new GridException("run(): corrupted requests queue");
      
    } catch (Throwable thr) {
      thr.printStackTrace();
    }
  }
  
  /**
   * Performs the chart request and notifies the listener registered in the
   * given request.
   * 
   * @param log_chart_req the request
   * @throws GridException
   */
  private void processLogChartRequest(LogChartRequest log_chart_req) 
                                     throws GridException {
    if (log_chart_req == null) {
      throw new GridException("processLogChartRequest(): illegal log chart " + 
                              "request");
    }
    
    System.out.println("Processing log chart request...");
    
    // Get list of column titles
    String[] col_titles = log_chart_req.getColumnTitles();
    
    // Get sorted column data
    Float[] sorted_column = 
      LogSpreadsheetSorter.getSortedDataColumn(spreadsheet, col_titles);
    // The chart is built from doubles, so each Float is widened. A null entry in the sorted column
    // would throw NullPointerException here.
    double[] sorted_column_d = new double[sorted_column.length];
    for (int d = 0; d < sorted_column.length; d++) {
      sorted_column_d[d] = (double) sorted_column[d].floatValue();
    }
    
    // Retrieve X axis and Y axis labels
    String x_label = col_titles[col_titles.length > 1 ? col_titles.length - 2 : 0];
    String y_label = col_titles[col_titles.length - 1];
    
    // Determine PDF filename
    StringBuilder sb_pdf_fn = new StringBuilder();
    sb_pdf_fn.append(spreadsheet.getFilename());
    sb_pdf_fn.append("__");
    sb_pdf_fn.append(y_label);
    sb_pdf_fn.append("_fct_of_");
    sb_pdf_fn.append(x_label);
    // Every dot becomes an underscore, so only the ".pdf" added next keeps one. For example
    // "run.csv", "a.b" and "pdp" give "run_csv__a_b_fct_of_pdp.pdf".
    String pdf_fn = sb_pdf_fn.toString().replace('.', '_');
    pdf_fn += ".pdf";
    
    // Generate chart image and save as PDF (if necessary)
    BufferedImage chart_img;
    System.out.println("Generating log chart image...");
    if (do_generate_pdf) {
      // The calls run from the inside out: the chart is built, saved as PDF, and the image is
      // generated from what saveAsPDF returns.
      chart_img = CommonChartHandling.generateChartImage(
        CommonChartHandling.saveAsPDF(
          // Generate chart object
          CommonChartHandling.generateChart(null, x_label, y_label, sorted_column_d), 
          pdf_fn
        )
      );
    } else {
      chart_img = CommonChartHandling.generateChartImage(
        CommonChartHandling.generateChart(null, x_label, y_label, sorted_column_d)
      );
    }
    
    // Store generated chart image
    log_chart_req.setChartImage(chart_img);
    // The image is stored before the listener is notified, so the listener can read it. A null
    // image makes setChartImage throw, and then no notification is sent.
    System.out.println("Completed generation of log chart image");
    
    // Notify the listener
    log_chart_req.listener.chartDrawn(log_chart_req);
    System.out.println("Completed processing of log chart request");
  }
}
