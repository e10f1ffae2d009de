package lbg.common.math;

import java.util.Properties;
import java.util.StringTokenizer;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;

/**
 * The Measurement class is the base class for measurements (i.e. set of observations).
 *
 * @see SummarizedMeasurement
 * @see DescriptiveMeasurement
 */

public abstract class Measurement
{
  /**
   * Creates a new Measurement.
   *
   * @param label the label for the SummarizedMeasurement.
   * @exception GridException illegal label.
   */
  protected Measurement(String label) throws GridException
  {
    // A null label is rejected. Subclasses rely on the label being non-null.
    if(label==null)
      throw new GridException("SummarizedMeasurement(): illegal label");
    else
      this.label=label;
  }

  /**
   * Returns a string representation of the Measurement.
   *
   * @return the string representing the measurement.
   */
  public synchronized String toString()
  {
    StringBuilder sb=new StringBuilder();

    // Subclasses rewrite this "[Measurement" prefix with replaceTag, so the header text must stay.
    // The "key=value" lines match the keys the Properties constructor of SummarizedMeasurement
    // reads back.
    sb.append("[Measurement]");
    sb.append("\n");
    sb.append("label=");
    sb.append(label);
    sb.append("\n");
    sb.append("observations=");
    sb.append(getObservations());
    sb.append("\n");
    sb.append("mean=");
    sb.append(getMean());
    sb.append("\n");
    sb.append("std_dev=");
    sb.append(getStandardDeviation());
    sb.append("\n");
    sb.append("sum_x_all=");
    sb.append(getSum());
    sb.append("\n");
    sb.append("sum_squared_x_all=");
    sb.append(getSquaredSum());
    sb.append("\n");
    sb.append("x_i_min=");
    sb.append(getMin());
    sb.append("\n");
    sb.append("x_i_max=");
    sb.append(getMax());
    sb.append("\n");

    return sb.toString();
  }

  /**
   * Adds an observation to the measurement.
   *
   * @param x_i the observation.
   * @exception GridException illegal observation.
   */
  public synchronized void addObservation(double x_i) throws GridException
  {
    addObservation(x_i, "dummy-tag");
  }

  /**
   * Adds an observation to the measurement.
   *
   * @param x_i the observation.
   * @param tag_i the observation tag.
   * @exception GridException illegal observation or tag.
   */
  public abstract void addObservation(double x_i, String tag_i) throws GridException;
    
  /**
   * Gets the label of this Measurement.
   *
   * @return the label of this Measurement.
   */
  public synchronized String getLabel()
  {
    return label;
  }
    
  /**
   * Gets the number of observations.
   *
   * @return the number of observations.
   */
  public synchronized long getN()
  {
    return getObservations();
  }

  /**
   * Gets the number of observations.
   *
   * @return the number of observations.
   */
  public abstract long getObservations();
    
  /**
   * Gets the sum of the single observations.
   *
   * @return the sum of the single observations.
   */
  public abstract double getSum();
  
  /**
   * Gets the sum of the squared observations.
   *
   * @return the sum of the squared observations.
   */
  public abstract double getSquaredSum();
  
  /**
   * Gets the minimum observation.
   *
   * @return the minimum observation.
   */
  public abstract double getMin();
  
  /**
   * Gets the maximum observation.
   *
   * @return ithe maximum observation.
   */
  public abstract double getMax();

  /**
   * Gets the minimum observation tag.
   *
   * @return the minimum observation tag.
   */
  public abstract String getMinTag();
  
  /**
   * Gets the maximum observation tag.
   *
   * @return the maximum observation tag.
   */
  public abstract String getMaxTag();
  
  /**
   * Gets the mean value of the observations.
   *
   * @return the mean value of the observations.
   */
  public abstract double getMean();
  
  /**
   * Gets the standard deviation of the observations.
   *
   * @return the standard deviation of the observations.
   */
  public abstract double getStandardDeviation();
  
  /**
   * Accumulates several SummarizedMeasurement in a MetaMeasurement.
   *
   * @param list_of_ev_files file containing the list of Measurements to aalyze.
   * @return a MetaMeasurement containing the mean of each loaded Measurement as an observation.
   * @exception GridException illegal argument.
   */
  public static Measurement createMetaMeasurement(String list_of_ev_files) throws GridException
  {
    if(list_of_ev_files==null)
      throw new GridException("createMetaMeasurement(): illegal list of measurement filenames");
    
    // Each observation in the result is the mean of one loaded file.
    Measurement meta_measurement=MeasurementFactory.createSummarizedMeasurement("meta-measurement");
    StringTokenizer st;
    
    String s=CommonFileHandling.readFile(list_of_ev_files);
    if(s==null)
      throw new GridException("createMetaMeasurement(): illegal list of measurement filenames");
      
    // Filenames are separated by any whitespace.
    st=new StringTokenizer(s);
    for(;st.hasMoreTokens();)
      {
        String measurement_filename=st.nextToken();
        if(measurement_filename==null||measurement_filename.length()<1)
          throw new GridException("createMetaMeasurement(): illegal measurement filename");
        else
          try
            {
              // A GridException while loading prints a warning and skips that file. A malformed
              // number is not a GridException and ends the whole call.
              final Properties props=CommonFileHandling.loadProperties(measurement_filename);
              final Measurement m=new SummarizedMeasurement(props);
              // A file is skipped only when it has no observations and a NaN mean. addObservation
              // would reject that NaN.
              if(m.getObservations()>0||!Double.isNaN(m.getMean()))
                meta_measurement.addObservation(m.getMean());
            }
          catch(GridException e)
            {
              System.out.println("*WARNING* - failed to load "+measurement_filename);
            }
      }
      
    return meta_measurement;
  }
  
  /**
   * This always exits the JVM with status 0 in the finally block, even after a failure.
   */
  public static void test_main(String args[])
  {
    // Measurement test.
    try
      {
        Measurement m=MeasurementFactory.createSummarizedMeasurement("task");
        m.addObservation(10.0d);
        m.addObservation(8.0d);
        m.addObservation(12.0d);
        m.addObservation(12.0d);
        
        System.out.println(m);
        
        // DescriptiveMeasurement test.
        
        m=MeasurementFactory.createDescriptiveMeasurement("task");
        m.addObservation(10.0d);
        m.addObservation(8.0d);
        m.addObservation(12.0d);
        m.addObservation(12.0d);
        
        System.out.println(m);
      }
    catch(GridException gexcp)
      {
        gexcp.printStackTrace();
      }
    finally
      {
        System.exit(0);
      }
  }
  
  /**
   * Usage: main list_of_measurements
   * list_of_measurements - file containing the list of measurements to be analyzed.
   */
  public static void main(String[] args)
  {
    int status=1;
    try
      {
        checkArgs(args);

        System.out.println();
        Measurement m=createMetaMeasurement(args[0]);
        System.out.println();
        System.out.println(m);
        status=0;
      }
    catch(GridException gexcp)
      {
        gexcp.printStackTrace();
      }
    finally
      {
        // The exit status is 0 only when createMetaMeasurement succeeded.
        System.exit(status);
      }
  }
  
  /**
   * Check input args for correctness.
   *
   * @param args the args passed at startup.
   * @exception GridException illegal filename(s).
   */
  private static void checkArgs(String[] args) throws GridException
  {
    // This needs exactly one argument of at least 5 characters. The ".txt" suffix itself is not
    // checked.
    if(args.length==1&&
       (args[0]!=null&&
        args[0].length()>=1+".txt".length()))
      {
        return;
      }
    else
      {
        System.out.println("Usage: java -cp classpath "+
                           Measurement.class.getName()+
                           " list_of_measurements.txt\n");
        throw new GridException("checkArgs(): illegal arguments");
      }
  }

  private final String label;
}
