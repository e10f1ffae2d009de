package lbg.searchengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.common.net.CommonNetHandling;
import lbg.peer.service.ExternalPeerHandle;
import lbg.searchengine.service.SearchEngineService;
import lbg.searchengine.service.SearchEngineServiceFactory;

/**
 * Indexes live peer handles by ID and by entry time. Subclasses decide how the service is run.
 */
public abstract class SearchEngineServer {

    public static final Logger SELOGGER = Logger.getLogger("lbg.searchengine");
    /**
     * Entry times of respective Peers in the Handles Array and Map below
     *
     * Parallel to the Handles' array.
     */
    private ArrayList<Long> entry_times;
    /** Array-based Peer Handles storage */
    ArrayList<ExternalPeerHandle> handles_list;
    /** Map-based Peer Handles storage for fast ID-based seeking */
    private HashMap<String, ExternalPeerHandle> handle_ids;

    public final String id; // name of the Search Engine
    public final String hostname; // on which host this Search Engine runs
    public final int port; // on which port this Search Engine runs
    public final int timeout; // how many seconds between periodic tasks
    private final SearchEngineService se_service;

    SearchEngineServer(String id, String host, int port, int timeout)
            throws GridException {
        if (timeout <= 0) {
            throw new GridException("Cannot set negative or null timeout");
        }
        if (id == null || id.length() == 0) {
            throw new GridException("Invalid ID");
        }
        if (host == null || host.length() == 0) {
            throw new GridException("Invalid host");
        }
        if (!CommonNetHandling.isValidPort(port)) {
            throw new GridException("Invalid port");
        }

        this.id = id;
        hostname = host;
        this.port = port;
        this.timeout = timeout;

        entry_times = new ArrayList<Long>();
        handles_list = new ArrayList<ExternalPeerHandle>();
        handle_ids = new HashMap<String, ExternalPeerHandle>();
        // The service gets a reference to this server before the constructor has returned.
        se_service = SearchEngineServiceFactory.createSearchEngineService(this);
    }

    /** Returns the Search Engine Service as interface */
    public synchronized SearchEngineService service() {
        return se_service;
    }

    /**
     * Attempts to index the specified Peer in this Search Engine.
     * If the Peer is already indexed or it does not pass the test and cannot
     * make it in, it is silently ignored.
     * 
     * @param handle
     *            Peer to be indexed
     * @return false iff the ID appeared in the cache already, true otherwise
     * @throws GridException
     *             iff handle == null
     */
    public boolean add(ExternalPeerHandle handle) throws GridException {
        if (handle == null) {
            throw new GridException("Cannot add null handle");
        }
        // A dead handle is logged and dropped but still reports true, since its ID was not found
        // in the cache.
        if (!handle.isAlive()) {
            SELOGGER.info("Dropped request to add inactive handle " + handle.toString());
            return true;
        }
        synchronized (entry_times) {
            // Duplicate IDs are refused, so each ID appears once in all three structures.
            if (!handle_ids.containsKey(handle.id())) {
                entry_times.add(LightweightBarteringGrid.getTime());
                handles_list.add(handle);
                handle_ids.put(handle.id(), handle);
                return true;
            } else {
                return false;
            }
        }
    }

    protected final void remove(ExternalPeerHandle handle) {
        remove(handle.id());
    }

    protected void remove(String handleID) {
        synchronized (entry_times) {
            ExternalPeerHandle old = handle_ids.get(handleID);
            if (old != null) {
                handle_ids.remove(handleID);
                // The list position is found from the mapped handle, and the same index is removed
                // from both lists to keep them parallel.
                int i = handles_list.indexOf(old);
                handles_list.remove(i);
                entry_times.remove(i);
                SELOGGER.fine("Removed handle " + handleID);
            }
        }
    }

    /**
     * Retrieves all indexed handles for this Search Engine
     * Clients should "sample" from this array to ensure that this operation
     * is rapid.
     *
     * @return all handles indexed by this Engine
     */
    public SearchEngineResponse getHandles() throws GridException {
        // Read outside the lock as a quick exit when nothing is indexed.
        if (entry_times.size() == 0) {
            return new SearchEngineResponse(new ExternalPeerHandle[]{}); // empty array
        }

        SearchEngineResponse response;
        synchronized (entry_times) {
            response = new SearchEngineResponse(handles_list.toArray(new ExternalPeerHandle[handles_list.size()]));
        }
        return response;
    }

    /**
     * Retrieves all indexed handles for this Search Engine created after the
     * specified time
     * Clients should "sample" from this array to ensure that this operation
     * is rapid.
     *
     * @param since
     *            entry time of alleged oldest handle
     * @return all handles indexed by this Engine at or after that time
     */
    public SearchEngineResponse getHandles(long since) throws GridException {
        if (entry_times.size() == 0) {
            return new SearchEngineResponse(new ExternalPeerHandle[]{}); // empty array
        }

        synchronized (entry_times) {
            // If nothing is indexed or even the oldest entry qualifies, everything is returned.
            if (entry_times.size() == 0 || entry_times.get(0) >= since) {
                return new SearchEngineResponse(handles_list.toArray(new ExternalPeerHandle[handles_list.size()]));
            }

            int max_size = handles_list.size();
            int i;
            // Scans back from the newest entry to the first one older than since. The check above
            // guarantees one exists, so i ends between 1 and max_size. For example, with times
            // [5,7,7,9] and since 7, i becomes 1 and three handles are returned. With since 10, i
            // becomes 4 and none are returned.
            for (i = max_size - 1; i >= 0; i--) {
                if (entry_times.get(i) < since) {
                    i++;
                    break;
                }
            }

            ExternalPeerHandle[] new_ones = new ExternalPeerHandle[max_size - i];
            for (int j = 0; j < new_ones.length; j++) {
                new_ones[j] = handles_list.get(j + i);
            }
            return new SearchEngineResponse(new_ones);
        }
    }

    @Override
    public String toString() {
        return new StringBuilder().append("[SearchEngineServer ").append(id)
                .append("] @ ").append(hostname).append(':').append(port).toString();
    }
}
