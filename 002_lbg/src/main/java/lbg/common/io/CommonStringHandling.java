package lbg.common.io;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import lbg.common.exception.GridException;
import lbg.protocol.data.MetaGridData;

/**
 * Some common String handling routines.
 */
public abstract class CommonStringHandling {

	public static String loadProperty(String key, Properties props)
			throws GridException {
		if (key == null)
			throw new GridException("loadProperty(): illegal key");
		if (props == null)
			throw new GridException("loadProperty(): illegal Properties");
		String p = props.getProperty(key);
		if (p == null)
			throw new GridException("loadProperty(): key " + key + " undefined");
		return p;
	}
	
	public static void setProperty(Properties props, String key, String value)
			throws GridException {
		if (props == null)
			throw new GridException("setProperty(): illegal Properties");
		if (key == null)
			throw new GridException("setProperty(): illegal key");
		if (value== null)
			throw new GridException("setProperty(): illegal value");
		props.setProperty(key, value);
	}
	
	/**
	 * Generates a controlled configuration string.
	 */
	public static void setGroupProperty(Properties props, String key, String value, int s)
			throws GridException {
		if (props == null)
			throw new GridException("setGroupProperty(): illegal Properties");
		if (key == null)
			throw new GridException("setGroupProperty(): illegal key");
		if (value== null)
			throw new GridException("setGroupProperty(): illegal value");
		if (s < 1) 
			throw new GridException("setGroupProperty(): illegal group size");
		StringBuilder sb_value = new StringBuilder();
		sb_value.append("{ ");
		for(int i = 0; i < s; i++) {
			sb_value.append(value);
			if (i < s-1)
				sb_value.append(", ");
		}
		sb_value.append(" }");
		props.setProperty(key, sb_value.toString());
	}
	
	public static void setGroupProperty(Properties props, String key, String value_all_except_one, String value_last, int s)
	throws GridException {
	if (props == null)
		throw new GridException("setGroupProperty(): illegal Properties");
	if (key == null)
		throw new GridException("setGroupProperty(): illegal key");
	if (value_all_except_one== null)
		throw new GridException("setGroupProperty(): illegal value (all but last)");
	if (value_last== null)
		throw new GridException("setGroupProperty(): illegal value (last)");
	if (s < 1) 
		throw new GridException("setGroupProperty(): illegal group size");
	StringBuilder sb_value = new StringBuilder();
	sb_value.append("{ ");
	for(int i = 0; i < s - 1; i++) {
		sb_value.append(value_all_except_one);
		sb_value.append(", ");
	}
	sb_value.append(value_last);
	sb_value.append(" }");
	props.setProperty(key, sb_value.toString());
	}
	
	/**
	 * Generates a controlled configuration string.
	 */
	public static void setGroupProperty(Properties props, String key, int[] values)
			throws GridException {
		if (props == null)
			throw new GridException("setGroupProperty(): illegal Properties");
		if (key == null)
			throw new GridException("setGroupProperty(): illegal key");
		if (values== null)
			throw new GridException("setGroupProperty(): illegal values");
		if (values.length < 1) 
			throw new GridException("setGroupProperty(): illegal group size");
		StringBuilder sb_value = new StringBuilder();
		sb_value.append("{ ");
		for(int i = 0; i < values.length; i++) {
			sb_value.append(values[i]);
			if (i < values.length-1)
				sb_value.append(", ");
		}
		sb_value.append(" }");
		props.setProperty(key, sb_value.toString());
	}
	
	/**
	 * Generates a controlled configuration string.
	 */
	public static void setGroupProperty(Properties props, String key, long[] values)
			throws GridException {
		if (props == null)
			throw new GridException("setGroupProperty(): illegal Properties");
		if (key == null)
			throw new GridException("setGroupProperty(): illegal key");
		if (values== null)
			throw new GridException("setGroupProperty(): illegal values");
		if (values.length < 1) 
			throw new GridException("setGroupProperty(): illegal group size");
		StringBuilder sb_value = new StringBuilder();
		sb_value.append("{ ");
		for(int i = 0; i < values.length; i++) {
			sb_value.append(values[i]);
			if (i < values.length-1)
				sb_value.append(", ");
		}
		sb_value.append(" }");
		props.setProperty(key, sb_value.toString());
	}
	
	/**
	 * Generates a controlled configuration string.
	 */
	public static void setGroupProperty(Properties props, String key, float[] values)
			throws GridException {
		if (props == null)
			throw new GridException("setGroupProperty(): illegal Properties");
		if (key == null)
			throw new GridException("setGroupProperty(): illegal key");
		if (values== null)
			throw new GridException("setGroupProperty(): illegal values");
		if (values.length < 1) 
			throw new GridException("setGroupProperty(): illegal group size");
		StringBuilder sb_value = new StringBuilder();
		sb_value.append("{ ");
		for(int i = 0; i < values.length; i++) {
			sb_value.append(values[i]);
			if (i < values.length-1)
				sb_value.append(", ");
		}
		sb_value.append(" }");
		props.setProperty(key, sb_value.toString());
	}
	
	/**
	 * Generates a controlled configuration string.
	 */
	public static void setGroupProperty(Properties props, String key, double[] values)
			throws GridException {
		if (props == null)
			throw new GridException("setGroupProperty(): illegal Properties");
		if (key == null)
			throw new GridException("setGroupProperty(): illegal key");
		if (values== null)
			throw new GridException("setGroupProperty(): illegal values");
		if (values.length < 1) 
			throw new GridException("setGroupProperty(): illegal group size");
		StringBuilder sb_value = new StringBuilder();
		sb_value.append("{ ");
		for(int i = 0; i < values.length; i++) {
			sb_value.append(values[i]);
			if (i < values.length-1)
				sb_value.append(", ");
		}
		sb_value.append(" }");
		props.setProperty(key, sb_value.toString());
	}
	
	/**
	 * Generates a controlled configuration string.
	 */
	public static void setGroupProperty(Properties props, String key, boolean[] values)
			throws GridException {
		if (props == null)
			throw new GridException("setGroupProperty(): illegal Properties");
		if (key == null)
			throw new GridException("setGroupProperty(): illegal key");
		if (values== null)
			throw new GridException("setGroupProperty(): illegal values");
		if (values.length < 1) 
			throw new GridException("setGroupProperty(): illegal group size");
		StringBuilder sb_value = new StringBuilder();
		sb_value.append("{ ");
		for(int i = 0; i < values.length; i++) {
			sb_value.append(values[i]);
			if (i < values.length-1)
				sb_value.append(", ");
		}
		sb_value.append(" }");
		props.setProperty(key, sb_value.toString());
	}
	
	/**
	 * loadBoolean() loads a boolean value from a string.
	 */
	public static boolean loadBoolean(String s) throws GridException {
		if (s == null)
			throw new GridException("loadBoolean(): illegal String");
		return Boolean.parseBoolean(s);
	}
	
	/**
	 * loadInt() loads a value from a string.
	 */
	public static int loadInt(String s) throws GridException {
		if (s == null)
			throw new GridException("loadInt(): illegal String");
		int i = 0;
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new GridException("loadInt(): illegal number " + s);
		}
		return i;
	}
	
	/**
	 * loadLong() loads a value from a string.
	 */
	public static long loadLong(String s) throws GridException {
		if (s == null)
			throw new GridException("loadLong(): illegal String");
		long l = 0;
		try {
			l = Long.parseLong(s);
		} catch (NumberFormatException e) {
			throw new GridException("loadLong(): illegal number " + s);
		}
		return l;
	}

	/**
	 * loadFloat() loads a float value from a string.
	 */
	public static float loadFloat(String s) throws GridException {
		if (s == null)
			throw new GridException("loadFloat(): illegal String");
		float f = 0.0f;
		try {
			f = Float.parseFloat(s);
		} catch (NumberFormatException e) {
			throw new GridException("loadFloat(): illegal number " + s);
		}
		return f;
	}
	
	/**
	 * loadDouble() loads a double value from a string.
	 */
	public static double loadDouble(String s) throws GridException {
		if (s == null)
			throw new GridException("loadDouble(): illegal String");
		double d = 0.0;
		try {
			d = Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw new GridException("loadDouble(): illegal number " + s);
		}
		return d;
	}
	
	/**
	 * loadIntArray() loads an int array value from a string.
	 */
	public static int[] loadIntArray(String s) throws GridException {
		if (s == null)
			throw new GridException("loadIntArray(): illegal String");
		// preprocessing
		StringTokenizer st = new StringTokenizer(s, "{}", true);
		if (st.countTokens() != 3)
			throw new GridException("loadIntArray(): missing { or } in "  + s);
		String dummy = st.nextToken();
		if (!dummy.equals("{"))
			throw new GridException("loadIntArray(): missing { in " + s);
		String s_body = st.nextToken();
		dummy = st.nextToken();
		if (!dummy.equals("}"))
			throw new GridException("loadIntArray(): missing } in " + s);
		// main processing
		st = new StringTokenizer(s_body, ", ", false);
		int[] a = new int[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()) {
			String tok = st.nextToken();
			try {
				a[i++] = Integer.parseInt(tok);
			} catch (NumberFormatException e) {
				throw new GridException("loadIntArray(): illegal token number " + tok);
			}
		}
		return a;
	}
	
	/**
	 * loadLongArray() loads an long array value from a string.
	 */
	public static long[] loadLongArray(String s) throws GridException {
		if (s == null)
			throw new GridException("loadLongArray(): illegal String");
		// preprocessing
		StringTokenizer st = new StringTokenizer(s, "{}", true);
		if (st.countTokens() != 3)
			throw new GridException("loadLongArray(): missing { or } in "  + s);
		String dummy = st.nextToken();
		if (!dummy.equals("{"))
			throw new GridException("loadLongArray(): missing { in " + s);
		String s_body = st.nextToken();
		dummy = st.nextToken();
		if (!dummy.equals("}"))
			throw new GridException("loadLongArray(): missing } in " + s);
		// main processing
		st = new StringTokenizer(s_body, ", ", false);
		long[] a = new long[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()) {
			String tok = st.nextToken();
			try {
				a[i++] = Long.parseLong(tok);
			} catch (NumberFormatException e) {
				throw new GridException("loadLongArray(): illegal token number " + tok);
			}
		}
		return a;
	}
	
	public static float[] loadFloatArray(String s) throws GridException {
		if (s == null)
			throw new GridException("loadFloatArray(): illegal String");
		// preprocessing
		StringTokenizer st = new StringTokenizer(s, "{}", true);
		if (st.countTokens() != 3)
			throw new GridException("loadFloatArray(): missing { or } in "  + s);
		String dummy = st.nextToken();
		if (!dummy.equals("{"))
			throw new GridException("loadFloatArray(): missing { in " + s);
		String s_body = st.nextToken();
		dummy = st.nextToken();
		if (!dummy.equals("}"))
			throw new GridException("loadFloatArray(): missing } in " + s);
		// main processing
		st = new StringTokenizer(s_body, ", ", false);
		float[] a = new float[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()) {
			String tok = st.nextToken();
			try {
				a[i++] = Float.parseFloat(tok);
			} catch (NumberFormatException e) {
				throw new GridException("loadFloatArray(): illegal token number " + tok);
			}
		}
		return a;
	}
	
	public static double[] loadDoubleArray(String s) throws GridException {
		if (s == null)
			throw new GridException("loadDoubleArray(): illegal String");
		// preprocessing
		StringTokenizer st = new StringTokenizer(s, "{}", true);
		if (st.countTokens() != 3)
			throw new GridException("loadDoubleArray(): missing { or } in "  + s);
		String dummy = st.nextToken();
		if (!dummy.equals("{"))
			throw new GridException("loadDoubleArray(): missing { in " + s);
		String s_body = st.nextToken();
		dummy = st.nextToken();
		if (!dummy.equals("}"))
			throw new GridException("loadDoubleArray(): missing } in " + s);
		// main processing
		st = new StringTokenizer(s_body, ", ", false);
		double[] a = new double[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()) {
			String tok = st.nextToken();
			try {
				a[i++] = Double.parseDouble(tok);
			} catch (NumberFormatException e) {
				throw new GridException("loadDoubleArray(): illegal token number " + tok);
			}
		}
		return a;
	}
	
	public static String[] loadStringArray(String s) throws GridException {
		if (s == null)
			throw new GridException("loadStringArray(): illegal String");
		StringTokenizer st = new StringTokenizer(s, "{}, ", false);
		String[] a = new String[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()) {
			String tok = st.nextToken();
			a[i++] = tok;
		}
		return a;
	}
	
	public static boolean[] loadBooleanArray(String s) throws GridException {
		if (s == null)
			throw new GridException("loadBooleanArray(): illegal String");
		StringTokenizer st = new StringTokenizer(s, "{}, ", false);
		boolean[] a = new boolean[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()) {
			String tok = st.nextToken();
			a[i++] = Boolean.parseBoolean(tok);
		}
		return a;
	}
	
	/**
	 * fillWithHeadingZerosLimit() fills a number with heading zeros.
	 * E.g., 324 with limit 100000 yields "000324"
	 * since 100000 has 6 digits.
	 */
	public static String fillWithHeadingZerosLimit(long i, long j)
	throws GridException {
		if (i < 0)
			throw new GridException("fillWithHeadingZerosLimit(): illegal target int");
		if (j < 0)
			throw new GridException("fillWithHeadingZerosLimit(): illegal target limit");
		int len = 1;
		long j0 = 1;
		while(j0 < j+1) {
			j0 *= 10;
			len++;
		}
		if (len > 1)
			len--;
		return fillWithHeadingZeros(i, len);
	}
	
	/**
	 * fillWithHeadingZeros() fills a number with heading zeros.
	 * E.g., 4 with final length 3 yields "004"
	 */
	public static String fillWithHeadingZeros(long i, int len)
	throws GridException {
		return String.format("%0" + len + "d", i);
	}
	
	/**
	 * fillWithHeadingSpaces() fills a number with heading spaces.
	 * E.g., 4 with final length 3 yields "  4"
	 */
	public static String fillWithHeadingSpaces(long i, int len)
	throws GridException {
		return fillWithHeadingCharacter(i, len, ' ');
	}
	
	/**
	 * fillWithHeadingCharacter() fills a number with heading characters.
	 * E.g., 4 with final length 3 yields "XX4".
	 */
	public static String fillWithHeadingCharacter(long i, int len, char c)
	throws GridException {
		if (i < 0)
			throw new GridException("fillWithHeadingCharacter(): illegal target int");
		if (len < 0)
			throw new GridException("fillWithHeadingCharacter(): illegal target limit");
		StringBuilder sb = new StringBuilder();
		int limit = (int) Math.pow(10, len);
		int base = 10;
		while(base < limit) {
			if (i < base)
				sb.append(c);
			base *= 10;
		}
		sb.append(i);
		return sb.toString();
	}
	
	/**
	 * replaceTag() replaces the heading dimension of a colon-separated name.
	 * E.g., it takes values like
	 * "kbyte:1234.5" -> "megabyte:1234.5"
	 */
	public static String replaceTag(String s, String old_tag, String new_tag) {
		if (s == null)
			return s;
		if (!s.startsWith(old_tag))
			return s;
		// else
		return new_tag + s.substring(old_tag.length());
	}
	
	/**
	 * foldCase() maps each character the way compareToIgnoreCase() compares it, so two strings
	 * equal ignoring case give the same string, e.g. "Peer01" and "pEER01" both give "peer01".
	 */
	public static String foldCase(String s) {
		if (s == null)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		s.codePoints().forEach(c -> sb.appendCodePoint(Character.toLowerCase(Character.toUpperCase(c))));
		return sb.toString();
	}
	
	/**
	 * mergeStringArrays() merges two String arrays into one.
	 * Only recommended for small arrays.
	 * @deprecated
	 */
	@Deprecated
	public static String[] mergeStringArrays(String[] a1, String[] a2)
	throws GridException {
		if (a1 == null || a1.length < 0)
			throw new GridException("mergeStringArrays(): illegal array a1");
		if (a2 == null || a2.length < 0)
			throw new GridException("mergeStringArrays(): illegal array a2");
		String[] am = new String[a1.length + a2.length];
		System.arraycopy(a1, 0, am, 0, a1.length);
		System.arraycopy(a2, 0, am, a1.length, a2.length);
		return am;
	}
	
	/**
	 * Merges an array of arrays into a single array of the same type.
	 * The method returns a new array instance.
	 * Note that the type is the type of a1!
	 * @param a1 the first array (mandatory)
	 * @param ax the other arrays (optional)
	 * @return a new array instance, merging all arrays
	 */
	@SuppressWarnings({ "all" })
	public static <T> T[] mergeArrays(T[] a1, T[]... ax) {
		if (a1 == null)
			throw new NullPointerException("mergeArrays(): null array as argument 0");
		if (ax.length == 0)
			return a1.clone();
		int totalLen = a1.length;
		for(int i=0; i<ax.length; i++) {
			if (ax[i] == null)
				throw new NullPointerException("mergeArrays(): null array as argument " + (i+1));
			totalLen += ax[i].length;
		}
		T[] ret = (T[]) Array.newInstance(a1.getClass().getComponentType(), totalLen);
		System.arraycopy(a1, 0, ret, 0, a1.length);
		int from = a1.length;
		for(int i=0; i<ax.length; i++) {
			System.arraycopy(ax[i], 0, ret, from, ax[i].length);
			from += ax[i].length;
		}
		return ret;
	}
	
	/**
	 * formatIntegerDoubleAsInteger() formats a double representig an
	 * integer number in the expected manner.
	 */
	public static String formatIntegerDoubleAsInteger(double d) {
		String s = Double.toString(d);
		if (s.endsWith(".0"))
			return s.substring(0, s.length() - 2);
		// else
		return s;
	}
	
	/**
	 * generateTimeStamp() generates a time stamp (yyyyMMddHHmmss).
	 */
	public static String generateTimeStamp() throws GridException {
		Calendar cal = Calendar.getInstance();
		StringBuilder sb = new StringBuilder();
		sb.append(cal.get(Calendar.YEAR))
		.append(fillWithHeadingZeros(cal.get(Calendar.MONTH)+1, 2))
		.append(fillWithHeadingZeros(cal.get(Calendar.DAY_OF_MONTH), 2))
		.append(fillWithHeadingZeros(cal.get(Calendar.HOUR_OF_DAY), 2))
		.append(fillWithHeadingZeros(cal.get(Calendar.MINUTE), 2))
		.append(fillWithHeadingZeros(cal.get(Calendar.SECOND), 2));
		return sb.toString();
	}
	
	/**
	 * doNotEditNotice() generates the default warning message for edits.
	 */
	public static String doNotEditNotice() {
		StringBuilder sb = new StringBuilder();
		sb.append("# DO NOT EDIT -- AUTOMATICALLY GENERATED FILE -- ")
		.append(new Date()).append("\n");
		return sb.toString();
	}
	
	/**
	 * getStackTrace() returns the stack trace as a String.
	 * It never throws a GridException.
	 */
	public static String getStackTrace(Throwable thr) {
		if (thr == null) {
			String retval = null;
			try {
				retval = getStackTrace("getStackTrace(): illegal Throwable");
			} catch (GridException e) {
				retval = "getStackTrace(): internal error";
			}
			return retval;
		}
		Writer sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		thr.printStackTrace(pw);
		return sw.toString();
	}
	
	/**
	 * Returns the stack trace of the current message as a string.
	 * It throws a GridException.
	 * Use getStackTrace(Throwable thr), if possible.
	 */
	public static String getStackTrace(String msg)
	throws GridException {
		if (msg == null)
			throw new GridException("getStackTrace(): illegal message");
		try {
			throw new GridException(msg);
		} catch (GridException e) {
			return getStackTrace(e);
		}
	}

	/* DUMMY INSTANCES FOR ASSERTION CHECKS */
	public final static byte[] DUMMY_LOG = new byte[0];
	public final static String DUMMY_STRING = "";
	public final static String[] DUMMY_STRING_ARRAY = new String[0];
	public final static MetaGridData[] DUMMY_MGD_ARRAY = new MetaGridData[0];
	public final static Object[] DUMMY_OBJECT_ARRAY = new Object[0];
	public final static byte[] DUMMY_BYTE_ARRAY = new byte[0];
	public final static byte[][] DUMMY_BYTE_MATRIX = new byte[0][0];
	
}
