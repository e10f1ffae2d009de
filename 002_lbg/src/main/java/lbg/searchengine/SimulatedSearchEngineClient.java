/*
 * Search engine client for simulation mode. It keeps all indexing and random sampling from
 * SearchEngineClient, only renames the toString tag and adds no start method.
 */
package lbg.searchengine;

import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.service.ExternalPeerHandle;
import lbg.searchengine.service.SearchEngineHandle;

public class SimulatedSearchEngineClient extends SearchEngineClient{

    public SimulatedSearchEngineClient(SearchEngineHandle reference,
                                        ExternalPeerHandle owner_peer,
                                        int timeout) throws GridException {
        super(reference, owner_peer, timeout);
    }

    @Override
    public String toString() {
        return CommonStringHandling.replaceTag(super.toString(),
                "[SearchEngineClient", "[SimulatedSearchEngineClient");
    }
}
