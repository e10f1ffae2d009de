package lbg.protocol.rpc;

import lbg.common.exception.GridException;
import lbg.common.net.CommonNetHandling;
import lbg.peer.service.LivePeerHandle;
import lbg.searchengine.service.LiveSearchEngineHandle;

/**
 * 
 * Provides methods to fetch remote handles, used by clients to make calls to servers
 * 
 */
abstract public class HandleDownloader {

    /**
     * 
     * Establishes a remote connection with a Peer and downloads its handle
     * 
     * @param hostname
     * @param port
     * @return The handle of the Peer that has been connected to
     * @throws GridException
     */
    static public LivePeerHandle downloadPeerHandle(String hostname, int port) throws GridException
    {
        if (hostname == null)
            throw new GridException("downloadPeerHandle(): illegal hostname");
        if (! CommonNetHandling.isValidPort(port))
            throw new GridException("downloadPeerHandle(): illegal port");
        
        LivePeerHandle ph = null;
        try {
            ph = RemoteCall.getPeerHandle(hostname, port);
        } catch (GridException e) {
            throw new GridException("downloadPeerHandle(): could not connect to Peer "+ hostname +":"+ port, e);
        }
        return ph;
    }
    
    /**
     * 
     * Establishes a remote connection with a Search engine and downloads its handle
     * 
     * @param hostname
     * @param port
     * @return The handle of the Search engine that has been connected to
     * @throws GridException
     */
    static public LiveSearchEngineHandle downloadSearchEngineHandle(String hostname, int port) throws GridException
    {
        if (hostname == null)
            throw new GridException("LiveSearchEngineHandle(): illegal hostname");
        if (! CommonNetHandling.isValidPort(port))
            throw new GridException("LiveSearchEngineHandle(): illegal port");
        
        LiveSearchEngineHandle seh = null;
        try {
            seh = RemoteCall.getSearchEngineHandle(hostname, port);
        } catch (GridException e) {
            throw new GridException("LiveSearchEngineHandle(): could not connect to Search engine "+ hostname+":" + port, e);
        }
        return seh;
    }

}
