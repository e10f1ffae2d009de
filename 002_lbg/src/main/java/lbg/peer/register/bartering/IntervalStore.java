/*
 * Groups timestamps into runs in which each new timestamp lies within ilen of the one before. When
 * a run ends, its size goes into a descriptive measurement sized by ivn. getMeanIntervalSize()
 * reports the mean of those sizes.
 */
package lbg.peer.register.bartering;

import java.util.ArrayList;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.common.math.Measurement;
import lbg.common.math.MeasurementFactory;

public class IntervalStore {

	private final int ivn;
	private final int ilen;
	
	private final Measurement m_interval_sizes;
	
	/**
	 * Holds the current run in arrival order, so the last entry is the most recent timestamp.
	 */
	private final ArrayList<Long> recent_timestamps;
	
	
	public IntervalStore(
			final int ivn,
			final int ilen)
	throws GridException {
		if (ivn<1) {
			throw new GridException("IntervalStore(): illegal nb of intervals");
		} else if (ilen<1) {
			throw new GridException("IntervalStore(): illegal interval length");
		}
		
		this.ivn = ivn;
		this.ilen = ilen;
		
		this.m_interval_sizes = MeasurementFactory.createDescriptiveMeasurement(
				"IntervalStore",
				this.ivn);
		
		this.recent_timestamps = new ArrayList<Long>();
	}
	

	@Override
	public synchronized String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("[IntervalStore]");
		return sb.toString();
	}
	
	
	public synchronized void storeTimestamp(
			final long t)
	throws GridException {
		if (t<1) {
			throw new GridException("storeTimestamp(): illegal timestamp");
		}
		
		final int s = this.recent_timestamps.size();
		if (s>0) {
			final Long most_recent_t = this.recent_timestamps.get(s-1);
			// For example, with ilen=5 and the run [10,12], t=20 ends the run because 12+5<20,
			// while t=17 is added since 17<17 is false.
			if (most_recent_t+this.ilen<t) {
				addInterval();
			} else {
				addTimestamp(t);
			}
		} else {
			addTimestamp(t);
		}
	}
	
	
	public synchronized double getMeanIntervalSize() {
		this.recent_timestamps.size();
		// Gives 0 instead of NaN when the measurement's mean is NaN.
		return CommonMath.filterToZeroIfNaN(this.m_interval_sizes.getMean());
	}

	
	private synchronized void addTimestamp(final long t)
	throws GridException {
		if (t<1) {
			throw new GridException("addTimestamp(): illegal timestamp");
		}
		this.recent_timestamps.add(t);
	}
	
	
	private synchronized void addInterval()
	throws GridException {
		final int s = this.recent_timestamps.size();
		// Records the run size as s+1 and then clears the list, so the next run starts empty.
		this.m_interval_sizes.addObservation(s+1);
		this.recent_timestamps.clear();
	}

}
