/*
 * Runs a search engine server as a live network service. startService starts a RemoteCallDaemon
 * thread that answers peer calls on the configured port. It also schedules a HandleChecker on a
 * daemon Timer, which every timeout seconds drops any indexed handle whose isAlive() is false from
 * the inherited handles_list. The online flag makes repeat starts return early, and isAlive
 * reports whether the service thread is still running.
 */
package lbg.searchengine;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.service.ExternalPeerHandle;
import lbg.protocol.rpc.RemoteCall;
import lbg.protocol.rpc.RemoteCallDaemon;

public class LiveSearchEngineServer extends SearchEngineServer {

    private HandleChecker checker;
    private Thread svc_thread = null;
    private boolean online = false;

    public LiveSearchEngineServer(String id, String host, int port, int timeout) throws GridException {
        super(id, host, port, timeout);
        checker = null;
    }

    @Override
    public String toString() {
        return CommonStringHandling.replaceTag(super.toString(),
                "[SearchEngineServer", "[LiveSearchEngineServer");
    }

    public synchronized void startService() throws GridException {
        if (online) {
            return; // already online
        }
        online = true;

        RemoteCallDaemon rc_daemon = new RemoteCallDaemon(RemoteCall.CallType.SEARCH, port, service(), null);
        svc_thread = new Thread(rc_daemon, "Peer-to-SearchEngine-daemon");
        svc_thread.start();

        // installing periodic handles checker/cleaner
        checker = new HandleChecker(handles_list);
        Timer t = new Timer("SearchEngineServer-daemon", true);
        long delay = timeout * 1000L;
        t.schedule(checker, delay, delay);
    }

    public synchronized boolean isAlive() {
        // False until startService has created the thread.
        return svc_thread != null ? svc_thread.isAlive() : false;
    }

    private class HandleChecker extends TimerTask {

        private final ArrayList<ExternalPeerHandle> list;

        HandleChecker(ArrayList<ExternalPeerHandle> list) throws GridException {
            if (list == null) {
                throw new GridException("HandleChecker(): illegal handles list");
            }
            this.list = list;
        }

        @Override
        public void  run() {
            for (int i = 0; i < list.size(); i++) {
                ExternalPeerHandle h = list.get(i);
                if (!h.isAlive()) {
                    remove(h);
                    // Steps back because remove shifted the later handles one slot left; without
                    // this, the handle right after a dead one would be skipped. With [a,b,c] and b
                    // dead, b is removed at i=1, i drops to 0, and the loop increment brings it
                    // back to 1, now c.
                    i--;
                }
            } // for
        } // run

    } // HandleChecker
}
