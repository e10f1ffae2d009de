package lbg.common.math;

import java.util.Comparator;

/**
 * The DecreasingDoubleComparator class implements the Comparator interface to compare two double values.
 *
 * @see Comparator
 */

public class DecreasingDoubleComparator implements Comparator<Double>
{
  /**
   * Implements the Comparator method, which compares the two Doubles (higher values first).
   *
   * @param d1 the first double.
   * @param d2 the second double.
   * @return the proper integer value.
   */
  public int compare(Double d1, Double d2)
  {
    // The comparison is reversed so that sorting puts larger values first. NaN is neither less nor
    // greater than any value, so it compares equal to everything. A null element fails on
    // unboxing.
    return (d1<d2?1:(d1>d2?-1:0));
  }

  /**
   * Gets the default comparator.
   *
   * @return the default comparator.
   */
  public static DecreasingDoubleComparator getDefaultComparator()
  {
    // One shared instance serves all callers, since the comparator holds no state.
    return DEFAULT_COMPARATOR;
  }
  
  private static final DecreasingDoubleComparator DEFAULT_COMPARATOR=new DecreasingDoubleComparator();
}
