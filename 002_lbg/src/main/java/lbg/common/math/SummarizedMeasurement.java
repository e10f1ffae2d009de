package lbg.common.math;

import java.util.Properties;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * The SummarizedMeasurement class is a minimalist Measurement which does not log measures.
 *
 * @see Measurement
 */

public class SummarizedMeasurement extends Measurement
{
  /**
   * Creates a new SummarizedMeasurement.
   *
   * @param label the label for the SummarizedMeasurement.
   * @exception GridException illegal label.
   */
  public SummarizedMeasurement(String label) throws GridException
  {
    super(label);
    
    sum_x_all=0.0d;
    sum_squared_x_all=0.0d;
    // These sentinels let the first observation replace both min and max.
    x_i_min=Double.MAX_VALUE;
    x_i_max=-Double.MAX_VALUE;
    x_i_min_tag=null;
    x_i_max_tag=null;
    n_obs=0;
    // SummaryStatistics keeps aggregates only, not individual values.
    stats=SummaryStatistics.newInstance();
  }

  /**
   * Creates a new SummarizedMeasurement, using the provided properties.
   *
   * @param props the Properties of this SummarizedMeasurement.
   * @exception GridException illegal properties.
   */
    SummarizedMeasurement(Properties props) throws GridException
  {
    // This constructor rebuilds an instance from Properties laid out like the toString output.
    // Only label, sum_x_all, sum_squared_x_all and observations are read.
    super(getProperty(props, "label"));

    sum_x_all=Double.parseDouble(getProperty(props, "sum_x_all"));
    sum_squared_x_all=Double.parseDouble(getProperty(props, "sum_squared_x_all"));
    // Min and max start as NaN. Comparisons against NaN are always false, so later observations
    // never set them and the tags stay null.
    x_i_min=Double.NaN;
    x_i_max=Double.NaN;
    x_i_min_tag=null;
    x_i_max_tag=null;
    // A malformed count raises NumberFormatException, not GridException.
    n_obs=Long.parseLong(getProperty(props, "observations"));
    stats=SummaryStatistics.newInstance();
  }
  
  /**
   * Returns a string representation of the SummarizedMeasurement.
   *
   * @return the string representing the SummarizedMeasurement.
   */
  public synchronized String toString()
  {
    StringBuilder sb=new StringBuilder();
    
    sb.append(CommonStringHandling.replaceTag(super.toString(), "[Measurement", "[SummarizedMeasurement"));
    
    return sb.toString();
  }
  
  /**
   * Overrides Measurement method.
   *
   * @param x_i the observation.
   * @exception GridException illegal observation.
   */
  public synchronized void addObservation(double x_i) throws GridException
  {
    addObservation(x_i, "dummy-tag");
  }

  /**
   * Overrides Measurement method.
   *
   * @param x_i the observation.
   * @param tag_i the observation tag.
   * @exception GridException illegal observation or tag.
   */
  public synchronized void addObservation(double x_i, String tag_i) throws GridException
  {
    // Both checks run before any field changes, so a rejected call leaves the state untouched.
    if(Double.isNaN(x_i))
      throw new GridException("addObservation(): illegal observation");
    
    if(tag_i==null)
      throw new GridException("addObservation(): illegal tag");

    sum_x_all+=x_i;
    sum_squared_x_all+=(x_i*x_i);
    ++n_obs;
    stats.addValue(x_i);
    if(x_i<x_i_min)
      {
        x_i_min=x_i;
        x_i_min_tag=tag_i;
      }
      
    if(x_i>x_i_max)
      {
        x_i_max=x_i;
        x_i_max_tag=tag_i;
      }
  }

  /**
   * Gets the number of observations.
   *
   * @return the number of observations.
   */
  public synchronized long getObservations()
  {
    return n_obs;
  }

  /**
   * Gets the sum of the single observations.
   *
   * @return the sum of the single observations.
   */
  public synchronized double getSum()
  {
    return sum_x_all;
  }

  /**
   * Gets the sum of the squared observations.
   *
   * @return the sum of the squared observations.
   */
  public synchronized double getSquaredSum()
  {
    return sum_squared_x_all;
  }
    
  /**
   * Gets the minimum observation.
   *
   * @return the minimum observation.
   */
  public synchronized double getMin()
  {
    return x_i_min;
  }

  /**
   * Gets the maximum observation.
   *
   * @return the maximum observation.
   */
  public synchronized double getMax()
  {
    return x_i_max;
  }

  /**
   * Gets the minimum observation tag.
   *
   * @return the minimum observation tag.
   */
  public synchronized String getMinTag()
  {
    return x_i_min_tag;
  }

  /**
   * Gets the maximum observation tag.
   *
   * @return the maximum observation tag.
   */
  public synchronized String getMaxTag()
  {
    return x_i_max_tag;
  }
  
  /**
   * Computes the mean of the observations.
   *
   * @return the mean of the observations.
   */
  public synchronized double getMean()
  {
    // This works for a loaded instance because it uses the restored sums. With n_obs zero, 0/0
    // gives NaN.
    return sum_x_all/(double)n_obs;
  }
  
  /**
   * Computes the standard deviation of the observations.
   *
   * @return the standard deviation of the observations.
   */
  public synchronized double getStandardDeviation()
  {
    // stats holds every observation unless the instance was loaded: then the sums, which count
    // the restored ones, give the sample standard deviation (0 with one observation).
    if(stats.getN()==n_obs)
      return stats.getStandardDeviation();
    if(n_obs==1)
      return 0.0d;
    double variance=(sum_squared_x_all-sum_x_all*sum_x_all/(double)n_obs)/(double)(n_obs-1);
    return Math.sqrt(Math.max(variance, 0.0d));
  }

  private static String getProperty(Properties props, String key) throws GridException
  {
    if(props==null)
      throw new GridException("getProperty(): illegal Properties");
    else if(key==null)
      throw new GridException("getProperty(): illegal key");

    String value=props.getProperty(key);
    // A missing key is reported with its name.
    if(value==null)
      throw new GridException("getProperty(): no value for key "+key);
      
    return value;
  }
  
  private double sum_x_all;
  private double sum_squared_x_all;
  private double x_i_min;
  private double x_i_max;
  private String x_i_min_tag;
  private String x_i_max_tag;
  private long n_obs;

  private final SummaryStatistics stats;
}
