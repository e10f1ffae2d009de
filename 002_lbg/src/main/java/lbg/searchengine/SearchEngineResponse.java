/*
 * Carries a batch of peer handles from a search engine together with the grid time the batch was
 * built. Clients keep that timestamp and pass it to getHandles(since), so they later fetch only
 * entries made at or after it.
 */
package lbg.searchengine;

import java.io.Serializable;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.peer.service.ExternalPeerHandle;

public class SearchEngineResponse implements Serializable {

    private static final long serialVersionUID = 522603431626768614L;

    public final ExternalPeerHandle[] handles;
    public final long timestamp;

    public SearchEngineResponse(ExternalPeerHandle[] handles) throws GridException {
        // An empty array is allowed and means no handles; null is rejected, so readers can always
        // read handles.length.
        if (handles == null) {
            throw new GridException("Cannot set response handles to null");
        }
        this.handles = handles;
        // Stamped at construction, i.e. when getHandles assembles the batch.
        timestamp = LightweightBarteringGrid.getTime();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append("Response received at ")
            .append(timestamp).append(", containing :\n{ ");
        for (ExternalPeerHandle handle : handles) {
            sb.append(handle.id()).append(" ");
        }
        sb.append('}');
        return sb.toString();
    }
}
