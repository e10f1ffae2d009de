package lbg.searchengine;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.TreeMap;

import lbg.common.Tank;
import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.peer.service.ExternalPeerHandle;
import lbg.peer.service.TestPeerHandle;
import lbg.searchengine.service.SearchEngineHandle;

/**
 * Keeps a local ID-indexed copy of the peer handles held by a reference search engine, refreshed
 * incrementally, and serves exact and random lookups from it.
 */
public abstract class SearchEngineClient
        extends TimerTask
        implements Iterable {

    public static final int DEFAULT_SEARCH_COUNT = 40;

    /** Reference Search Engine */
    private SearchEngineHandle reference_engine;
    /** Peer Handle of the peer that owns this Client */
    private ExternalPeerHandle owner_peer;
    /**
     * Timestamp of the last response, or -1 before any refresh. It decides between a full fetch
     * and an incremental one.
     */
    private long last_response = -1;
    /** Local database of Peer Handles for indexed external Peers */
    private final TreeMap<String, ExternalPeerHandle> local_database;
    /**
     * Array-based snapshot of the local database
     *
     * Used for caching search operations.
     */
    private ExternalPeerHandle[] snapshot = null;
    /**
     * Number of valid entries at the front of the snapshot array
     *
     * Not the array's length.
     */
    private int snapshot_length;
    /** Indices already picked during a random search */
    private final HashSet<Integer> rand_set;
    /**
     * If true, the snapshot must be recalculated to reflect the current state
     * of the database.
     */
    private boolean dirty = true;

    SearchEngineClient(SearchEngineHandle se_handle, ExternalPeerHandle owner_peer, int timeout)
            throws GridException {
        if (se_handle == null) {
            throw new GridException("SearchEngineClient(): illegal search engine server");
        }
        if (timeout <= 0) {
            throw new GridException("SearchEngineClient(): invalid timeout");
        }
        this.owner_peer = owner_peer;
        // Must exist before renewReferenceServer, since that calls refresh(), which adds into it.
        local_database = new TreeMap<String, ExternalPeerHandle>();
        renewReferenceServer(se_handle);
        rand_set = new HashSet<Integer>();
    }

    /**
     * Sets the client's owner Peer Handle, late binding
     * Useful because the client is instantiated prior to the Peer Handle.
     * 
     * @param owner_peer
     *            the owner's Peer Handle
     * @throws GridException
     *             if there already is an owner Peer
     */
    public void setOwnerPeer(ExternalPeerHandle owner_peer)
            throws GridException {
        // An owner can be bound only once. Passing null while none is set leaves the slot open for
        // a later call.
        if (this.owner_peer != null) {
            throw new GridException("Search engine client already has an owner peer");
        }
        this.owner_peer = owner_peer;
        if (owner_peer != null) {
            reference_engine.add(owner_peer);
        }
    }

    /**
     * Renews the reference Search Engine.
     * 
     * Refreshes the index automatically, and registers the owner Peer, if any,
     * with the new Search Engine.
     *
     * @param handle
     *          reference search engine to switch to
     * @return the old handle, or the given one if it has the same ID as the
     *          current reference
     * @throws GridException
     *          if a communication error occurs
     */
    public SearchEngineHandle renewReferenceServer(SearchEngineHandle handle)
            throws GridException {
        if (handle == null) {
            throw new GridException("Cannot add a null handle as reference");
        }
        // Same ID counts as the same engine: no re-registration and no refresh.
        if (reference_engine != null && handle.id().equals(reference_engine.id())) {
            return handle; // nothing to do
        }

        SearchEngineHandle old = reference_engine;
        reference_engine = handle;
        // The owner is registered before refresh() so it can appear in the handles fetched from
        // the new engine.
        if (owner_peer != null) {
            reference_engine.add(owner_peer);
        }
        refresh();

        return old;
    }

    /** Resynchronizes the local cache with the external one */
    public synchronized void refresh() throws GridException {
        SearchEngineResponse response = null;
        // The first call fetches everything. Later calls ask only for entries at or after the
        // previous response's timestamp.
        if (last_response == -1) {
            response = reference_engine.getHandles();
        } else {
            response = reference_engine.getHandles(last_response);
        }
        if (response == null) {
            throw new GridException("null response from getHandles");
        }
        // The server's own clock stamps the response, so the next request compares against
        // server-side entry times.
        last_response = response.timestamp;
        // Entries with an entry time equal to the previous timestamp can come back again; add()
        // skips IDs already indexed.
        if (response.handles.length > 0) {
            add(response.handles);
        }
    }

    /**
     * Indexes an added Peer Handle in the local database
     *
     * @param handle
     *            the Handle to add
     */
    public void add(ExternalPeerHandle handle) {
        synchronized (local_database) {
            // The first handle stored for an ID is kept; later ones with the same ID are ignored.
            // dirty changes only on a real insertion.
            if (!local_database.containsKey(handle.id())) {
                local_database.put(handle.id(), handle);
                dirty = true;
            }
        }
    }

    /**
     * Indexes an array of added Peer Handles in the local database
     *
     * @param handles
     *            the array of Handles to add
     */
    public void add(ExternalPeerHandle[] handles) {
        synchronized (local_database) {
            for (ExternalPeerHandle handle : handles) {
                if (!local_database.containsKey(handle.id())) {
                    local_database.put(handle.id(), handle);
                    dirty = true;
                }
            }
        }
    }

    /**
     * Drops a Peer Handle from the local database
     *
     * @param handle
     *          Handle to drop
     * @throws GridException
     *          if the handle is null
     */
    public void remove(ExternalPeerHandle handle) throws GridException {
        if (handle == null) {
            throw new GridException("Cannot remove null handle");
        }
        synchronized (local_database) {
            // dirty is set only if something was actually removed, so the snapshot is not rebuilt
            // needlessly.
            if (local_database.remove(handle.id()) != null) {
                dirty = true;
            }
        }
    }

    /**
     * Retrieves a Peer Handle in the local Database by its ID
     *
     * @param id
     *            ID of the Handle
     * @return the corresponding Handle, or null if there isn't one
     * @throws GridException
     *          if the ID is invalid or a communication error occurs
     */
    public ExternalPeerHandle search(String id) throws GridException {
        if (id == null || id.length() == 0) {
            throw new GridException("Cannot search for invalid ID");
        }
        ExternalPeerHandle handle;
        synchronized (local_database) {
            handle = local_database.get(id);
        }

        // HACK: in case we're looking for a Peer that has not yet been added
        if (handle == null) {
            refresh();
            synchronized (local_database) {
                handle = local_database.get(id);
            }
        }
        return handle;
    }

    /** Returns an "array" of all indexed Peers, optimized for repeated calls */
    public ExternalPeerHandle[] searchAll() {
        synchronized (local_database) {
            if (!dirty) {
                return snapshot;
            }

            int size = local_database.size();
            // The first build, or an empty array that now has entries to hold, allocates exactly
            // size slots.
            if (snapshot == null || (snapshot.length == 0 && size > 0)) {
                snapshot = new ExternalPeerHandle[size];
            }

            // Grows by doubling. For example, length 4 with size 9 goes 8, then 16. The array
            // never shrinks.
            if (snapshot.length < size) {
                int new_length = 2 * snapshot.length;
                while (new_length < size) {
                    new_length *= 2;
                }
                snapshot = new ExternalPeerHandle[new_length];
            }

            // Collection.toArray fills the given array when it fits and writes null after the last
            // element if the array is longer, which is why snapshot_length is kept apart from the
            // length.
            snapshot = local_database.values().toArray(snapshot);
            snapshot_length = size;
            dirty = false;
            return snapshot;
        }
    }

    /**
     * Randomly retrieves a desired number of Peer Handles in the local
     * database, or all of them if there are fewer
     *
     * @param k
     *            number of handles to retrieve
     * @return an array of randomly selected Handles
     * @throws GridException if k is lower than 1
     */
    public ExternalPeerHandle[] search(int k) throws GridException {
        if (k < 1) {
            throw new GridException("search(): illegal handles count");
        }
        ExternalPeerHandle[] retval = null;
        synchronized (local_database) {
            // Asks for at most the indexed count, so the private search never throws here. An
            // empty database gives a zero-length array.
            ExternalPeerHandle[] dummy = new ExternalPeerHandle[Math.min(k, local_database.size())];
            retval = search(dummy);
        }
        return retval;
    }

    /** Randomly retrieves an amount of Peer Handles equal to
     *  DEFAULT_SEARCH_COUNT, or the full set if there are less
     */
    public ExternalPeerHandle[] search() throws GridException {
        return search(DEFAULT_SEARCH_COUNT);
    }

    /**
     * Scrambles the specified array with the contents of the local database.
     *
     * @param handles
     *          the array to scramble
     * @return the scrambled array (for convenience)
     * @throws GridException if there are fewer indexed Peers than the array size
     */
    private ExternalPeerHandle[] search(ExternalPeerHandle[] handles) throws GridException {
        synchronized (local_database) {
            int size = local_database.size();
            if (handles.length > size) {
                throw new GridException("Cache only contains " + size + " handles");
            }

            // Rebuilds the snapshot if needed so snapshot_length equals size for the loop below.
            searchAll();
            // Indices used by an earlier call must not block picks in this one.
            rand_set.clear();
            for (int total = 0; total < handles.length; total++) {
                // Collisions move to the next unused index, wrapping at snapshot_length. For
                // example, with 5 entries and 3 and 4 taken, a draw of 3 ends at 0.
                int i = CommonMath.sampleUniformDist(0, snapshot_length - 1);
                // terminates, since handles.length <= snapshot_length
                while (rand_set.contains(Tank.newInteger(i))) {
                    i++;
                    i %= snapshot_length;
                }
                
                rand_set.add(Tank.newInteger(i));
                handles[total] = snapshot[i];
            }
        }
        return handles;
    }

    /**
     * Returns the cached Peer count. Useful for deciding how many Peers
     * to search for.
     *
     * @return the number of indexed Peers
     */
    public int size() {
        synchronized (local_database) {
            return local_database.size();
        }
    }

    @Override
    public String toString() {
        return new StringBuilder().append("[SearchEngineClient] connected to ")
                .append(reference_engine.toString()).append("\n  ->  ")
                .append(local_database.size()).append(" indexed peers").toString();
    }

    public String toStringDetailed() {
        StringBuilder sb = new StringBuilder()
            .append("[SearchEngineClient] Connected to ").append(reference_engine.toString())
            .append("\n  ->  ");
        synchronized (local_database) {
            sb.append(local_database.size()).append(" indexed peers:");
            // Iteration is done under the database lock, since iterator() takes none itself.
            for (Object h: this) {
                sb.append("\n  ->   ").append(((ExternalPeerHandle)h).id());
            }
        }
        return sb.toString();
    }

    @Override
    public Iterator<ExternalPeerHandle> iterator() {
        // The iterator is over the live map view and takes no lock.
        return local_database.values().iterator();
    }

    /** Imposed by TimerTask */
    @Override
    public void run() {
        try {
            refresh();
        } catch (GridException gre) {
            // ignored; the next scheduled run tries again
        }
    }

    /** Testing */
    public static void main(String[] argv) throws Exception {
        SearchEngineHandle handle = new SearchEngineHandle() {
                public void add(ExternalPeerHandle h) throws GridException { }

                public SearchEngineResponse getHandles() throws GridException {
                    return new SearchEngineResponse(new ExternalPeerHandle[] {});
                }

                public SearchEngineResponse getHandles(long since) throws GridException {
                    return new SearchEngineResponse(new ExternalPeerHandle[] {});
                }

                public String id() { return "desu"; }
        };
        // startService is never called, so no timer runs during the timings.
        SearchEngineClient client = new LiveSearchEngineClient(handle, null, 9001);
        int num_handles = new Integer(argv[0]);
        System.err.print("Generating " + num_handles + " handles... ");
        ExternalPeerHandle[] handles = new ExternalPeerHandle[num_handles];
        long time = System.currentTimeMillis();
        for (int i = 0; i < num_handles; i++) {
            handles[i] = new TestPeerHandle("peer" + CommonMath.sampleUniformDist());
        }
        time = System.currentTimeMillis() - time;
        System.err.print(time + "ms.\nAdding the handles to the client... ");
        time = System.currentTimeMillis();
        client.add(handles);
        time = System.currentTimeMillis() - time;

        int samples = new Integer(argv[1]);
        int K = (int)(new Double(argv[2]) * num_handles);
        System.err.print(time + "ms.\nRetrieving " + samples + " sets of " + K
                    + " random handles without array optimization... ");
        time = System.currentTimeMillis();
        for (int i = 0; i < samples; i++) {
            client.search(K);
        }
        time = System.currentTimeMillis() - time;
        System.err.print(time + "ms.\nRetrieving " + samples + " sets of " + K
                    + " random handles with array optimization... ");
        handles = new ExternalPeerHandle[K];
        time = System.currentTimeMillis();
        for (int i = 0; i < samples; i++) {
            client.search(handles);
        }
        time = System.currentTimeMillis() - time;
        System.err.print(time + "ms.\n" + samples + " calls to searchAll() (approx)... ");
        time = System.currentTimeMillis();
        // Forcing dirty through reflection makes every searchAll() call rebuild the snapshot
        // instead of returning the cached one.
        Field f = SearchEngineClient.class.getDeclaredField("dirty");
        f.setAccessible(true);
        for (int i = 0; i < samples; i++) {
            f.setBoolean(client, true);
            client.searchAll();
        }
        time = System.currentTimeMillis() - time;

        System.err.print(time + "ms.\n" + samples + " calls to search("
                + num_handles + ")... ");
        time = System.currentTimeMillis();
        for (int i = 0; i < samples; i++) {
            client.search(num_handles);
        }
        time = System.currentTimeMillis() - time;
        System.err.print(time + "ms.\n" + samples + " calls to search("
                + (num_handles / 2) + ")... ");
        time = System.currentTimeMillis();
        for (int i = 0; i < samples; i++) {
            client.search(num_handles/2);
        }
        time = System.currentTimeMillis() - time;
        System.err.println(time + "ms.");
    }
}
