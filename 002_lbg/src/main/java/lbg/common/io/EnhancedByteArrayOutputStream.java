/*
 * Collects written bytes in memory and, when the limit is nonzero, silently drops whatever would
 * pass it, so the stored size stops at the limit.
 */
package lbg.common.io;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream with enhanced capabilities.
 * A limit of 0 means that the size is not limited.
 */
public class EnhancedByteArrayOutputStream extends ByteArrayOutputStream {

	private int limit;

	public EnhancedByteArrayOutputStream() {
		super();
		limit = 0;
	}

	public EnhancedByteArrayOutputStream(int limit) {
		super();
		this.limit = limit;
	}

	public EnhancedByteArrayOutputStream(int limit, int size) {
		super(size);
		this.limit = limit;
	}

	/**
	 * Returns the previous limit; a lower limit keeps bytes already stored and only blocks later
	 * writes.
	 */
	public int setLimit(int new_limit) {
		int old_limit = limit;
		limit = new_limit;
		return old_limit;
	}
	
	/**
	 * Reuses the caller's array when it holds count bytes, leaving bytes past count untouched;
	 * otherwise it returns a fresh copy.
	 */
	public byte[] toByteArray(byte[] array) {
		if (array.length < count)
			return toByteArray();
		System.arraycopy(buf, 0, array, 0, count);
		return array;
	}
	
	@Override
	public void write(byte[] b, int off, int len) {
		if (limit != 0 && count +1 > limit)
			return;
		// Truncates to the limit: with limit 10, count 7 and len 5, only 3 bytes are written.
		if (limit != 0 && count + len >= limit)
			super.write(b, off, limit - count);
		else
			super.write(b, off, len);
	}
	
	@Override
	public void write(int b) {
		if (limit != 0 && count +1 > limit)
			return;
		super.write(b);
	}


}
