/*
 * Search engine server for simulation mode. It inherits indexing and lookup unchanged, starts no
 * RPC daemon or handle checker, and only renames the toString tag.
 */
package lbg.searchengine;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;

public class SimulatedSearchEngineServer extends SearchEngineServer {

    public SimulatedSearchEngineServer(String id, String host, int port, int timeout)
            throws GridException {
        super(id, host, port, timeout);
    }

    @Override
    public String toString() {
        return CommonStringHandling.replaceTag(super.toString(),
                "[SearchEngineServer", "[SimulatedSearchEngineServer");
    }
}
