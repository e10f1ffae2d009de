package lbg.common.math;

import lbg.common.exception.GridException;

/**
 * The MeasurementFactory abstract class provides a method for creating specific measurements.
 *
 * @see Measurement
 */

public abstract class MeasurementFactory
{
  /**
   * Returns a string representation of the MeasurementFactory.
   *
   * @return the string representing the MeasurementFactory.
   */
  public String toString()
  {
    StringBuilder sb=new StringBuilder();
    
    sb.append("[Measurement Factory]");
    
    return sb.toString();
  }
  
  /**
   * Creates a descriptive measurement for the given label.
   *
   * @param label the label for the Measurement.
   * @return the Measurement.
   */
  public static Measurement createDescriptiveMeasurement(String label) throws GridException
  {
    // The result is typed as Measurement. Its window is unbounded.
    return new DescriptiveMeasurement(label);
  }

  /**
   * Creates a descriptive measurement for the given label.
   *
   * @param label the label for the Measurement.
   * @param ws window size for this measurement.
   * @return the Measurement.
   */
  public static Measurement createDescriptiveMeasurement(String label, int ws) throws GridException
  {
    // A window size below 1 makes the constructor throw GridException.
    return new DescriptiveMeasurement(label, ws);
  }
  
  /**
   * Creates a summarized measurement for the given label.
   *
   * @param label the label for the Measurement.
   * @return the Measurement.
   */
  public static Measurement createSummarizedMeasurement(String label) throws GridException
  {
    // Summarized measurements keep running totals only, not the individual values.
    return new SummarizedMeasurement(label);
  }
}
