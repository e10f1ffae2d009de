package lbg.simulator.tools.panorama;

import java.util.concurrent.LinkedBlockingQueue;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.simulator.tools.spreadsheet.LogSpreadsheet;

/**
 * The LogPanorama class models a simple application object that renders 
 * the aggregated log data associated with a complete set of simulation
 * runs. The log data is first expected to be aggregated into <tt>filename.csv</tt>
 * using the LogSpreadsheet Java application.
 * 
 * The following command line arguments are supported:
 * <ul>
 *   <li>a -- filename: the name of the log spreadsheet to analyze (mandatory)</li>
 *   <li>b -- do_generate_pdf: boolean value used to determine whether generated
 *            charts should also be saved in the filesystem (optional, default
 *            value: <tt>false</tt>)</li>
 * </ul>
 * Both arguments must be passed in the same order listed above.
 * 
 */
public class LogPanorama implements LogChartDrawingListener {

  /**
   * Filename of the spreadsheet to be read and analyzed.
   */
  private final String spreadsheet_fn;
  
  /**
   * Queue of chart requests.
   */
  private final LinkedBlockingQueue<LogChartRequest> q;
      
  /**
   * Log panorama frame for this log spreadsheet.
   */
  private final LogPanoramaFrame panorama_frame;
  
  /**
   * The log spreadsheet.
   */
  private final LogSpreadsheet spreadsheet;
  
  /**
   * The factory of log charts based on the log spreadsheet.
   */
  private final LogChartFactory chart_factory;
  
  /**
   * The factory of log chart requests that complete the panorama.
   */
  private final LogChartRequestFactory log_chart_req_factory;
      
  /**
   * Instantiates a log panorama started by the given command line arguments.
   * The command line args must include both the name of the spreadsheet
   * file to be read and a bolean value determining whether image charts
   * should be saved to a PDF file or not. Both arguments must be passed
   * in the same order listed above, but only the name of the spreadsheet to 
   * load is strictly required.
   * 
   * @param args command line arguments
   * @throws GridException
   */
  public LogPanorama(String[] args) throws GridException {
    // Check command line args
    checkArgs(args);
        
    // Retrieve name of the spreadsheet to be be loaded
    spreadsheet_fn = args[0];
    
    // Determine whether to save image charts to a PDF file
    boolean do_generate_pdf = args.length > 1 ? Boolean.parseBoolean(args[1]) : false;
    
    // Initialize queue of log chart requests
    q = new LinkedBlockingQueue<LogChartRequest>();
    
    // Setup the panorama frame
    panorama_frame = new LogPanoramaFrame(spreadsheet_fn, q);
    
    // Load the spreadsheet
    spreadsheet = new LogSpreadsheet(spreadsheet_fn);
    
    // Activate the charts production service
    chart_factory = new LogChartFactory(spreadsheet, do_generate_pdf);
    
    // Now instantiate the log chart request factory for this spreadsheet
    log_chart_req_factory = new LogChartRequestFactory(this);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override 
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[LogPanorama]");
    return sb.toString();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void chartDrawn(LogChartRequest log_chart_req) throws GridException {
    // A null request is rejected here, before it reaches the queue shared with the frame.
    if (log_chart_req == null) {
      throw new GridException("chartDrawn(): illegal log chart request");
    }
    
    // This queue is the one given to the frame, so put() hands the drawn request to the frame's
    // rendering thread. This runs on the chart factory's worker thread.
    try {
      // Notify the frame about this chart
      q.put(log_chart_req);
    } catch (InterruptedException e) {
      throw new GridException(e);
    }
  }
  
  /**
   * Displays the panorama frame.
   * 
   * @throws GridException
   */
  public void display() throws GridException {
    // First load a certain set of charts
    panorama_frame.setup(PeerStrategyConfiguration.getPDPCount() * 2 + 2);
    
    // Both titles are passed last in their requests, so they are always charted on the Y axis.
    String mjc_col_title = "grid.job_completion_time.mean";
    String srt_col_title = "simulation.real_time";
    
    // Show charts for each PDP column
    String[] pdp_list = PeerStrategyConfiguration.getPDPList();
    // Request creation order fixes the chart ids and so the grid order. With n PDPs, ids 0..2n-1
    // are the PDP charts in pairs and the last two are the general charts. That makes 2n+2 charts,
    // matching the count given to setup(); for example, 3 PDPs give 8.
    for (int i = 0; i < pdp_list.length; i++) {
      chart_factory.requestLogChart(
        // Avg j completion time
        log_chart_req_factory.createLogChartRequest(
          pdp_list[i], 
          mjc_col_title
        )
      );
      chart_factory.requestLogChart(
        // Simulation real time
        log_chart_req_factory.createLogChartRequest(
          pdp_list[i],
          srt_col_title
        )
      );
    }
  
    // Show mean jobs completion time (general)
    chart_factory.requestLogChart(
      log_chart_req_factory.createLogChartRequest(
        mjc_col_title
      )
    );
    
    // Show simulation real time (general)
    chart_factory.requestLogChart(
      log_chart_req_factory.createLogChartRequest(
        srt_col_title
      )
    );
  }
  
  /**
   * Entry point for the application.
   * 
   * @param args command line arguments
   */
  public static void main(String[] args) {
    try {      
      // Statically set to simulation mode
      LightweightBarteringGrid.setMode(VirtualizationLevel.SIM_MODE);
      
      // Setup panorama application 
      LogPanorama panorama = new LogPanorama(args);
      
      // Display the panorama frame
      panorama.display();
      
    } catch (GridException e) {
      e.printStackTrace();
      // Once the frame exists, the Swing thread keeps the process alive, so an explicit exit is
      // needed after an error.
      System.exit(1);
    }
  }
  
  /**
   * Checks the given array of command line arguments.
   * 
   * @param args command line arguments
   * @throws GridException
   */
  private static void checkArgs(String[] args) throws GridException {
    boolean ok = true;
    
    // Each check runs only while ok is still true, so a null args array is never dereferenced
    // below.
    if (ok && args == null) {
      ok = false;
    }
    
    // One or two arguments are accepted: the CSV filename and an optional flag.
    if (ok && ((args.length < 1) || (args.length > 2))) {
      ok = false;
    }
    
    if (ok && !CommonFileHandling.isCSVFileName(args[0])) {
      ok = false;
    }
    
    // Any non-null second value passes. Boolean.parseBoolean later treats anything other than
    // "true", in any case, as false.
    if (ok && args.length > 1 && args[1] == null) {
      ok = false;
    }
    
    if (!ok) {
      System.out.println(
        "Usage: java -cp classpath " + LogPanorama.class.getName() + " " + 
        "log_aggregator_report.csv [do_generata_pdf boolean value]\n"
      );
      throw new GridException("checkArgs(): illegal arguments");
    }
  }
}
