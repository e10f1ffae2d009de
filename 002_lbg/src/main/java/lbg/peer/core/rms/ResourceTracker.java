/*
 * Tracks the resources of one peer, keeping each handle's usage data in one of three ordered maps
 * (idle, busy Local, busy Supplying) alongside a handle-to-state map. Each map has an atomic
 * counter that mirrors its size, and rs_count holds the total. A handle enters the idle map
 * through trackResource and moves to a busy map and back through the two updateResourceStatus
 * methods. It leaves through untrackResource. Every such transition updates the source map, target
 * map, counters and state map together under the tracker's monitor, then asks the
 * ResourceUsageData to close the elapsed interval. utilization and toString aggregate those
 * accumulated times across all three maps.
 */
package lbg.peer.core.rms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.peer.Peer;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;

/**
 * The methods here that change the maps are synchronized on the tracker, so a handle is never seen
 * half-moved by another synchronized caller; the count methods deliberately bypass the monitor by
 * reading only the atomic counters.
 */
public class ResourceTracker {
	
	/***************************************************************************************************************************************************************************************************************
	 * 
	 * NB: a ResourceTracker is thread-safe.
	 * 
	 ***************************************************************************************************************************************************************************************************************/
	
	/*
	 * A ResourceTracker tracks Resource Handles (an thus Resource Usage Data) that belong to a single Peer's RMS.
	 * The Resource Handles are classified into four sets: idle (where each Resource Handle is accessed in ascending order), busy Local, busy Supplying, and all (where each Resource Handle is mapped to a
	 * Resource State).
	 */

	private final Peer managed_peer; /* NB: immutable. */
	/**
	 * Handed unchanged to every ResourceUsageData created in trackResource, which passes it on to
	 * that resource's WorkingSet.
	 */
	private final ResourceDataTracker data_tracker;

	/**
	 * TreeMap without a comparator, so handles are ordered by ResourceHandle's natural ordering;
	 * this ordering drives the first-key, random-index and snapshot iteration methods.
	 */
	private final TreeMap<ResourceHandle, ResourceUsageData> rs_idle;
	/**
	 * Kept equal to rs_idle.size() after each synchronized transition, so lock-free readers get
	 * the idle count without touching the unsynchronized TreeMap.
	 */
	private final AtomicInteger rs_idle_s;
	private final TreeMap<ResourceHandle, ResourceUsageData> rs_busy_local;
	private final AtomicInteger rs_busy_local_s;
	private final TreeMap<ResourceHandle, ResourceUsageData> rs_busy_supplying;
	private final AtomicInteger rs_busy_supplying_s;

	/**
	 * Maps each tracked handle to the state that names the single set currently holding it;
	 * lookups here decide which set later operations act on.
	 */
	private final Map<ResourceHandle, ResourceState> rs_all;

	/**
	 * Guarded by the monitor; the consistency check requires it to equal both the sum of the three
	 * set sizes and the size of rs_all.
	 */
	private int rs_count;

	/**
	 * Validates both collaborators before storing them, so a tracker never exists with a null peer
	 * or data tracker; all sets and counters start empty and zero.
	 */
	public ResourceTracker(final Peer managed_peer, final ResourceDataTracker data_tracker) throws GridException {
		// 0. checks.
		if (managed_peer == null) {
			throw new GridException("ResourceTracker(): illegal Peer");
		}
		if (data_tracker == null) {
			throw new GridException("ResourceTracker(): illegal Resource-level DataTracker");
		}
		// 1. initializations.
		this.managed_peer = managed_peer;
		this.data_tracker = data_tracker;
		this.rs_count = 0;
		this.rs_idle = new TreeMap<ResourceHandle, ResourceUsageData>();
		this.rs_idle_s = new AtomicInteger(0);
		this.rs_busy_local = new TreeMap<ResourceHandle, ResourceUsageData>();
		this.rs_busy_local_s = new AtomicInteger(0);
		this.rs_busy_supplying = new TreeMap<ResourceHandle, ResourceUsageData>();
		this.rs_busy_supplying_s = new AtomicInteger(0);
		this.rs_all = new TreeMap<ResourceHandle, ResourceState>();
	}
	
	/**
	 * The percentages come only from intervals already closed by a state change; the interval each
	 * resource is currently in is not counted, and a zero total is passed as is to
	 * CommonMath.div_label.
	 */
	@Override
    public synchronized String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[ResourceTracker ");
        sb.append(this.managed_peer.id());
        sb.append("]");
        sb.append("\n  ->  ");
        sb.append(this.rs_count);
        sb.append(" Resources {");
        sb.append(" idle=");
        sb.append(this.rs_idle.size());
        sb.append(", busy Local=");
        sb.append(this.rs_busy_local.size());
        sb.append(", busy Supplying=");
        sb.append(this.rs_busy_supplying.size());
        sb.append(" }");
        sb.append("\n  ->  utilization { ");
        long total_idle_time = 0;
        long total_busy_local_time = 0;
        long total_busy_supplying_time = 0;
        for (final ResourceUsageData rud : this.rs_idle.values()) {
            total_idle_time += rud.getTotalIdleTime();
            total_busy_local_time += rud.getTotalBusyLocalTime();
            total_busy_supplying_time += rud.getTotalBusySupplyingTime();
        }
        for (final ResourceUsageData rud : this.rs_busy_local.values()) {
            total_idle_time += rud.getTotalIdleTime();
            total_busy_local_time += rud.getTotalBusyLocalTime();
            total_busy_supplying_time += rud.getTotalBusySupplyingTime();
        }
        for (final ResourceUsageData rud : this.rs_busy_supplying.values()) {
            total_idle_time += rud.getTotalIdleTime();
            total_busy_local_time += rud.getTotalBusyLocalTime();
            total_busy_supplying_time += rud.getTotalBusySupplyingTime();
        }
        final long total_time = total_idle_time + total_busy_local_time + total_busy_supplying_time;
        sb.append(CommonMath.div_label(total_idle_time, total_time, 100.0));
        sb.append("% idle, ");
        sb.append(CommonMath.div_label(total_busy_local_time, total_time, 100.0));
        sb.append("% busy Local, ");
        sb.append(CommonMath.div_label(total_busy_supplying_time, total_time, 100.0));
        sb.append("% busy Supplying");
        sb.append(" }");
        return sb.toString();
    }

	/**
	 * Summed from the three atomic counters rather than rs_count, so it needs no lock.
	 */
	public int countResources() {
		return countIdleResources() + countBusyLocalResources() + countBusySupplyingResources();
	}

	public int countIdleResources() {
		return this.rs_idle_s.get();
	}

	public int countBusyLocalResources() {
		return this.rs_busy_local_s.get();
	}

	public int countBusySupplyingResources() {
		return this.rs_busy_supplying_s.get();
	}

	public boolean hasIdleResource() { // TODO: e.g., for Peer's monitoring.
		return countIdleResources() > 0;
	}

	public boolean hasBusyLocalResource() { // TODO: e.g., for Peer's monitoring.
		return countBusyLocalResources() > 0;
	}

	public boolean hasBusySupplyingResource() { // TODO: e.g., for Peer's monitoring.
		return countBusySupplyingResources() > 0;
	}
	
	/**
	 * Computes busy time over all time from accumulated totals; for example idle 350, busy Local
	 * 400 and busy Supplying 250 give 650 / 1000 = 0.65.
	 */
	public synchronized double utilization() throws GridException { // current
        long total_idle_time = 0;
        long total_busy_local_time = 0;
        long total_busy_supplying_time = 0;
	    for (final ResourceUsageData rud : this.rs_idle.values()) {
	        total_idle_time += rud.getTotalIdleTime();
	        total_busy_local_time += rud.getTotalBusyLocalTime();
	        total_busy_supplying_time += rud.getTotalBusySupplyingTime();
	    }
	    for (final ResourceUsageData rud : this.rs_busy_local.values()) {
            total_idle_time += rud.getTotalIdleTime();
            total_busy_local_time += rud.getTotalBusyLocalTime();
            total_busy_supplying_time += rud.getTotalBusySupplyingTime();
        }
	    for (final ResourceUsageData rud : this.rs_busy_supplying.values()) {
            total_idle_time += rud.getTotalIdleTime();
            total_busy_local_time += rud.getTotalBusyLocalTime();
            total_busy_supplying_time += rud.getTotalBusySupplyingTime();
        }
	    // Long sums are widened to double here so the division below is floating-point rather than
	    // integer.
	    final double total_busy_time = total_busy_local_time + total_busy_supplying_time;
	    final double total_time = total_idle_time + total_busy_time;
	    final double utilization = total_busy_time / total_time;
	    // With no closed intervals the total is zero and 0.0 / 0.0 gives NaN; NaN fails both
	    // comparisons, so NaN is returned rather than an exception.
	    if (utilization < 0 || utilization > 1) {
	        throw new GridException("utilization(): corrupted Resource usage data (utilization=" + utilization + ")");
	    }
		return utilization; // e.g., 0.65 ~ 65%.
	}

	/**
	 * An untracked handle yields a GridException instead of null, and the tracking methods that
	 * call this rely on that to reject unknown handles before changing anything.
	 */
	public synchronized ResourceState getResourceState(final ResourceHandle rh) throws GridException {
		// 0. checks.
		if (rh == null) {
			throw new GridException("getResourceState(): illegal Resource Handle");
		}
		// 1. return state of the Resource.
		final ResourceState state = this.rs_all.get(rh);
		if (state == null) {
			throw new GridException("getResourceState(): corrupted state data");
		}
		return state;
	}
	
	public synchronized ResourceUsageData getResourceUsageData(final ResourceHandle rh) throws GridException { // TODO: unit-test
        // 0. checks
        if (rh == null) {
            throw new GridException("getResourceUsageData(): illegal Resource Handle");
        }
        // 1. locate the state of the Resource.
        final ResourceState state = getResourceState(rh);
        // 2. locate and return Resource Usage Data.
        TreeMap<ResourceHandle, ResourceUsageData> target_rs = null;
        // The recorded state picks the one map that should hold the handle; a missing entry there
        // means rs_all and the sets disagree.
        switch (state) {
            case IDLE:
                target_rs = this.rs_idle;
                break;
            case BUSY_LOCAL:
                target_rs = this.rs_busy_local;
                break;
            case BUSY_SUPPLYING:
                target_rs = this.rs_busy_supplying;
                break;
            default:
                throw new GridException("getResourceUsageData(): unsupported state");
        }
        final ResourceUsageData rud = target_rs.get(rh);
        if (rud == null) {
            throw new GridException("getResourceUsageData(): corrupted " + state + " Resource set");
        }
        return rud;
    }

	/**
	 * A new ResourceUsageData starts in IDLE with its state change time set to now, so idle time
	 * accrues from the moment of tracking.
	 */
	public synchronized void trackResource(final ResourceHandle rh) throws GridException {
		assert areResourceSetsConsistentInvariant();
		// 0. checks.
		if (rh == null) {
			throw new GridException("trackResource(): illegal Resource Handle");
		}
		// 1. instanciate data for tracking of Resource's usage -> set Resource to (just) idle state.
		final ResourceUsageData rud = new ResourceUsageData(this.managed_peer, rh, this.data_tracker);
		// 2. track Resource in the corresponding set and count.
		if (this.rs_idle.put(rh, rud) != null) {
			throw new GridException("trackResource(): Resource already tracked");
		}
		// Counter updated only after the map insert succeeded, keeping it equal to the map size
		// for lock-free readers.
		this.rs_idle_s.incrementAndGet();
		if (this.rs_all.put(rh, ResourceState.IDLE) != null) {
			throw new GridException("trackResource(): Resource state already tracked");
		} 
		this.rs_count++;
		assert areResourceSetsConsistentInvariant();
	}

	/**
	 * Returns the removed usage data so the caller keeps the resource's accumulated times and
	 * working set after it leaves the tracker.
	 */
	public synchronized ResourceUsageData untrackResource(final ResourceHandle rh) throws GridException {
		assert areResourceSetsConsistentInvariant();
		// 0. checks.
		if (rh == null) {
			throw new GridException("untrackResource(): illegal Resource Handle");
		}
		// 1. locate state of the Resource and execute module code for supported resource states.
		final ResourceState state = getResourceState(rh);
        TreeMap<ResourceHandle, ResourceUsageData> target_rs = null; // either idle, busy Local, or busy Supplying Resources.
        AtomicInteger target_rs_s; // either idle, busy Local, or busy Supplying count.
		// The state read from rs_all selects both the map and the counter that must shrink
		// together.
		switch (state) {
		case IDLE: {
		    target_rs = this.rs_idle;
		    target_rs_s = this.rs_idle_s;
		    break;
		}
		case BUSY_LOCAL: {
		    target_rs = this.rs_busy_local;
		    target_rs_s = this.rs_busy_local_s;
		    break;
		}
		case BUSY_SUPPLYING: {
		    target_rs = this.rs_busy_supplying;
            target_rs_s = this.rs_busy_supplying_s;
		    break;
		}
		default:
			throw new GridException("untrackResource(): unsupported state");
		}
		// 2. untrack Resource from the corresponding set and count. Also return its Resource Usage Data.
        final ResourceUsageData rud = target_rs.remove(rh);
        if (rud == null) {
            throw new GridException("untrackResource(): corrupted " + state + " Resource set");
        }
        target_rs_s.decrementAndGet();
        // remove returns the state previously stored; it must match the state used to choose the
        // set above, otherwise the two structures had diverged.
        if (this.rs_all.remove(rh) != state) {
            throw new GridException("untrackResource(): corrupted Resource state set");
        }
        this.rs_count--;
		assert areResourceSetsConsistentInvariant();
		return rud;
	}
	
	/**
	 * Iterates a snapshot of the idle set, taken under the monitor, in ascending handle order.
	 */
	public synchronized Iterator<ResourceUsageData> getIdleResourcesIterator() { // TODO: unit-test
        // The copy decouples the iterator from the live map, so later tracker changes cannot
        // disturb it and remove through it does not affect the tracker.
        return new ArrayList<ResourceUsageData>(this.rs_idle.values()).iterator();
	}
	
	/**
	 * Returns null for a tracked resource that is busy, but throws for a handle that is not
	 * tracked at all, through getResourceState.
	 */
	public synchronized WorkingSet getWorkingSetOfIdleResource(final ResourceHandle rh) throws GridException {
	    if (rh == null) {
	        throw new GridException("getWorkingSetOfIdleResoucre(): illegal ResourceHandle");
	    }
	    if (getResourceState(rh) != ResourceState.IDLE) {
	        return null;
	    }
	    final ResourceUsageData rud = this.rs_idle.get(rh);
	    if (rud == null) {
	        throw new GridException("getWorkingSetOfIdleResource(): corrupted idle Resource set");
	    }
	    return rud.working_set;
	}
	
	/**
	 * TreeMap.firstKey throws NoSuchElementException when the set is empty.
	 */
	@Deprecated
	public synchronized ResourceHandle getFirstIdleResource() {
	    return this.rs_idle.firstKey();
	}
	
	@Deprecated
	public synchronized ResourceHandle getFirstBusyLocalResource() {
	    return this.rs_busy_local.firstKey();
	}
	
	@Deprecated
	public synchronized ResourceHandle getFirstBusySupplyingResource() {
	    return this.rs_busy_supplying.firstKey();
	}
	
	/**
	 * On an empty set the call fails; see locateRandomResource.
	 */
	public synchronized ResourceHandle getRandomIdleResource() throws GridException { // TODO: unit-test
        return locateRandomResource(this.rs_idle);
    }
	
	public synchronized ResourceHandle getRandomBusyLocalResource() throws GridException { // TODO: unit-test
        return locateRandomResource(this.rs_busy_local);
    }
	
	public synchronized ResourceHandle getRandomBusySupplyingResource() throws GridException { // TODO: unit-test
        return locateRandomResource(this.rs_busy_supplying);
    }
	
	/**
	 * Moves an idle resource into the busy set named by state, which may only be BUSY_LOCAL or
	 * BUSY_SUPPLYING; the state switch runs before any map is touched, so an unsupported state
	 * leaves everything unchanged.
	 */
	public synchronized WorkingSet updateResourceStatusToBusy(final ResourceHandle rh, final ResourceState state, final Task t) throws GridException { // TODO: unit-test
		assert areResourceSetsConsistentInvariant();
		// 0. checks.
		if (rh == null) {
			throw new GridException("updateResourceStatusToBusy(): illegal Resource Handle");
		}
		// 1. locate target set and execute module code for supported resource states.
		TreeMap<ResourceHandle, ResourceUsageData> target_rs = null;
		AtomicInteger target_rs_s;
		switch (state) {
		case BUSY_LOCAL: {
		    target_rs = this.rs_busy_local;
		    target_rs_s = this.rs_busy_local_s;
			break;
		}
		case BUSY_SUPPLYING: {
		    target_rs = this.rs_busy_supplying;
		    target_rs_s = this.rs_busy_supplying_s;
			break;
		}
		default:
			throw new GridException("updateResourceStatusToBusy(): unsupported state");
		}
		// 2. final locate Resource Usage Data in the idle Resource set and state Resource as busy.
        final ResourceUsageData rud = this.rs_idle.remove(rh);
        if (rud == null) {
            throw new GridException("updateResourceStatusToBusy(): corrupted idle Resource set");
        }
        this.rs_idle_s.decrementAndGet();
        if (target_rs.put(rh, rud) != null) {
            throw new GridException("updateResourceStatusToBusy(): corrupted " + state + " Resource set");
        }
        target_rs_s.incrementAndGet();
        // The previous state in rs_all must have been IDLE, confirming the idle set and the state
        // map agreed.
        if (this.rs_all.put(rh, state) != ResourceState.IDLE) {
            throw new GridException("updateResourceStatusToBusy(): corrupted Resource state set");
        }
		// 3. update total idle time of that Resource.
		rud.updateTotalIdleTime(state, t);
		assert areResourceSetsConsistentInvariant();
		return rud.working_set; // TODO: unit-test
	}
	
	/**
	 * state must be the busy state the resource is in now; passing BUSY_LOCAL for a resource held
	 * in the Supplying set finds nothing in the Local map and throws before anything is moved.
	 */
	public synchronized WorkingSet updateResourceStatusToIdle(final ResourceHandle rh, final ResourceState state) throws GridException { // TODO: unit-test
		assert areResourceSetsConsistentInvariant();
		// 0. checks.
		if (rh == null) {
			throw new GridException("updateResourceStatusToIdle(): illegal Resource Handle");
		}
		// 1. locate target set and execute module code for supported resource states.
		TreeMap<ResourceHandle, ResourceUsageData> target_rs = null;
		AtomicInteger target_rs_s;
		switch (state) {
		case BUSY_LOCAL:{
		    target_rs = this.rs_busy_local;
		    target_rs_s = this.rs_busy_local_s;
			break;
		}
		case BUSY_SUPPLYING: {
		    target_rs = this.rs_busy_supplying;
		    target_rs_s = this.rs_busy_supplying_s;
			break;
		}
		default:
			throw new GridException("updateResourceStatusToIdle(): unsupported state");
		}
		// 2. final locate Resource Usage Data in the busy Resource set and state Resource as idle.
        final ResourceUsageData rud = target_rs.remove(rh);
        if (rud == null) {
            throw new GridException("updateResourceStatusToIdle(): corrupted idle Resource set");
        }
        target_rs_s.decrementAndGet();
        if (this.rs_idle.put(rh, rud) != null) {
            throw new GridException("updateResourceStatusToIdle(): corrupted " + state + " Resource set");
        }
        this.rs_idle_s.incrementAndGet();
        // The state replaced in rs_all must equal the caller's state, tying the map entry to the
        // set just emptied.
        if (this.rs_all.put(rh, ResourceState.IDLE) != state) {
            throw new GridException("updateResourceStatusToIdle(): corrupted Resource state set");
        }
		// 3. update total busy time of that Resource.
        switch (state) { // NB: implicit assertion the previous corresponding to step 1.
		case BUSY_LOCAL:{
			rud.updateTotalBusyLocalTime();
			break;
		}
		case BUSY_SUPPLYING: {
			rud.updateTotalBusySupplyingTime();
			break;
		}
		default:
			throw new GridException("updateResourceStatusToIdle(): unsupported state");
		}
        assert areResourceSetsConsistentInvariant();
        return rud.working_set; // TODO: unit-test
	}
	
	/**
	 * Draws an index from CommonMath.sampleUniformDist between 0 and size - 1, then walks the key
	 * iterator that many steps, so cost is linear in set size; with index 2 the loop skips two
	 * keys and returns the third in handle order.
	 */
	private synchronized ResourceHandle locateRandomResource(final Map<ResourceHandle, ResourceUsageData> ts) throws GridException {
	    if (ts == null) {
	        throw new GridException("locateRandomResource(): illegal Resource set");
	    }
	    // For an empty set the upper bound is -1, and no index can pass the assertion or reach an
	    // element, so the call ends in an AssertionError or NoSuchElementException rather than a
	    // GridException.
	    final int key_idx = CommonMath.sampleUniformDist(0, (ts.size() - 1));
	    assert key_idx >= 0 && key_idx < ts.size();
        final Iterator<ResourceHandle> it = ts.keySet().iterator();
        for (int i = 0; i < key_idx; i++) {
            it.next();
        }
        return it.next();
	}
	
	/**
	 * Reached only through assert statements, so these checks run only when assertions are
	 * enabled; they compare sizes and counters, not which handles are in which set.
	 */
	private synchronized boolean areResourceSetsConsistentInvariant() {
		// 1. check count.
		final boolean is_rs_count_consistent = this.rs_count >= 0;
		// 2. check consistency of each Resource set size against the count.
		final boolean are_rs_sets_consistent = this.rs_count == this.rs_idle.size() + this.rs_busy_local.size() + this.rs_busy_supplying.size();
		// 3. check consistency of the Resource set against the states Resource set.
		final boolean are_rs_states_set_consistent = this.rs_count == this.rs_all.size();
		// 4. check consistency of each Resource set' size against the corresponding atomic Int.
		final boolean are_rs_sizes_consistent =
		        this.rs_idle.size() == this.rs_idle_s.get()
		        && this.rs_busy_local.size() == this.rs_busy_local_s.get()
		        && this.rs_busy_supplying.size() == this.rs_busy_supplying_s.get();
		// All four conditions must hold together; a single counter drifting from its map's size
		// makes the whole invariant false.
		return is_rs_count_consistent && are_rs_sets_consistent && are_rs_states_set_consistent && are_rs_sizes_consistent;
	}
}
