package lbg.protocol.rpc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Logger;

import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.exception.GridNetworkException;
import lbg.common.math.CommonMath;
import lbg.common.net.CommonNetHandling;
import lbg.peer.service.LivePeerHandle;
import lbg.searchengine.service.LiveSearchEngineHandle;

/**
 * 
 * Provides services to make remote method calls
 * 
 */
public class RemoteCall implements Serializable {

    static final long serialVersionUID = -1480906902821136093L;
        
    private CallType destination;
    
    private String methodName;
    private Object[] params;
    private Class[] paramtypes;
    
    /**
     * 
     * Possible RPC destination called targets
     *
     */
    public enum CallType {
    	PEER,
    	USER,
    	RESOURCE,
        SEARCH
    }

    /**
     * 
     * Creates a new remote call object
     * 
     * @param destination
     * @param methodName
     * @param params
     * @throws GridException
     */
    public RemoteCall( CallType destination, String methodName, Object... params ) throws GridException
    {
        if ( destination == null || methodName == null || methodName.equals("") )
            throw new GridException("RemoteCall(): invalid parameters");
    	this.destination = destination;
    	this.methodName = methodName;
        this.params = params;

        paramtypes = new Class[params.length];
        for ( int i=0; i < params.length; i++ )
            paramtypes[i] = params[i].getClass();
    }
    
    /**
     * 
     * Creates a new remote call object
     * 
     * @param destination
     * @param methodName
     * @param params
     * @param paramtypes
     * @throws GridException
     */
    public RemoteCall( CallType destination, String methodName, Class[] paramtypes, Object[] params ) throws GridException
    {
        if ( methodName == null || paramtypes == null || params == null )
            throw new GridException("RemoteCall(): invalid parameters");
        this.destination = destination;
        this.methodName = methodName;
        this.params = params;
        this.paramtypes = paramtypes;
    }
    
    /**
     * 
     * Fetches the remote handle of Peer listening on the specified host:port
     * 
     * @param host
     * @param port
     * @return Remote handle
     * @throws GridException
     */
    protected static LivePeerHandle getPeerHandle(String host, int port) throws GridException
    {
        /*
         * Here we use the constructor with explicit parameter types
         * because createHandle takes no parameters
         */
        RemoteCall rc = new RemoteCall(CallType.PEER, "createHandle", new Class[]{}, new Object[]{});
        Object ret = rc.send(host, port, true);
        if ( !(ret instanceof LivePeerHandle) )
            throw new GridException("Peer "+ host +" didn't provide a valid handle");
        return (LivePeerHandle)ret;
    }
    
    /**
     * 
     * Fetches the remote handle of a search engine
     * 
     * @param host
     * @param port
     * @return Remote handle
     * @throws GridException
     */
    protected static LiveSearchEngineHandle getSearchEngineHandle(String host, int port) throws GridException
    {
        RemoteCall rc = new RemoteCall(CallType.SEARCH, "createHandle", new Class[]{}, new Object[]{});
        Object ret = rc.send(host, port, true);
        if ( !(ret instanceof LiveSearchEngineHandle) )
            throw new GridException("Search engine "+ host +" didn't provide a valid handle");
        return (LiveSearchEngineHandle)ret;
    }
    
    /**
     * Perform the RPC call
     * 
     * @param obj Object that will execute the call
     * @return Returns the value returned by the called method, if any
     * @throws GridException
     */
    public Object doCall( Object obj ) throws GridException, InvocationTargetException
    {
        Class<?> c = null;
        
        // First locate the class the method belongs to 
        try {
            switch ( destination ) {
                case PEER:
                    c = Class.forName("lbg.peer.service.LivePeerService");
                    break;
                case RESOURCE:
                    c = Class.forName("lbg.resource.service.LiveResourceService");
                    break;
                case USER:
                    c = Class.forName("lbg.user.service.LiveUserService");
                    break;
                case SEARCH:
                    c = Class.forName("lbg.searchengine.service.LiveSearchEngineService");
                    break;
            }
        } catch (ClassNotFoundException e) {
            throw new GridException("Critical error: could not find one of the base classes", e);
        }

        Object ret = null;
        
        try {
            Method m = c.getDeclaredMethod(methodName, paramtypes);
            if ( m == null ) {
                throw new GridException("Could not find method "+ destination.toString() +"."+ methodName);
            }
            // Invoke the method
            ret = m.invoke(obj, params);
        } catch ( InvocationTargetException ite ) {
            // Pass on to RemoteCallDaemon
            throw ite;
        } catch ( Exception nsme ) {
            throw new GridException("Invalid "+ this.toString(), nsme);
        }

        return ret;
    }
    
    /**
     * 
     * Sends the RPC call to the specified host:port
     * 
     * @param host 
     * @param port
     * @param do_return
     * @return Returns the object returned by the remote call
     * @throws GridException
     */
    public Object send(String host, int port, boolean do_return) throws GridException {
        return send(host, port, do_return, true);
    }

    /**
     *
     * Sends the RPC call to the specified host:port
     *
     * @param host
     * @param port
     * @param do_return
     * @param do_timeout
     * @return Returns the object returned by the remote call
     * @throws GridException
     */
    public Object send(String host, int port, boolean do_return, boolean do_timeout) throws GridException {
        return send(host, port, do_return, do_timeout, false);
    }

    
    /**
     * 
     * Sends the RPC call to the specified host:port
     * 
     * @param host 
     * @param port
     * @param do_return
     * @param do_timeout
     * @param do_failfast
     * @return Returns the object returned by the remote call
     * @throws GridException
     */
    public Object send(String host, int port, boolean do_return, boolean do_timeout, boolean do_failfast) throws GridException {
        
        if ( host == null || host.equals("") || ! CommonNetHandling.isValidPort(port) )
            throw new GridException("RemoteCall.send: invalid parameters");
    	
    	Socket socket = null;
    	ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        Object retval = null;
        
        boolean is_data_sent = false;
        int timeout = 4000;
        int exception_counter = 0;
        int exception_threshold = 3;
        
        while ( ! is_data_sent ) {
            try {
                try {
                    socket = new Socket(host, port);
                    if (do_timeout)
                        socket.setSoTimeout(timeout);
                    oos = new ObjectOutputStream(socket.getOutputStream());           
                    ois = new ObjectInputStream(socket.getInputStream());
                } catch ( IOException e ) {
                    throw e;
                }
                
                try {
                    oos.writeObject(this);
                    oos.flush();
                } catch ( IOException e ) {
                    if ( e instanceof SocketTimeoutException ) {
                        // Which generates again an exception in the main catch block.
                        throw e;
                    }
                    throw new GridNetworkException("Could not send request to "+ host +":"+ port, e);
                }

                if ( do_return ) {
                    try {
                        retval = ois.readObject();
                        if ( retval == null )
                            throw new IOException("send(): illegal return value");
                    } catch ( IOException e ) {
                        /* This can be due to the other side having thrown an exception */
                        throw e;
                    } catch ( ClassNotFoundException e ) {
                        throw new GridException(e);
                    }
                }
                
                try{ ois.close(); }catch( IOException iooe ){}
                try{ oos.close(); }catch( IOException iooe ){}
                try{ socket.close(); }catch( IOException iooe ){}

                is_data_sent = true;
                
            } catch (IOException e) {

                if ( socket != null ) try{ socket.close(); }catch( IOException cursed ){}
                if ( oos != null )  try { oos.close(); }catch( IOException cursed ){}

                if ( ++exception_counter >= exception_threshold && ! (e instanceof SocketTimeoutException) ) {
                    throw new GridNetworkException("RemoteCall.send(): could not connect to "+ host +":"+ port, e);
                }
                // if fail-fast, retry right away
                if (do_failfast) {
                    exception_counter = exception_threshold;
                    continue;
                }
                // Sleep a random time _before_ trying again to avoid overwhelming endpoint
                int sleep_len = CommonMath.sampleUniformDist(2, 12); // min 2 seconds, max 12 seconds
                Logger PEER_LOGGER = Logger.getLogger("lbg.peer");
                PEER_LOGGER.info("RemoteCall.send(): connection timed-out, backoff for "+sleep_len+" seconds before retrying");
                ThreadPool.sleep(sleep_len);
            }
        }
      
        return retval;
    }
    
    /**
     * Returns RemoteCall type
     * 
     * @return
     */
    public CallType getType() {
        return this.destination;
    }
    
    /**
     * Get a string representation of the RemoteCall
     * 
     * @return
     */
    public String toString() {
    	StringBuilder sb = new StringBuilder("RemoteCall to ");
    	switch ( destination ) {
    		case PEER:
    			sb.append("LivePeerService");
    			break;
    		case RESOURCE:
    			sb.append("LiveResourceService");
        		break;
    		case USER:
    			sb.append("LiveUserService");
        		break;
    	}
    	
    	sb.append("."+ methodName +"(");
    	
    	for ( int i = 0 ; i < paramtypes.length ; i++ ) {
    		sb.append( paramtypes[i].getName() );
    		if ( i < paramtypes.length - 1 ) sb.append( ", " );
    	}
    	sb.append( ")" );
    	
    	return sb.toString();
    }
        
}
