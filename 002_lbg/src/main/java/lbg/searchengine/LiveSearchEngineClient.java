/*
 * Makes the search engine client refresh itself: startService schedules this object on a daemon
 * Timer, and the inherited run() calls refresh() on each tick. Each refresh pulls handles from the
 * reference engine into the local index. The online flag ensures the task is scheduled at most
 * once.
 */
package lbg.searchengine;

import java.util.Timer;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.service.ExternalPeerHandle;
import lbg.searchengine.service.SearchEngineHandle;

public class LiveSearchEngineClient extends SearchEngineClient {

    private boolean online;
    private final int timeout;

    public LiveSearchEngineClient(SearchEngineHandle reference,
                                    ExternalPeerHandle owner_peer,
                                    int timeout) throws GridException {
        super(reference, owner_peer, timeout);
        if (timeout <= 0) {
            throw new GridException("SearchEngineClient(): invalid timeout");
        }
        online = false;
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        return CommonStringHandling.replaceTag(super.toString(),
                "[SearchEngineClient", "[LiveSearchEngineClient");
    }

    /**
     * Activates the Search Engine Client, allowing it to periodically check for new Peers
     */
    public synchronized void startService() {
        // A TimerTask may be scheduled only once, so a second schedule call would throw
        // IllegalStateException; this early return prevents that.
        if (online) {
            return;
        }
        online = true;

        Timer t = new Timer("SearchEngineClient-daemon", true);
        // Converts seconds to milliseconds in long arithmetic, so timeout 30 gives 30000 ms for
        // both the first delay and the period.
        long delay = timeout * 1000L;
        t.schedule(this, delay, delay);
    }
}
