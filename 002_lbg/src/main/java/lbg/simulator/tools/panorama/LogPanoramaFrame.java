package lbg.simulator.tools.panorama;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.net.CommonNetHandling;

/**
 * This class is an application object that builds and updates a panorama 
 * frame displaying a set of charts associated with requests that have been 
 * performed by a certain LogChartFactory application object. Each
 * chart request must originate from an already instantiated
 * LogChartRequest object.
 */
public class LogPanoramaFrame implements Runnable {
  
  /**
   * Default initial frame width.
   */
  public static final int DEFAULT_INITIAL_WIDTH = 64;
  
  /**
   * Default initial frame height.
   */
  public static final int DEFAULT_INITIAL_HEIGHT = 64;
  
  /**
   * The spreadsheet filename that is rendered by this panorama frame.
   */
  private final String spreadsheet_fn;
  
  /**
   * Queue of chart requests.
   */
  private final LinkedBlockingQueue<LogChartRequest> q;
  
  /**
   * Thread pool for the panorama frame rendering service.
   */
  private final ThreadPool thread_pool;
    
  /**
   * Chart image used while loading panorama frame.
   */
  private final JLabel boot_chart_label;
  
  /**
   * Expected charts for this panorama.
   */
  private int expected_charts;
  
  /**
   * Chart-ID-keyed map storing the chart images that have been displayed.
   */
  private final Map<Integer, JLabel> chart_img_db;

  /**
   * Cached final version of the title of the panorama frame.
   */
  private final String main_frame_title;
  
  /**
   * The panorama frame.
   */
  private final JFrame main_frame;
  
  /**
   * The panel housing the chart images.
   */
  private final JPanel pan;
  
  /**
   * Instantiates a panorama frame based on the given spreadsheet and
   * request queue. No chart is drawn on the panorama frame until 
   * the {@link LogPanoramaFrame#setup} method is called by the caller 
   * of this method.
   * 
   * @param spreadsheet_fn the name of the spreadsheet rendered by this frame
   * @param q the log chart requests queue
   * @throws GridException
   */
  public LogPanoramaFrame(String spreadsheet_fn, 
                          LinkedBlockingQueue<LogChartRequest> q) 
                         throws GridException {
    if (spreadsheet_fn == null) {
      throw new GridException("LogPanoramaFrame(): illegal spreadsheet filename");
    }
    
    if (q == null) {
      throw new GridException("LogPanoramaFrame(): illegal queue");
    }
    
    this.spreadsheet_fn = spreadsheet_fn;
    
    this.q = q;
    
    // Prepare the panorama frame rendering service
    thread_pool = new ThreadPool(
      this, 
      1, 
      false, 
      true, 
      "LogPanoramaFrame"
    );
        
    // Load a default initial image for this panorama
    expected_charts = 0;
    // A TreeMap keyed by chart id holds at most one label per id. Layout looks labels up by id
    // rather than by arrival order.
    chart_img_db = new TreeMap<Integer, JLabel>();
    // default_boot_url is a static field, so it is set when the class loads, before any
    // constructor runs. If no URL could be loaded, a text label is used instead.
    boot_chart_label = default_boot_url == null ?
                       new JLabel("    Loading...    ") :
                       new JLabel(new ImageIcon(default_boot_url));
    
    main_frame_title = "LogPanorama [" + this.spreadsheet_fn + "]"; 
  
    main_frame = new JFrame("LogPanorama [loading...]");
    main_frame.setSize(
      DEFAULT_INITIAL_WIDTH, 
      DEFAULT_INITIAL_HEIGHT
    );
    // Closing the frame exits the JVM, which also stops the rendering and chart worker threads.
    main_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    
    pan = new JPanel(new FlowLayout());
    main_frame.setContentPane(pan);
    
    // expected_charts is still 0 here, so this shows the loading view.
    displayChartImageDB();
        
    main_frame.setVisible(true);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override 
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[LogPanoramaFrame]");
    return sb.toString();
  }
  
  @Override
  public void run() {
    LogChartRequest log_chart_req;
    
    try {
      // take() blocks and never returns null. The loop ends only on an exception, such as a
      // duplicate chart id, and after that no further charts are rendered.
      while ((log_chart_req = q.take()) != null) {
        processChart(log_chart_req);
      }
    } catch (Throwable thr) {
      thr.printStackTrace();
      return;
    }
    
  }
  
  /**
   * Loads this panorama frame with an expected amount of log charts and
   * starts its rendering service. 
   * 
   * @param expected_charts expected charts for this panorama
   * @throws GridException
   */
  public synchronized void setup(int expected_charts) throws GridException {
    // At least one chart is required, because zero would leave the frame in the loading view
    // forever.
    if (expected_charts < 1) {
      throw new GridException("setup(): illegal expected charts count");
    }
    
    // Double check to make sure that the rendering service is running
    thread_pool.startService();
    
    // Resetting the count and clearing stored images happen under the same lock as processChart,
    // so no chart is stored halfway through a reset.
    this.expected_charts = expected_charts;
    chart_img_db.clear();
  }
  
  /**
   * Updates this panorama with the new chart associated with the argument
   * and displays it.
   * 
   * @param log_chart_req the request that produced the chart to be shown
   * @throws GridException
   */
  private synchronized void processChart(LogChartRequest log_chart_req) 
                                        throws GridException {
    if (log_chart_req == null) {
      throw new GridException("displayChart(): illegal log chart request");
    }
    
    int chart_id = log_chart_req.chart_id;
    JLabel chart_img_label = new JLabel(new ImageIcon(log_chart_req.getChartImage()));
    
    // Update local chart image db
    if (chart_img_db.put(chart_id, chart_img_label) != null) {
      throw new GridException("displayChart(): duplicate chart image for " + 
                              "chart id " + chart_id);
    }
    
    // Display current chart images
    displayChartImageDB();
  }
  
  /**
   * Displays the chart images stored in this panorama by rebuilding the
   * layout of the panel that houses the image labels.
   */
  private synchronized void displayChartImageDB() {
    // Clear previously loaded components in the panel
    pan.removeAll();
    
    // The grid is shown only once the number of stored charts reaches the expected count. The grid
    // is square: for 8 charts the side is ceil(sqrt(8)) = 3, giving a 3x3 grid with one empty
    // cell. For 10 charts it is 4x4.
    if (expected_charts > 0 && chart_img_db.size() == expected_charts) {
      // Update panel layout
      int side_size = (int) Math.ceil(Math.sqrt((double) expected_charts)); 
      pan.setLayout(new GridLayout(side_size, side_size));
      
      // Load chart images in the panel
      for (int i = 0; i < expected_charts; i++) {
        // Slots are filled by ids 0..expected_charts-1, so labels with other ids are not shown. A
        // Swing component has only one parent, so if several ids are missing, the shared boot
        // label ends up only in the last of their slots.
        JLabel chart_img_label = chart_img_db.get(i);
        pan.add(chart_img_label != null ? chart_img_label : boot_chart_label);
      }
      
      // Update title of the panorama frame
      main_frame.setTitle(main_frame_title);
    } else {
      // Until every chart has arrived, only the boot label is shown, and the title reports how
      // many charts are stored.
      pan.setLayout(new FlowLayout());
      
      // Use boot chart image
      pan.add(boot_chart_label);
      
      // Update title of panorama frame
      main_frame.setTitle(
        "LogPanorama [loading... " + chart_img_db.size() + " charts]"
      );
    }
    
    // Resize frame to fit new layout
    main_frame.pack();
    
    // Center the frame on the screen
    main_frame.setLocationRelativeTo(null);
  }
  
  /**
   * Default URL of external image to be shown while loading the panorama frame.
   * The default is one of the images at flickr.com, picked at random from
   * the list of candidate URLs.
   */
  private static final URL default_boot_url =  
    CommonNetHandling.loadRandomURLSafely(new String[] {
      "http://farm1.static.flickr.com/134/330987206_1ae5c9a63c.jpg",
      "http://farm2.static.flickr.com/1134/975758085_7a5d741921.jpg",
      "http://farm3.static.flickr.com/2095/1577960091_353deeb51f.jpg",
      "http://farm1.static.flickr.com/72/172146299_842d4d2d7a.jpg"
    });
}
