package lbg.common.math;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

/**
 * The DescriptiveMeasurement class is a Measurement with multiple kinds of counter
 *  to support multiple summarization and statistical analysis schemes. It is best
 *  if used with a small number of observations. TO validate.
 *
 * @see Measurement
 */

public class DescriptiveMeasurement extends Measurement
{
  /**
   * Creates a new DescriptiveMeasurement.
   *
   * @param label the label for the SummarizedMeasurement.
   * @exception GridException illegal label.
   */
  public DescriptiveMeasurement(String label) throws GridException
  {
    super(label);
    
    sum_x_all=0.0d;
    sum_squared_x_all=0.0d;
    // These sentinels let the first observation replace both min and max. -Double.MAX_VALUE is
    // used because Double.MIN_VALUE is the smallest positive double. With no observations, getMin
    // returns MAX_VALUE and the tags are null.
    x_i_min=Double.MAX_VALUE;
    x_i_max=-Double.MAX_VALUE;
    x_i_min_tag=null;
    x_i_max_tag=null;
    n_obs=0;
    // The default window is unbounded, so every observation is kept in memory.
    stats=DescriptiveStatistics.newInstance();
  }

  /**
   * Creates a new DescriptiveMeasurementwith a given stats window
      (the window size must be at least 1).
   *
   * @param label the label for the SummarizedMeasurement.
   * @param ws window size for this DescriptiveMeasurement (must be at least 1).
   * @exception GridException illegal label or window size.
   */
  public DescriptiveMeasurement(String label, int ws) throws GridException
  {
    this(label);

    // A window is applied only after this(label) has built stats. stats then keeps just the latest
    // ws values. The sums, n_obs, min and max still count every observation.
    if(ws<1)
      throw new GridException("DescriptiveMeasurement(): illegal window size");
    else
      stats.setWindowSize(ws);
  }

  
  /**
   * Returns a string representation of the DescriptiveMeasurement.
   *
   * @return the string representing the DescriptiveMeasurement.
   */
  public synchronized String toString()
  {
    StringBuilder sb=new StringBuilder();
    
    sb.append(CommonStringHandling.replaceTag(super.toString(), "[Measurement", "[DescriptiveMeasurement"));
    
    // The extra mean line appears only when at least 6 values are held. It then covers all but the
    // last five.
    int nm5=(int)stats.getN()-5;
    if(nm5>=1)
      {
        sb.append("mean (N-5)=");
        sb.append(getMeanOfFirstKTermsWithoutException(nm5));
        sb.append("\n");
      }
    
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
    // Infinite values are accepted.
    if(Double.isNaN(x_i))
      throw new GridException("addObservation(): illegal observation");
    
    if(tag_i==null)
      throw new GridException("addObservation(): illegal tag");

    sum_x_all+=x_i;
    sum_squared_x_all+=(x_i*x_i);
    ++n_obs;
    stats.addValue(x_i);
    // The comparisons are strict, so a tie keeps the earlier tag.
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
   * Gests maximum observation.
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
   * Gests maximum observation tag.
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
    // This uses the running sums, not the window. With no observations, 0/0 gives NaN.
    return sum_x_all/(double)n_obs;
  }
    
  /**
   * Computes the mean of the first k observations.
   *
   * @param k the k to be used to compute the mean.
   * @return the mean of the first k observations.
   * @exception GridException illegal k.
   */
  public synchronized double getMeanOfFirstKTerms(long k) throws GridException
  {
    if(k<1)
      throw new GridException("getMeanOfFirstKTerms(): illegal terms count");

    double s_k=0.0d;
    // Elements are read oldest first, and k is clamped to the count held: for 10,8,12,12 and k=2
    // the result is 9. With nothing held, the result is 0/0, which is NaN.
    for(int i=0,lim=(int)Math.min(k,stats.getN());i<lim;i++)
      s_k+=stats.getElement(i);

    return s_k/(double)Math.min(k,stats.getN());
  }

  /**
   * Computes the mean of the first k observations, suppressing exceptions.
   *
   * @param k the k to be used to compute the mean.
   * @return the mean of the first k observations.
   */
  private synchronized double getMeanOfFirstKTermsWithoutException(long k)
  {
    double retval=Double.NaN;
    
    try
      {
        retval=getMeanOfFirstKTerms(k);
      }
    catch(GridException excp)
      {
        // A k below 1 gives NaN instead of an exception.
        retval=Double.NaN;
      }
    
    return retval;
  }
    
  /**
   * Computes the standard deviation of the observations.
   *
   * @return the standard deviation of the observations.
   */
  public synchronized double getStandardDeviation()
  {
    // Commons-math returns the sample deviation (divisor n-1) over the window only. For 8,10,12,12
    // this is sqrt(11/3), about 1.915.
    return stats.getStandardDeviation();
  }
    
  private double sum_x_all;
  private double sum_squared_x_all;
  private double x_i_min;
  private double x_i_max;
  private String x_i_min_tag;
  private String x_i_max_tag;
  private long n_obs;

  private final DescriptiveStatistics stats;
}
