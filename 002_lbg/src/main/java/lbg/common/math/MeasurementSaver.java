package lbg.common.math;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;

/**
 * The MeasurementSaver class saves the measurements into a text file.
 *
 * Note - The observations are not saved by this class.
 *
 * @see Measurement
 */
public class MeasurementSaver implements Runnable
{
  /**
   * Creates a new MeasurementSaver for the given Measurement.
   *
   * @param measurement the Measurement to be saved.
   * @param stats_directory the stats sirectory name.
   * @exception GridException null measurement or invalid directory.
   */
  public MeasurementSaver(Measurement measurement,
                          String stats_directory) throws GridException
  {
    if(measurement==null)
      throw new GridException("Cannot track null measurement");
    else if(stats_directory==null)
      throw new GridException("Invalid null directory");

    this.measurement=measurement;
    this.stat_directory=stats_directory;
    
    // The directory is created at construction, so a failure surfaces here rather than in run.
    // Only the null arguments are checked before this call.
    CommonFileHandling.createDirectory(stats_directory);
  }

  /**
   * Saves the measurement to file, suppressing all exceptions.
   */
  public void run()
  {
    try
      {
        // The file is named by directory, separator and label, so the label must be usable as a
        // filename. A GridException is dropped silently and never reaches the calling thread.
        CommonFileHandling.
          writeFile(stat_directory+CommonFileHandling.FILE_SEP+measurement.getLabel(),
                    measurement.toString());
      }
    catch(GridException e)
      {
        // NOTE Save failed!
      }
  }

  private final Measurement measurement;
  private final String stat_directory;
}
