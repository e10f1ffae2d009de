/*
 * Keeps the meta-data of the data items held in one Resource's cache, split into two sets. Local
 * items have an id that begins with the managing Peer's id and a dot; supplying items are every
 * other id. Each set has a locked subset that clearing leaves in place. Adding an item reports it
 * to the shared ResourceDataTracker with trackData, and clearing an unlocked item reports it with
 * untrackData. A task run follows a fixed order: one clearAddAndLock call, then the matching
 * unlock call with the same Task, and no two lock phases may overlap. Every public method
 * synchronizes on the instance.
 */
package lbg.peer.core.rms;

import java.util.Set;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.protocol.data.GridData;
import lbg.protocol.data.MetaGridData;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;

public class WorkingSet {
    
    /**
     * Includes the trailing dot, so isLocalData matches whole id segments only.
     */
    private final String peer_prefix; //-- id of the Peer managing this Resource, followed by "."
    /**
     * Fixed at construction; the constructor rejects values below 1.
     */
    private final int capacity; //-- nominal capacity, obtained from ResourceHandle
    private final ResourceDataTracker data_tracker; //-- aka: IT Department
    private final ResourceHandle rh; //-- the managed Resource
    
    /**
     * TreeSets, so membership and iteration order come from MetaGridData's natural ordering, and
     * an entry equal to an existing one is not added twice.
     */
    private final Set<MetaGridData> local_db; //-- ticket and meta-data for local data
    private final Set<MetaGridData> supplying_db; //-- ticket and meta-data for supplying data
    
    /**
     * Meant to be a subset of local_db; checkSizeInvariant checks only that it is no larger.
     */
    private final Set<MetaGridData> local_locked_db; //-- locked tickets and meta-data for local data
    private final Set<MetaGridData> supplying_locked_db; //-- locked tickets and meta-data for supplying data
    
    
    
    /**
     * Rejects null arguments and a cache capacity below 1 before assigning any field, so a
     * constructed instance always has a positive capacity.
     */
    public WorkingSet(Peer managed_peer, ResourceHandle rh, ResourceDataTracker data_tracker) throws GridException {
	
	if (managed_peer == null) {
	    throw new GridException("WorkingSet(): illegal Peer");
	}
	
	if (rh == null) {
	    throw new GridException("WorkingSet(): illegal ResourceHandle");
	}
	
	if (data_tracker == null) {
	    throw new GridException("WorkingSet(): illegal Resource-level DataTracker");
	}
	
	
	this.peer_prefix = managed_peer.id() + ".";
	
	
	this.capacity = rh.cacheCapacity();
	
	if (capacity < 1) {
	    throw new GridException("WorkingSet(): illegal capacity");
	}
	
	
	
	this.data_tracker = data_tracker;
	this.rh = rh;
	
	
	local_db = new TreeSet<MetaGridData>();
	supplying_db = new TreeSet<MetaGridData>();
	
	local_locked_db = new TreeSet<MetaGridData>();
	supplying_locked_db = new TreeSet<MetaGridData>();

    }
    
    
    
    @Override
    public synchronized String toString() {
	
	// Renders "[WorkingSet] size/capacity" and then both id lists, tagging locked entries with
	// "(locked)".
	StringBuilder sb = new StringBuilder();
	
	sb.append("[WorkingSet] ");

	sb.append(local_db.size() + supplying_db.size());
	sb.append("/");
	sb.append(capacity);
	sb.append(" stored data id");
	
	int s; //-- size of dummy collection, used to get formatting right
	
	
	sb.append("\n  ->  Local data id DB = { ");
	
	s = local_db.size();
	for (MetaGridData data : local_db) {
	    
	    String data_id = data.id;
	    
	    sb.append(data_id);
	    
	    if (local_locked_db.contains(data)) {
		sb.append(" (locked)");
	    }
	    
	    // Counts down from the set size so a comma follows every id except the last one.
	    if (--s > 0) {
		sb.append(", ");
	    }
	    
	}

	
	sb.append(" } ");
	
	
	sb.append("\n  ->  Supplying data id DB = { ");
	
	s = supplying_db.size();
	for (MetaGridData data : supplying_db) {
	    
	    String data_id = data.id;
	    
	    sb.append(data_id);
	    
	    if (supplying_locked_db.contains(data)) {
		sb.append(" (locked)");
	    }
	    
	    if (--s > 0) {
		sb.append(", ");
	    }
	    
	}

	
	sb.append(" } ");
	
	
	return sb.toString();
    }
    
    
    
    
    public synchronized ResourceHandle managedResource() {
	return rh;
    }
    
    
    
    public synchronized int nominalCapacity() {
	return capacity;
    }
    
    
    
    public synchronized int size() {
	return (local_db.size() + supplying_db.size()); 
    }
    
    
    
    public synchronized int localSize() {
	return local_db.size();
    }
    
    
    
    public synchronized int supplyingSize() {
	return supplying_db.size();
    }
    
    
    
    public synchronized int lockedSize() {
	return (local_locked_db.size() + supplying_locked_db.size());
    }
    
    
    
    /**
     * Subtracts only locked entries, because unlocked ones can be evicted by the next clear.
     * Example: capacity 10 with 6 stored entries, 2 of them locked, gives 8.
     */
    public synchronized int availableCapacity() {
	return (capacity - (local_locked_db.size() + supplying_locked_db.size()));
    }
    
    
    
    public synchronized boolean containsData(MetaGridData data) throws GridException {
	if (data == null) {
	    throw new GridException("containsData(): illegal MetaGridData");
	}
	return (local_db.contains(data) || supplying_db.contains(data));
    }
    
    
    
    public synchronized boolean containsLocalData(MetaGridData data) throws GridException {
	if (data == null) {
	    throw new GridException("containsLocalData(): illegal MetaGridData");
	}
	return (local_db.contains(data));
    }
    
    
    
    public synchronized boolean containsSupplyingData(MetaGridData data) throws GridException {
	if (data == null) {
	    throw new GridException("containsSupplyingData(): illegal MetaGridData");
	}
	return (supplying_db.contains(data));
    }
    
    
    
    /**
     * Returns local ids first and then supplying ids, each group in TreeSet order.
     */
    public synchronized String[] getDataId() throws GridException {
	String[] dummy = new String[local_db.size() + supplying_db.size()];
	int i = 0;
	
	for (MetaGridData data : local_db) {
	    dummy[i++] = data.id; //-- id
	}
	
	for (MetaGridData data : supplying_db) {
	    dummy[i++] = data.id; //-- id
	}
	
	// The array is sized from both sets before filling, so a count mismatch is reported as an
	// exception instead of being returned.
	if (i != dummy.length) {
	    throw new GridException("getData(): corrupted data");	    
	}
	
	return dummy;
    }
    
    
    
    public synchronized String[] getLocalDataId() throws GridException {
	String[] dummy = new String[local_db.size()];
	int i = 0;
	
	for (MetaGridData data : local_db) {
	    dummy[i++] = data.id; //-- id
	}
	
	return dummy;
    }
    
    
    
    public synchronized String[] getSupplyingDataId() throws GridException {
	String[] dummy = new String[supplying_db.size()];
	int i = 0;
	
	for (MetaGridData data : supplying_db) {
	    dummy[i++] = data.id; //-- id
	}
	
	return dummy;
    }
    
    
    
    /**
     * Returns each entry's grid_data array itself, in the same order as getDataId, so index i in
     * both results refers to the same entry.
     */
    public synchronized GridData[][] getData() throws GridException {
	GridData[][] dummy = new GridData[local_db.size() + supplying_db.size()][];
	int i = 0;
	
	for (MetaGridData data : local_db) {
	    dummy[i++] = data.grid_data; //-- ticket
	}
	
	for (MetaGridData data : supplying_db) {
	    dummy[i++] = data.grid_data; //-- ticket
	}
	
	if (i != dummy.length) {
	    throw new GridException("getData(): corrupted data");	    
	}
	
	return dummy;
    }
    
    
    
    public synchronized GridData[][] getLocalData() throws GridException {
	GridData[][] dummy = new GridData[local_db.size()][];
	int i = 0;
	
	for (MetaGridData data : local_db) {
	    dummy[i++] = data.grid_data; //-- ticket
	}
	
	return dummy;
    }
    
    
    
    public synchronized GridData[][] getSupplyingData() throws GridException {
	GridData[][] dummy = new GridData[supplying_db.size()][];
	int i = 0;
	
	for (MetaGridData data : supplying_db) {
	    dummy[i++] = data.grid_data; //-- ticket
	}
	
	return dummy;
    }
    
    
    
    public synchronized MetaGridData[] getMetaGridData() throws GridException {
	MetaGridData[] dummy = new MetaGridData[local_db.size() + supplying_db.size()];
	int i = 0;
	
	for (MetaGridData data : local_db) {
	    dummy[i++] = data;
	}
	
	for (MetaGridData data : supplying_db) {
	    dummy[i++] = data;
	}
	
	if (i != dummy.length) {
	    throw new GridException("getMetaGridData(): corrupted data");	    
	}
	
	return dummy;
    }
    
    
    
    public synchronized MetaGridData[] getLocalGridMetaData() throws GridException {
	MetaGridData[] dummy = new MetaGridData[local_db.size()];
	int i = 0;
	
	for (MetaGridData data : local_db) {
	    dummy[i++] = data;
	}
	
	return dummy;
    }
    
    
    
    public synchronized MetaGridData[] getSupplyingMetaGridData() throws GridException {
	MetaGridData[] dummy = new MetaGridData[supplying_db.size()];
	int i = 0;
	
	for (MetaGridData data : supplying_db) {
	    dummy[i++] = data;
	}
	
	return dummy;
    }
    
    
    
    
    /**
     * Clears local unlocked data before supplying unlocked data; an exception in the local step
     * means the supplying step does not run.
     */
    public synchronized void clearAllUnlockedData() throws GridException {
	clearLocalUnlockedData();
	clearSupplyingUnlockedData();
    }
    
    
    
    /**
     * Untracks every unlocked entry, then rebuilds local_db from the locked set only. An empty
     * local_db is skipped, and the assertion still runs.
     */
    public synchronized void clearLocalUnlockedData() throws GridException {
	if (local_db.size() > 0) {
	    
	    for(MetaGridData data : local_db) {
		
		//-- simply untrack one data instance per unlocked data id
		if (!local_locked_db.contains(data)) {
		    data_tracker.untrackData(data.id, rh);
		}
	    }
	    
	    // Clearing and refilling avoids removing entries from local_db while the loop above
	    // iterates over it.
	    local_db.clear();
	    local_db.addAll(local_locked_db);
	}
	
	assert checkSizeInvariant(); //-- sanity check
    }
    
    
    
    public synchronized void clearSupplyingUnlockedData() throws GridException {
	if (supplying_db.size() > 0) {
	    
	    for(MetaGridData data : supplying_db) {
		
		//-- simply untrack one data instance per unlocked data id
		if (!supplying_locked_db.contains(data)) {
		    data_tracker.untrackData(data.id, rh);
		}
	    }
	    
	    supplying_db.clear();
	    supplying_db.addAll(supplying_locked_db);
	}
	
	assert checkSizeInvariant(); //-- sanity check
    }
    
    
    
    /**
     * Locks the Task's whole input set as local data. Nothing may be locked yet, and the input may
     * not exceed capacity. Because no lock exists, step 1 empties both sets completely, so
     * afterwards the set holds exactly the input entries.
     */
    public synchronized void clearAddAndLockLocalInputData(Task t) throws GridException {
	
	
	//-- sanity checks
	if (local_locked_db.size() != 0) {
	    throw new GridException("clearAddAndLockLocalInputData(): some Local data is already locked");
	}
	
	if (supplying_locked_db.size() != 0) {
	    throw new GridException("clearAddAndLockLocalInputData(): some Supplying data is already locked");
	}
	
	if (t == null) {
	    throw new GridException("clearAddAndLockLocalInputData(): illegal Task");
	}
	
	MetaGridData[] data_to_lock = t.getInputMetaGridDataSet();
	// The size check runs before anything is cleared, so an oversized input leaves the working set
	// unchanged.
	if (data_to_lock.length > capacity) {
	    throw new GridException("clearAddAndLockLocalInputData(): WorkingSet overflow");
	}
	
	
	//-- 1. clear all unlocked data
	clearAllUnlockedData();
	
	
	//-- 2. add all MetaGridData of the input Data Set
	for (MetaGridData data : data_to_lock) {
	    
	    local_db.add(data); //-- add
	    // Each entry is added to both sets, which makes it stored and locked at the same time.
	    local_locked_db.add(data); //-- lock
	    
	    //-- add the data to the IT Department
	    data_tracker.trackData(data.id, rh);
	    
	}
	
	
	assert checkSizeInvariant(); //-- sanity check
    }
    
    
    
    /**
     * Mirrors clearAddAndLockLocalInputData but places the input set among the supplying entries.
     */
    public synchronized void clearAddAndLockSupplyingInputData(Task t) throws GridException {
	
	
	//-- sanity checks
	if (local_locked_db.size() != 0) {
	    throw new GridException("clearAddAndLockSupplyingInputData(): some Local data is already locked");
	}
	
	if (supplying_locked_db.size() != 0) {
	    throw new GridException("clearAddAndLockSupplyingInputData(): some Supplying data is already locked");
	}
	
	if (t == null) {
	    throw new GridException("clearAddAndLockSupplyingInputData(): illegal Task");
	}
	
	MetaGridData[] data_to_lock = t.getInputMetaGridDataSet();
	if (data_to_lock.length > capacity) {
	    throw new GridException("clearAddAndLockSupplyingInputData(): WorkingSet overflow");
	}
	
	
	//-- 1. clear all unlocked data
	clearAllUnlockedData();
	
	
	//-- 2. add all MetaGridData of the input Data Set
	for (MetaGridData data : data_to_lock) {
	    
	    supplying_db.add(data); //-- add
	    supplying_locked_db.add(data); //-- lock
	    
	    //-- add the data to the IT Department
	    data_tracker.trackData(data.id, rh);
	    
	}
	
	
	assert checkSizeInvariant(); //-- sanity check
    }
    
    
    
    /**
     * Ends the local lock phase begun by clearAddAndLockLocalInputData. The Task's input length
     * must equal the number of locked local entries. Example: an input of 3 with 3 locked entries
     * passes, but an input of 4 throws and keeps the lock.
     */
    public synchronized void unlockLocalInputData(Task t) throws GridException {
	
	
	//-- sanity checks
	if (supplying_locked_db.size() != 0) {
	    throw new GridException("unlockLocalInputData(): some Supplying data was locked");
	}
	
	
	if (t == null) {
	    throw new GridException("unlockLocalInputData(): illegal Task");
	}
	
	if (t.getInputMetaGridDataSet().length != local_locked_db.size()) {
	    throw new GridException("unlockLocalInputData(): corrupted Local locked data (input data set = " + t.getInputMetaGridDataSet().length + ", Local locked data size =" + local_locked_db.size() + ")");
	}
	
	
	// Only the lock set is cleared, so the entries stay in local_db as unlocked data until the
	// next clear evicts them.
	local_locked_db.clear(); //-- unlock: clear all locked data
		
	
	assert checkSizeInvariant(); //-- sanity check
    }
    
    
    
    /**
     * Supplying counterpart of unlockLocalInputData: local data must not be locked, and the input
     * length must equal the number of locked supplying entries.
     */
    public synchronized void unlockSupplyingInputData(Task t) throws GridException {
	
	
	//-- sanity checks
	if (local_locked_db.size() != 0) {
	    throw new GridException("unlockLocalInputData(): some Supplying data was locked");
	}
	
	
	if (t == null) {
	    throw new GridException("unlockLocalInputData(): illegal Task");
	}
	
	if (t.getInputMetaGridDataSet().length != supplying_locked_db.size()) {
	    throw new GridException("unlockSupplyingInputData(): corrupted Supplying locked data(input data set = " + t.getInputMetaGridDataSet().length + ", Supplying locked data size =" + supplying_locked_db.size() + ")");
	}
	
	
	supplying_locked_db.clear(); //-- unlock: clear all locked data
		
	
	assert checkSizeInvariant(); //-- sanity check
    }
    
    
    
    /**
     * Adds a single entry whose id must start with the peer prefix. It returns false when an equal
     * entry was already present, and trackData is called in both cases.
     */
    public synchronized boolean addLocalData(MetaGridData data) throws GridException {
	
	if (data == null) {
	    throw new GridException("addLocalData(): illegal MetaGridData");
	}
	
	
	String data_id = data.id;
	
	if (!isLocalData(data_id)) { //-- actual sanity check (R-&-D, really)
	    throw new GridException("addLocalData(): not Local data " + data_id);
	}
	
	
	// Compares the combined size of both sets with capacity, so a full set throws even if the
	// entry is already stored.
	if (size() == capacity) {
	    throw new GridException("addLocalData(): WorkingSet overflow");
	}
	
	
	boolean retval = true;
	
	if (!local_db.add(data)) { //-- add data to local_db
	    retval = false;
	}
	
	//-- add the data to the IT Department
	data_tracker.trackData(data_id, rh);
	
	
	assert checkSizeInvariant(); //-- sanity check
	
	return retval;
    }
    
    
    
    /**
     * Supplying counterpart of addLocalData; the id must not start with the peer prefix.
     */
    public synchronized boolean addSupplyingData(MetaGridData data) throws GridException {
	
	if (data == null) {
	    throw new GridException("addSupplyingData(): illegal MetaGridData");
	}
	
	
	String data_id = data.id;
	
	if (!isSupplyingData(data_id)) { //-- actual sanity check (R-&-D, really)
	    throw new GridException("addSupplyingData(): not Supplying data " + data_id);
	}
	
	
	if (size() == capacity) {
	    throw new GridException("addSupplyingData(): WorkingSet overflow");
	}
	
	
	boolean retval = true;
	
	if (!supplying_db.add(data)) { //-- add data to supplying_db
	    retval = false;
	}
	
	//-- add the data to the IT Department
	data_tracker.trackData(data_id, rh);
	
	
	assert checkSizeInvariant(); //-- sanity check
	
	return retval;
    }
    
    
    
    /**
     * Adds each element in turn and returns true only if every element was new. An exception from
     * one element stops the loop, and earlier elements stay added.
     */
    public synchronized boolean addLocalData(MetaGridData[] ds) throws GridException {
	
	if (ds == null || ds.length < 1) {
	    throw new GridException("addLocalData(): illegal MetaGridData");
	}
	
	
	boolean retval = true;
	
	for (MetaGridData data : ds) {
	    // The call comes before the && so it is never short-circuited; with retval first, every
	    // element after the first false would be skipped.
	    retval = addLocalData(data) && retval;
	}
	
	
	return retval;
    }
    
    
    
    public synchronized boolean addSupplyingData(MetaGridData[] ds) throws GridException {
	
	if (ds == null || ds.length < 1) {
	    throw new GridException("addSupplyingData(): illegal MetaGridData");
	}
	
	
	boolean retval = true;
	
	for (MetaGridData data : ds) {
	    retval = addSupplyingData(data) && retval;
	}
	
	
	return retval;
    }
    
 
    
    /**
     * An indexOf of 0 is the same test as startsWith. Example: with peer_prefix "p1.", the id
     * "p1.a" is local but "p10.a" is not, because of the dot.
     */
    private boolean isLocalData(String data_id) throws GridException {
	
	if (data_id == null) {
	    throw new GridException("isLocalData(): illegal data id");
	}
	
	return (data_id.indexOf(peer_prefix) == 0); //-- startsWith
    }
    
    
    
    private boolean isSupplyingData(String data_id) throws GridException {
	
	if (data_id == null) {
	    throw new GridException("isSupplyingData(): illegal data id");
	}
	
	// Exactly the negation of isLocalData, so every non-null id falls into one of the two classes.
	return (data_id.indexOf(peer_prefix) != 0); //-- not startsWith
    }
    
    
    
    /**
     * Reached only through assert statements, so it runs only when assertions are enabled. A false
     * result then raises an AssertionError.
     */
    private synchronized boolean checkSizeInvariant() {
	    
	int local_db_s = local_db.size();
	int supplying_db_s = supplying_db.size();
	int local_locked_db_s = local_locked_db.size();
	int supplying_locked_db_s = supplying_locked_db.size();

	
	//-- 1. capacity >= db size
	if (local_db_s + supplying_db_s > capacity) {
	    return false;
	}
	
	//-- 2.a. local db size >= local locked data db size
	if (local_locked_db_s > local_db_s) {
	    return false;
	}

	//-- 2.b. supplying db size >= supplying locked data db size
	if (supplying_locked_db_s > supplying_db_s) {
	    return false;
	}
	
	//-- 3. local locked data db size == 0 OR supplying locked data db size == 0
	if (local_locked_db_s != 0 && supplying_locked_db_s != 0) {
	    return false;
	}
	
	
	
	return true;
    }

}
