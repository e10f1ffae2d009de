/*
 * Picks the search engine client variant for the grid's current run mode. LIVE_MODE yields a
 * client that can schedule its own periodic refresh, and SIM_MODE yields a simulated client that
 * only renames its toString tag. Any other mode raises GridException.
 */
package lbg.searchengine;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.peer.service.ExternalPeerHandle;
import lbg.searchengine.service.SearchEngineHandle;

public class SearchEngineClientFactory {

    public static SearchEngineClient createSearchEngineClient(SearchEngineHandle se_handle,
                                                               ExternalPeerHandle owner_peer,
                                                               int timeout)
                    throws GridException {
        switch (LightweightBarteringGrid.getMode()) {
            case LIVE_MODE:
                return new LiveSearchEngineClient(se_handle, owner_peer, timeout);

            case SIM_MODE:
                return new SimulatedSearchEngineClient(se_handle, owner_peer, timeout);

            default:
                throw new GridException("createSearchEnglineClient(): unsupported mode");
        }
    }
}
