package lbg.protocol.data;

import java.io.Serializable;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;

/**
 * Class defining a piece of grid's knowledge: an id, a size,
 * and a list of <tt>GridData</tt> describing the same
 * data through multiple transfer mechanisms.
 * <br>
 * <b>Due to possibly large size of GridData when using
 * {@link InlineGridData}, ensure you are not constantly copying
 * around a MetaGridData if this hasn't changed.</b>
 *
 * @see GridDataManager
 */

public class MetaGridData implements Comparable<MetaGridData>, Serializable {
	/** Arbitrary id used to find a data */
	public final String id;
	/** Size of the data, as stored on the disk (thus different from
	 * the Java representation of the same data, in memory). */
	public final long size;
	/** A data can be represented in many different ways :
	 * each instance of those representations can be provided
	 * in this array, with the grid_data[i] element representing
	 * the i-th transfer mechanism, as indexed by
	 * {@link GridDataManager#SHARED_TORRENT}, {@link GridDataManager#SHARED_FTP}
	 * and {@link GridDataManager#SHARED_INLINE}.<br>
	 * Array must always be non-empty,
	 * but you should not make any assumption on its length. */
	public final GridData[] grid_data;
	
	private int hashcode;
	
	static final long serialVersionUID = 7652485949586916691L;
	
	/** Create a MetaGridData, where you define all of the many representations available
	 * @param _id non-null and non-empty ID of the data, as used by other
	 * processes to uniquely identify data.
	 * @param _size positive size (in bytes) of the data when stored on disk.
	 * @param _grid_data array of data implementing the {@link GridData} interface,
	 * thus declaring some way or another to get to the data. Array must be non-null
	 * and non-empty (length of >= 1).
	 * @throws GridException if one of the above conditions is violated.
	 */
	public MetaGridData(String _id, long _size, GridData[] _grid_data) throws GridException
	{
		if (_id == null || _id.length() < 1)
			throw new GridException("MetaGridData(): illegal data id");
		if (_size < 1)
			throw new GridException("MetaGridData(): illegal data size");
		if (_grid_data == null || _grid_data.length < 1)
			throw new GridException("MetaGridData(): illegal GridData array");
		
		this.id = _id;
		this.size = _size;
		// The array is kept by reference, not copied.
		this.grid_data = _grid_data;
		this.hashcode = Integer.MIN_VALUE;
	}
	
	/** Simply based on field values. */
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[MetaGridData]");
		sb.append(" id=")	.append(this.id);
		sb.append(" size=")	.append(this.size).append(" bytes");
		
		return sb.toString();
	}

	public int compareTo(MetaGridData o) {
		// Orders by id alone, so two instances with the same id but different sizes compare as 0
		// yet are not equal.
		return this.id.compareTo(o.id);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof MetaGridData))
			return false;
		
		MetaGridData other = (MetaGridData)obj;
		// grid_data is ignored here: equality and hashCode depend only on id and size.
		return this.id.equals(other.id) && this.size == other.size;
	}
	
	@Override
	public int hashCode()
	{
		// Integer.MIN_VALUE means "not computed yet"; a real hash equal to it is simply recomputed
		// on each call. The high and low 32 bits of size are XORed, so a size of 2^32+5
		// contributes 1^5 = 4.
		if (this.hashcode == Integer.MIN_VALUE)
			this.hashcode = CommonMath.generateHashCode(this.id) ^ (int) (this.size ^ (this.size >>> 32));
		return this.hashcode;
	}
}
