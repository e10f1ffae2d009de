/*
 * Opens a server socket on the configured port, starts a fixed pool of handler threads, and hands
 * each accepted connection to an idle handler. A semaphore counts idle handlers: each handler
 * releases one permit before waiting for work, and the accept loop takes one before scanning the
 * pool for a handler with no socket. A handler reads one RemoteCall, checks that its type matches
 * the daemon's, runs doCall on the shared call handler, writes back any non-null result and closes
 * the connection. The listener, if given, is told once every handler is up, and all failures go to
 * the logger chosen from the call type.
 */
package lbg.protocol.rpc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import lbg.common.exception.GridException;
import lbg.common.net.CommonNetHandling;
import lbg.protocol.rpc.RemoteCall.CallType;
import lbg.searchengine.SearchEngineServer;

/**
 * 
 * RemoteCallDaemon accepts RPC calls - it calls {@link RemoteCall#doCall(Object) doCall()} to execute them.
 *
 */
public class RemoteCallDaemon implements Runnable {
    
    /**
     * Every handler thread gets this same object, so remote calls may run on it concurrently.
     */
    private Object callHandler;
    private int target_port;
    private CallType target_type;
    private RemoteCallStatusListener listener = null;
    /**
     * Pool size used by the four-argument constructor.
     */
    private static int DEFAULT_HANDLERS = 4;
    
    /**
     * Number of handler threads, and so the most permits the semaphore reaches; the constructor
     * rejects values below 1.
     */
    private int handlers;

    /**
     * Logger of the service this daemon serves
     */
    protected Logger logger;
    
    /**
     * 
     * Creates a new RemoteCallDaemon listening on the specified port, when a connection is accepted
     * the requested method is executed on the specified <tt>callHandler</tt>
     * 
     * @param target_type Type of object that will handle the requests
     * @param target_port
     * @param callHandler Object that will receive RPC calls
     * @param l RemoteCallStatusListener
     * @throws GridException
     */
    public RemoteCallDaemon(CallType target_type, int target_port, Object callHandler, RemoteCallStatusListener l) throws GridException {
        this(target_type, target_port, callHandler, l, DEFAULT_HANDLERS);
    }

    /**
     * The listener may be null, in which case run() sends no online notice.
     */
    public RemoteCallDaemon(CallType target_type, int target_port, Object callHandler, RemoteCallStatusListener listener, int handlers) throws GridException {
        
        if ( callHandler == null || ! CommonNetHandling.isValidPort(target_port) || handlers < 1 || target_type == null )
            throw new GridException("RemoteCallDaemon: invalid arguments");
        
        this.callHandler = callHandler;
        this.target_port = target_port;
        this.target_type = target_type;
        this.handlers = handlers;

        this.listener = listener;
        
        // The type is checked as non-null above and each of the four enum constants has a case, so
        // the logger is always set here; SEARCH reuses the search engine server's logger instead
        // of a named one.
        switch ( target_type ) {
            case PEER:
                logger = Logger.getLogger("lbg.peer");
                break;
            case RESOURCE:
                logger = Logger.getLogger("lbg.resource");
                break;
            case USER:
                logger = Logger.getLogger("lbg.user");
                break;
        case SEARCH:
            logger = SearchEngineServer.SELOGGER;
            break;
        }
        
    }
    
    @Override
    public void run() {

        ServerSocket server = null;
        try {
            // If the port cannot be bound, the failure is logged and run returns without starting
            // any handler or notifying the listener.
            server = new ServerSocket(target_port);
        } catch (IOException e) {
            String this_hostname = "unknown";
            try { this_hostname = CommonNetHandling.getLocalHostName(); } catch ( Exception doomed ){}
            logger.log(Level.SEVERE, "Failed to create socket "+ this_hostname +":"+ target_port, e);
            return;
        }

        String tmpname = Thread.currentThread().getName();
        // The running thread's name must contain "-daemon", or substring gets -1 and throws; for
        // example "peer-daemon" gives the prefix "peer-service-daemon-", so handlers are named
        // "peer-service-daemon-0", "peer-service-daemon-1" and so on.
        String myName = tmpname.substring(0, tmpname.lastIndexOf("-daemon")) + "-service-daemon-";

        /* each handler releases a permit when it is ready;
         * wait until all handlers are up, then give the permits back
         */
        Semaphore available = new Semaphore(0);

        // Each handler constructor starts its own thread at once, so permits may be released while
        // this loop is still running.
        RemoteCallHandler[] pool = new RemoteCallHandler[handlers];

        for (int i = 0; i < handlers; i++) {
            pool[i] = new RemoteCallHandler(available, callHandler, target_type, myName + i);
        }

        // Blocks until every handler has released its first permit, meaning all have reached their
        // wait loop; giving the permits back leaves the count equal to the number of idle
        // handlers.
        available.acquireUninterruptibly(handlers);
        available.release(handlers);

        // Notified only after the whole pool is ready to take connections.
        if (listener != null) listener.isOnline();

        // A GridException from accept or handle is logged and the loop goes on to the next
        // connection.
        while (true) {
            try {
                Socket client = null;
                try {
                    client = server.accept();
                } catch (IOException e) {    
                    throw new GridException("Could not open connection to unknown host", e);
                }

                /*
                 * Wait until a handler is available
                 */
                available.acquireUninterruptibly();

                /*
                 * There is at least one handled that is idle.
                 * We just need to find it.
                 */
                int candidate = 0;
                // Holding a permit means at least one handler has a null socket; the scan picks
                // the lowest-numbered one.
                while (candidate < handlers) {
                    /*
                     * I can request an handler to be stopped only from this
                     * main thread which is the one where handle() is called
                     * from, thus, racing conditions between idle() and
                     * handle() are not possible.
                     */
                    if (pool[candidate].idle()) {
                        break;
                    } else {
                        candidate++;
                    }
                }
                // Checked only when the JVM runs with assertions enabled.
                assert candidate != handlers;

                /*
                 * Serve the request
                 *
                 * The semaphore is released by each handler
                 * when it becomes idle again.
                 */
                pool[candidate].handle(client);
            } catch ( GridException e ) {
                logger.warning(e.getMessage() +", stack trace follows");
                if ( e.getCause() != null ) {
                    logger.log(Level.WARNING, e.getMessage(), e.getCause());
                } else {
                    logger.warning(e.getMessage());
                }
            }
        }
    }

    /**
     * Worker thread that serves one connection at a time; its socket field is non-null exactly
     * while it is busy.
     */
    private class RemoteCallHandler implements Runnable {

        private Socket socket = null;
        /**
         * When false, handle() refuses new sockets and the worker's loop ends.
         */
        private boolean go = true;
        private final Semaphore avail;
        private final Object handler;
        private final CallType target_type;
        
        RemoteCallHandler(Semaphore avail, Object handler, CallType target_type, String name) {
            this.avail = avail;
            this.handler = handler;
            this.target_type = target_type;
            Thread t = new Thread(this, name);
            t.setDaemon(true);
            t.start();
        }

        boolean idle() {
            return socket == null;
        }

        void stop() {
            go = false;
            this.notify();
        }

        /**
         * Rejects a null socket, a busy handler or a stopped one, then assigns the socket under
         * the lock and wakes the worker waiting in run().
         */
        void handle(Socket s) throws GridException {
            if (s == null) {
                throw new GridException("Cannot handle null socket");
            }
            if (!idle()) {
                throw new GridException("Handler is not idle");
            }
            if (!go) {
                throw new GridException("Handler was asked to stop running");
            }

            synchronized (this) {
                socket = s;
                this.notify();
            }
        }

        public void run() {            
            while (go == true) {
                // Announces that this handler is idle; the daemon consumes one permit per
                // dispatched connection, so permits keep pace with idle handlers.
                avail.release();

                synchronized (this) {
                    // Looping guards against spurious wakeups; interrupts are ignored, so only an
                    // assigned socket ends the wait.
                    while (socket == null) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {}
                    }
                }
                // A stopping handler takes back the permit it just released, so the count never
                // includes a thread that has exited.
                if (!go) {
                    avail.acquireUninterruptibly();
                    break;
                }
                
                ObjectInputStream ois = null;
                ObjectOutputStream oos = null;

                try {
                    try {
                        // The input stream is opened first because RemoteCall.send creates its
                        // output stream first; each ObjectInputStream constructor blocks until the
                        // peer's stream header arrives, and this order lets both headers get
                        // through.
                        ois = new ObjectInputStream(socket.getInputStream());
                        oos = new ObjectOutputStream(socket.getOutputStream());
                    } catch (IOException e) {
                        throw new GridException("Could not open connection to "+ socket.getInetAddress().toString(), e);
                    }

                    Object obj = null;

                    try {
                        obj = ois.readObject();
                    } catch (Exception e) {
                        throw new GridException("Error while reading object from "+ socket.getInetAddress().toString(), e );
                    }

                    if ( !(obj instanceof RemoteCall) ) {
                        throw new GridException("Object received from "+ socket.getInetAddress().toString() +" is not a RemoteCall");
                    }

                    RemoteCall rc = (RemoteCall) obj;
                    obj = null;
                    // Rejects calls meant for another service type even when they reach this port.
                    if (rc.getType() != target_type) {
                        throw new GridException("Call type "+ rc.getType() +" requested by "+ socket.getInetAddress().toString() +" is not handled by this daemon");
                    }

                    // Handle the call, in case of problems thrown exception will be processed by the catch block below
                    Object ret = null;
                    try{
                        // A failure inside the invoked method is logged with its unwrapped cause;
                        // in either failure case no reply is written and the connection is closed.
                        ret = rc.doCall(handler);
                    } catch ( GridException ge ) {
                        throw new GridException("Could not make call requested by "+ socket.getInetAddress().toString() +": "+ ge.getMessage(), ge.getCause());
                    } catch ( InvocationTargetException ite ) {
                        throw new GridException("Could not make call requested by "+ socket.getInetAddress().toString(), ite.getCause());
                    }

                    // Send the result
                    try {
                        // A null result sends nothing; a client in RemoteCall.send waiting for a
                        // reply then gets an IOException on read and treats the call as failed,
                        // retrying up to its threshold.
                        if (ret != null) {
                            oos.writeObject(ret);
                            oos.flush();
                        }
                    } catch (IOException e) {
                        throw new GridException("Could not send return value to "+ socket.getInetAddress().toString(), e );
                    }

                    try {
                        oos.close();
                    } catch (IOException e) {}
                    try {
                        ois.close();
                    } catch (IOException e) {}
                    try {
                        socket.close();
                    } catch (IOException e) {}

                } catch (GridException e) {
                    // Failure path: closes whatever was opened so the connection does not stay
                    // held, then logs the cause if there is one.
                    try {
                        socket.close();
                    } catch (IOException doomed ) {}
                    
                    if ( ois != null ) try {
                        ois.close();
                    } catch (IOException doomed){}
                    
                    if ( oos != null ) try {
                        oos.close();
                    } catch (IOException doomed){}
                    
                    /*
                     * Report the failure to the log
                     */
                    if ( e.getCause() != null ) {
                        logger.log(Level.WARNING, e.getMessage(), e.getCause());
                    } else {
                        logger.warning( e.getMessage() );
                    }
                }
                // Runs after both success and failure; clearing the socket makes this handler idle
                // for the daemon's scan, and the next pass releases its permit.
                oos = null;
                ois = null;
                socket = null;                
            }
        }
    }
}
