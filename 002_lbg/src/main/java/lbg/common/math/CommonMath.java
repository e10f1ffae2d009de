package lbg.common.math;

import java.util.Random;

import lbg.common.exception.GridException;

/**
 * The CommonMath abstract class provides common mathematic operations.
 */

public abstract class CommonMath
{
  /**
   * Samples in the range [lo,hi] using a uniform distribution.
   *
   * @param lo range lower bound.
   * @param hi range upper bound.
   * @return sampled value.
   * @exception GridException illegal range.
   */
  public static synchronized int sampleUniformDist(int lo, int hi) throws GridException
  {
    // The range is inclusive at both ends, so lo equal to hi is accepted and always returns lo.
    // The draw picks one of the hi-lo+1 values with equal chance, then is shifted by lo: with
    // lo=2, hi=5 and a draw of 2, the result is 4.
    if(lo>hi)
      throw new GridException("CommonMath.sampleUniformDist(): illegal range ["+lo+"-"+hi+"]");
    else
      {
        long range=(long)hi-lo+1;
        return (int)(lo+(range<=Integer.MAX_VALUE?rand.nextInt((int)range):(rand.nextLong()>>>1)%range));
      }
  }
  
  /**
   * Samples in the range [lo,hi] using a uniform distribution.
   *
   * @param lo range lower bound.
   * @param hi range upper bound.
   * @return sampled value.
   * @exception GridException illegal range.
   */
  public static synchronized long sampleUniformDist(long lo, long hi) throws GridException
  {
    // The draw picks one of the hi-lo+1 values with equal chance, then is shifted by lo: with
    // lo=10, hi=20 and a draw of 3, the result is 13. A range wider than Long.MAX_VALUE values
    // draws any long until one falls in it.
    if(lo>hi)
      throw new GridException("CommonMath.sampleUniformDist(): illegal range ["+lo+"-"+hi+"]");
    else
      {
        long range=hi-lo+1;
        long x=(range>0?lo+rand.nextLong(range):rand.nextLong());
        while(x<lo||x>hi)
          x=rand.nextLong();
        return x;
      }
  }

  /**
   * Samples from a uniform distribution over the range of the integer type.
   *
   * @return sampled value.
   */
  public static synchronized int sampleUniformDist() throws GridException
  {
    // There is no range limit here, so any int, negatives included, can come back.
    return rand.nextInt();
  }
  
  /**
   * Samples within [0,1[ using a uniform distribution.
   *
   * @return sampled value.
   */
  public static synchronized float sampleUniformDistWithinUnity() throws GridException
  {
    return rand.nextFloat();
  }

  /**
   * Samples a file size using a uniform distribution for the given filename.
   *
   * @param filename the filename.
   * @return the sampled file size.
   * @exception GridException illegal filename.
   */
  public static synchronized int sampleRandomFileSize(String filename) throws GridException
  {
    // Seeding with the filename hash gives the same size for the same filename.
    fs_rand.setSeed(filename.hashCode());
    
    // nextInt(n) returns 0 to n-1, so sizes run from 1024 to 1024+8388607. The shared fs_rand is
    // reseeded and read under the class lock, so concurrent calls cannot interleave their seed and
    // draw. A null filename fails on hashCode with a NullPointerException.
    return (1024+
            fs_rand.
            nextInt(MAX_FILE_SIZE));
  }

  /**
   * Samples a boolean value using a uniform distribution of [true,false].
   *
   * @return the sampled value.
   */
  public static synchronized boolean sampleRandomBoolean()
  {
    return rand.nextBoolean();
  }

  /**
   * Returns the label for the a/b ratio (parameters are converted to double, the result is rounded).
   *
   * @param a dividend.
   * @return the result label.
   */
  public static String div_label(long a)
  {
    return div_label(a, 1L);
  }

  /**
   * Returns the label for the a/b ratio (parameters are converted to double, the result is rounded).
   *
   * @param a dividend.
   * @param b divisor.
   * @return the result label.
   */
  public static String div_label(long a, long b)
  {
    return div_label((double)a, (double)b, 1.0d);
  }

  /**
   * Returns the label for the a/b ratio (the result is rounded).
   *
   * @param a dividend.
   * @return the result label.
   */
  public static String div_label(double a)
  {
    return div_label(a, 1.0d);
  }

  /**
   * Returns the label for the a/b ratio (the result is rounded).
   *
   * @param a dividend.
   * @param b divisor.
   * @return the result label.
   */
  public static String div_label(double a, double b)
  {
    return div_label(a, b, 1.0d);
  }

  /**
   * Returns the label for the c*a/b ratio (parameters are converted to double, the result is rounded).
   *
   * @param a dividend.
   * @param b divisor.
   * @param c numerator variable.
   * @return the result label.
   */
  public static String div_label(long a, long b, double c)
  {
    return div_label((double)a, (double)b, c);
  }

  /**
   * Returns the label for the c*a/b ratio (the result is rounded).
   *
   * @param a dividend.
   * @param b divisor.
   * @param c numerator variable.
   * @return the result label.
   */
  public static String div_label(double a, double b, double c)
  {
    // Only an exactly zero divisor yields "INFINITY". Otherwise Math.round turns a NaN into 0 and
    // a huge ratio into Long.MAX_VALUE. Halves round up: 7/2 gives "4", and -5/2 gives "-2".
    if(b==0)
      return "INFINITY";
    else
      return Long.toString(Math.round(a/b*c));
  }
  
  /**
   * Returns the label for the a/b ratio (parameters are converted to double) with a precision of 2 decimal places.
   *
   * @param a dividend.
   * @return the result label.
   */
  public static String div_label_2dd(long a)
  {
    return div_label_2dd(a, 1.0d);
  }

  /**
   * Returns the label for the a/b ratio (parameters are converted to double) with a precision of 2 decimal places.
   *
   * @param a dividend.
   * @param b divisor.
   * @return the result label.
   */
  public static String div_label_2dd(long a, long b)
  {
    return div_label_2dd((double)a, (double)b, 1.0d);
  }

  /**
   * Returns the label for the c*a/b ratio (parameters are converted to double) with a precision of 2 decimal places.
   *
   * @param a dividend.
   * @param b divisor.
   * @param c numerator variable.
   * @return the result label.
   */
  public static String div_label_2dd(long a, long b, double c)
  {
    return div_label_2dd((double)a, (double)b, c);
  }

  /**
   * Returns the label for the a/b ratio with a precision of 2 decimal places.
   *
   * @param a dividend.
   * @return the result label.
   */
  public static String div_label_2dd(double a)
  {
    return div_label_2dd(a, 1.0d);
  }

  /**
   * Returns the label for the a/b ratio with a precision of 2 decimal places.
   *
   * @param a dividend.
   * @param b divisor.
   * @return the result label.
   */
  public static String div_label_2dd(double a, double b)
  {
    return div_label_2dd(a, b, 1.0d);
  }

  /**
   * Returns the label for the c*a/b ratio with a precision of 2 decimal places.
   *
   * @param a dividend.
   * @param b divisor.
   * @param c numerator variable.
   * @return the result label.
   */
  public static String div_label_2dd(double a, double b, double c)
  {
    if(b==0)
      return "INFINITY";
    else
      {
        // This scales by 100, rounds to a whole number, then scales back: 2/3 gives 66.67, then
        // 67, then 0.67. Double.toString does not pad, so 1.5 prints as "1.5" and 2 as "2.0".
        // Magnitudes of 10^7 and above print in exponent form.
        Double result_obj=new Double(Math.round(a/b*c*100.0d)/100.0d);
        
        return result_obj.toString();
      }
  }

  /**
   * Returns the mean of the [a,b] range.
   *
   * @param a range lower bound.
   * @param b range upper bound.
   * @return mean of the range.
   */
  public static double mean(double a, double b)
  {
    // This is the midpoint written as a plus half the gap: a=2, b=6 gives 4. For large same-sign
    // values it avoids forming a+b.
    return (a+((b-a)/2.0d));
  }

  /**
   * Computes the standard deviation from the sum of the single observations,
   *  the sum of the squared observations and the number of observations.
   *  IMPORTANT - No check is performed to ensure that the difference of the
   *  sums within the radix is positive.
   *
   * @param sum_x the sum of the observations.
   * @param sum_squared_x the sum of the squared observations.
   * @param N the number of observations.
   * @return the standard deviation.
   * @exception GridException illegal number of observations.
   */
  @Deprecated
  public static double stddev(double sum_x, double sum_squared_x, long N) throws GridException
  {
    // The arguments are checked before any division, so N is at least 1 below.
    if(sum_squared_x<0d)
      throw new GridException("stddev(): negative sum of squared observations");
    if(N<=0)
      throw new GridException("stddev(): "+(N==0?"no observation":"negative number of observations"));
    
    double mean_of_squared_obs=sum_squared_x/(double)N;
    double mean_of_obs=sum_x/(double)N;
    
    // This is the population form (dividing by N, not N-1): E[x^2]-E[x]^2. For 8,10,12,12 the sum
    // is 42, the squared sum 452 and N=4, so 113-110.25=2.75, giving about 1.658. A slightly
    // negative difference from rounding makes the result NaN.
    return (Math.sqrt(mean_of_squared_obs-(mean_of_obs*mean_of_obs)));
  }

  /**
   * Computes the standard deviation from the sum of the single observations,
   *  the sum of the squared observations and the number of observations.
   *  IMPORTANT - This method suppresses internal exceptions, which are printed
   *   to the console.
   *
   * @param sum_x the sum of the observations.
   * @param sum_squared_x the sum of the squared observations.
   * @param N the number of observations.
   * @return the standard deviation.
   */
  @Deprecated
  public static double uncheckedStddev(double sum_x, double sum_squared_x, long N)
  {
    // The value -1 is returned only when stddev throws. A computed result is never negative,
    // though it may be NaN.
    double retval=-1.0d;
    
    try
      {
        retval=stddev(sum_x, sum_squared_x, N);
      }
    catch(GridException excp)
      {
        excp.printStackTrace();
        System.out.println(excp);
      }
    
    return retval;
  }
  
  /**
   * Removes NaN values, if any.  
   * 
   * @param d the double value to be filtered.
   * @return either _d_ (if it is not NaN) or 0.
   */
  public static final double filterToZeroIfNaN(double d)
  {
    return (Double.isNaN(d) ? 0d : d);
  }

  /**
   * Normalizes a base value by a maximum value.
   *  IMPORTANT - No check is performed to ensure that the base value is less
   *  than the maximum one.
   *
   * @param base_val base value.
   * @param max_val maximum value.
   * @return the normalized base value (zero in case of null maximum value).
   * @exception GridException illegal base or maximum values.
   */
  public static double normalizeValue(double base_val, double max_val) throws GridException
  {
    if(base_val<0.0d)
      throw new GridException("normalizeValue(): illegal base value");
    if(max_val<0.0d)
      throw new GridException("normalizeValue(): illegal maximum value");

    // This is the share of max_val left above base_val: base 25 and max 100 give 0.75. Any max_val
    // not above base_val gives 0, which also keeps a zero max_val out of the division.
    return (max_val<=base_val?0.0d:(max_val-base_val)/max_val);
  }
  
  /**
   * Normalizes a base value by a maximum value (with argument check).
   *
   * @param base_val base value.
   * @param max_val maximum value.
   * @return the normalized base value (zero in case of null maximum value).
   * @exception GridException illegal base or maximum values, or base value greater than maximum value.
   */
  public static double normalizeCheckedValue(double base_val, double max_val) throws GridException
  {
    // Because base above max is rejected here, the zero branch of normalizeValue is reached only
    // when the two are equal.
    if(base_val>max_val)
      throw new GridException("normalizeValue(): base value greater than maximum value");
    else
      return normalizeValue(base_val, max_val);
  }

  /**
   * Generates an hash code using the Bloch's approach.
   *
   * @param target object id.
   * @return the hash code.
   */
  public static int generateHashCode(int target)
  {
    // The fixed offset is added with int wrap-around. Integer.MIN_VALUE is then moved up by one,
    // so a result is never MIN_VALUE and Math.abs of it is never negative.
    int h=target;
    h=h+4241+678;
    if(h==Integer.MIN_VALUE)
      h++;
    
    return h;
  }
  
  /**
   * Generates an hash code using the Bloch's approach.
   *
   * @param target object id.
   * @return the hash code.
   */
  public static int generateHashCode(long target)
  {
    // The high and low 32-bit halves are folded with XOR, so both halves affect the result.
    int h=(int)(target^(target>>>32));
    h=h+4241+678;
    if(h==Integer.MIN_VALUE)
      h++;
    
    return h;
  }

  /**
   * Generates an hash code using the Bloch's approach.
   *
   * @param target object id.
   * @return the hash code.
   */
  public static int generateHashCode(String target)
  {
    // A null string hashes as 0, so it always maps to 0+4241+678.
    int h=(target!=null?target.hashCode():0);
    h=h+4241+678;
    if(h==Integer.MIN_VALUE)
      h++;
    
    return h;
  }
  
  /**
   * Generates an hash code using the Bloch's approach.
   *
   * @param target_principal object principal id.
   * @param target_secondary object secondary id.
   * @return the hash code.
   */
  public static int generateHashCode(int target_principal, int target_secondary)
  {
    // The principal id fills the bits above the low 10 and loses its top 10 bits. The secondary id
    // is reduced modulo 1024: (3,5) gives 3077, then 7996. A negative secondary leaves a negative
    // remainder that borrows from the principal's bits.
    int h=(target_principal<<10)+(target_secondary%1024);
    h=h+4241+678;
    if(h==Integer.MIN_VALUE)
      h++;
    
    return h;
  }

  /**
   * Set the seed of the internal random generator.
   *
   * @param seed the seed.
   */
  public static synchronized void setSeed(long seed)
  {
    // Only the general generator is replaced. File sizes still come from fs_rand, so they are
    // unaffected.
    rand=new Random(seed);
  }

  private static final int MAX_FILE_SIZE=8388608; // 8MB.

  /**
   * The seed comes from the clock, so draws differ between runs unless setSeed is called.
   */
  private static Random rand=new Random(System.currentTimeMillis());

  /**
   * This seed matters little, since sampleRandomFileSize reseeds before every draw.
   */
  private static Random fs_rand=new Random(42L); // Always the same seed!
}
