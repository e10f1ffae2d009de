package lbg.protocol.rpc;

/**
 * 
 * Callback that signals that the RPC daemon is online
 *
 */
public interface RemoteCallStatusListener {
    
    /**
     * 
     * Called by {@link RemoteCallDaemon#run() RemoteCallDaemon.run} when it is online
     */
    public void isOnline();

}
