/*
 * Client-side proxy for a remote Peer: each operation checks its arguments, then packs them into
 * an Object array plus a parallel array of parameter types. It wraps both arrays with the method
 * name in a RemoteCall and sends it to the Peer's host. addResource, removeResource,
 * preemptLocalTaskOnLocalResource and uploadLocallyCompletedTask go to resource_port; submitJob,
 * cancelJob and queryJobStatus go to user_port; the other calls, isAlive included, go to
 * peer_port. Calls whose result is read pass true as the third send argument and then check the
 * returned object's type. Identity rests on the id alone, compared ignoring letter case, with a
 * lazily cached hash.
 */
package lbg.peer.service;

import java.util.logging.Logger;

import lbg.common.exception.GridException;
import lbg.common.exception.GridNetworkException;
import lbg.common.io.CommonStringHandling;
import lbg.common.math.CommonMath;
import lbg.common.net.CommonNetHandling;
import lbg.peer.core.qms.prequeue.ConsumptionTaskID;
import lbg.peer.workflow.JobDescriptor;
import lbg.protocol.rpc.RemoteCall;
import lbg.protocol.rpc.RemoteCall.CallType;
import lbg.resource.service.ResourceHandle;
import lbg.task.Task;
import lbg.user.service.UserHandle;

public class LivePeerHandle implements ExternalPeerHandle, InternalPeerHandle, UserPeerHandle
{
    static final long serialVersionUID = 2109728264299034428L;

    /**
     * The id alone decides compareTo, equals and hashCode; hostname and ports play no part, so two
     * handles with the same id but different hosts or ports are equal.
     */
    private final String id; /* Peer's unique ID */
    private final String hostname; /* Peer's dns name */
    private final int peer_port; /* PM's public port */
    private final int resource_port; /* PM's private port */
    private final int user_port; /* PM's server port */

    /**
     * Cached hash, with Integer.MIN_VALUE meaning not yet computed; if generateHashCode itself
     * yields MIN_VALUE, the value is simply recomputed on every call and comes out the same each
     * time.
     */
    private int hashcode;

    /*
     * Constructor
     */
    public LivePeerHandle (String id, String hostname, int peer_port, int resource_port,
        int user_port) throws GridException
    {
        // Rejects a null id or hostname and any port below 1, so a port of 0 throws; ports of 1
        // and above pass with no upper check.
        if (id == null || hostname == null || peer_port < 1 || resource_port < 1 || user_port < 1)
        {
            throw new GridException ("LivePeerHandle(): illegal parameters");
        }

        /* Import */
        this.id = id;
        this.hostname = hostname;
        this.peer_port = peer_port;
        this.resource_port = resource_port;
        this.user_port = user_port;

        /* Delay hashCode generation until needed */
        this.hashcode = Integer.MIN_VALUE;
    }

    @Override
    public String toString ()
    {
        // Example: id p1, hostname h and ports 1, 2, 3 give "[LivePeerHandle p1] at h on ports 1,
        // 2, 3", with ports in the order peer, resource, user.
        StringBuilder sb = new StringBuilder ();
        sb.append ("[LivePeerHandle ");
        sb.append (id);
        sb.append ("] at ");
        sb.append (hostname);
        sb.append (" on ports ");
        sb.append (peer_port);
        sb.append (", ");
        sb.append (resource_port);
        sb.append (", ");
        sb.append (user_port);
        return sb.toString ();
    }

    public int compareTo (PeerHandle other)
    {
        // Ordering ignores letter case, so ids P1 and p1 give 0; a null other throws
        // NullPointerException from other.id().
        return id.compareToIgnoreCase (other.id ());
    }

    @Override
    public boolean equals (Object obj)
    {
        // A null or non-PeerHandle argument fails instanceof and gives false; any PeerHandle, not
        // only a LivePeerHandle, is equal when its id matches ignoring case.
        if (!(obj instanceof PeerHandle)) return false;
        return ((compareTo ((PeerHandle) obj)) == 0 ? true : false);
    }

    @Override
    public int hashCode ()
    {
        // Computed on first use from the case-folded id; since equals ignores case, ids such as P1
        // and p1 must fold to one string for equal handles to share a hash.
        if (hashcode == Integer.MIN_VALUE)
        {
            hashcode = CommonMath.generateHashCode (CommonStringHandling.foldCase (id));
        }
        return hashcode;
    }

    @Override
    public String id ()
    {
        return id;
    }

    public String hostname ()
    {
        return hostname;
    }

    @Override
    public int peerPort ()
    {
        return peer_port;
    }

    @Override
    public void requestSupplying (String consumer_id, int tasks_count) throws GridException
    {
        // argv holds the values and argc their declared types at the same indexes; the count is
        // boxed in argv but typed as int.class in argc, matching an int parameter.
        Object argv[];
        Class<?> argc[];

        // Only the consumer id is checked; tasks_count is sent as given, including zero or
        // negative values.
        if (consumer_id == null)
        {
            throw new GridException ("requestSupplying: null consumer");
        }

        try
        {
            argv = new Object [2];
            argv[0] = consumer_id;
            argv[1] = Integer.valueOf (tasks_count);
            argc = new Class [2];
            // Looking the type up with Class.forName brings in the checked ClassNotFoundException,
            // which is why the block is wrapped and rethrown as GridException below.
            argc[0] = Class.forName ("java.lang.String");
            argc[1] = int.class;

            RemoteCall rc = new RemoteCall (CallType.PEER, "requestSupplying", argc, argv);
            // false here and in every other call whose result is ignored; the calls that read a
            // reply pass true and use what send returns.
            rc.send (hostname, peer_port, false);
        }
        catch (ClassNotFoundException e)
        {
            /* Major failure rather than locally stored class not found */
            throw new GridException ("Critical: could not find one of the base classes", e);
        }
    }

    @Override
    public void grantConsumption (String supplier_id, int granted_count) throws GridException
    {
        Object argv[];
        Class<?> argc[];

        // Same packing as requestSupplying under the name grantConsumption, sent to peer_port;
        // granted_count is not range-checked.
        if (supplier_id == null)
        {
            throw new GridException ("grantConsumption: null supplier");
        }

        try
        {
            argv = new Object [2];
            argv[0] = supplier_id;
            argv[1] = Integer.valueOf (granted_count);
            argc = new Class [2];
            argc[0] = Class.forName ("java.lang.String");
            argc[1] = int.class;

            RemoteCall rc = new RemoteCall (CallType.PEER, "grantConsumption", argc, argv);
            rc.send (hostname, peer_port, false);
        }
        catch (ClassNotFoundException e)
        {
            /* Major failure rather than locally stored class not found */
            throw new GridException ("Critical: could not find one of the base classes", e);
        }
    }

    @Override
    public ConsumptionTaskID computeSupplyingTask (String consumer_id, Task t) throws GridException
    {
        Object argv[];
        Class<?> argc[];

        // Only the consumer id is checked; the Task is sent as given, even if null.
        if (consumer_id == null)
        {
            throw new GridException ("computeSupplyingTask: null consumer");
        }

        // Logger.getLogger returns the same named logger on every call, so fetching it per call
        // does not create new loggers.
        Logger PEER_LOGGER = Logger.getLogger ("lbg.peer");
        PEER_LOGGER.info ("computeSupplyingTask(): submitting 1 Supplying Task to Peer "
            + hostname);

        Object ret = null;
        try
        {
            argv = new Object [2];
            argv[0] = consumer_id;
            argv[1] = t;
            argc = new Class [2];
            argc[0] = Class.forName ("java.lang.String");
            // The Task type is found by its full name at run time, so moving or renaming
            // lbg.task.Task breaks this lookup only when the call is made, not at compile time.
            argc[1] = Class.forName ("lbg.task.Task");

            RemoteCall rc = new RemoteCall (CallType.PEER, "computeSupplyingTask", argc,
                argv);
            // true because the remote ConsumptionTaskID is needed as this method's result.
            ret = rc.send (hostname, peer_port, true);
        }
        catch (ClassNotFoundException e)
        {
            /* Major failure rather than locally stored class not found */
            throw new GridException ("Critical: could not find one of the base classes", e);
        }

        /* Validate value */
        if (ret != null && (!(ret instanceof ConsumptionTaskID)))
        {
            throw new GridException ("Invalid return value");
        }
        // Reached when the reply is a ConsumptionTaskID or null; a null reply passes the check
        // above and is returned as null, while a reply of another type, e.g. a String, throws
        // instead.
        return (ConsumptionTaskID) ret;
    }

    @Override
    public void preemptSupplyingTaskOnLocalResource (String consumer_id, Task t,
        byte[] cmp_logs) throws GridException
    {
        Object argv[];
        Class<?> argc[];

        if (consumer_id == null)
        {
            throw new GridException ("preemptSupplyingTaskOnLocalResource: null consumer");
        }
        // Both consumer id and Task must be non-null; cmp_logs is not checked and may be sent as
        // null.
        if (t == null)
        {
            throw new GridException ("preemptSupplyingTaskOnLocalResource: null task");
        }

        Logger PEER_LOGGER = Logger.getLogger ("lbg.peer");
        // The log text does not name the Resource, so it only records that one preemption was
        // requested.
        PEER_LOGGER.info ("preemptSupplyingTaskOnLocalResource(): preempt 1 Supplying Task on Resouce ?");

        try
        {
            argv = new Object [3];
            argv[0] = consumer_id;
            argv[1] = t;
            argv[2] = cmp_logs;
            argc = new Class [3];
            argc[0] = Class.forName ("java.lang.String");
            argc[1] = Class.forName ("lbg.task.Task");
            // [B is the JVM name of the byte[] class, so the third parameter type is byte[].
            argc[2] = Class.forName ("[B");

            RemoteCall rc = new RemoteCall (CallType.PEER,
                "preemptSupplyingTaskOnLocalResource", argc, argv);
            // Sent to peer_port, whereas preemptLocalTaskOnLocalResource sends to resource_port.
            rc.send (hostname, peer_port, false);
        }
        catch (ClassNotFoundException e)
        {
            /* Major failure rather than locally stored class not found */
            throw new GridException ("Critical: could not find one of the base classes", e);
        }
    }

    @Override
    public void cancelSupplyingTaskOnLocalResource (String consumer_id, Task t)
        throws GridException
    {
        Object argv[];
        Class<?> argc[];

        if (consumer_id == null)
        {
            throw new GridException ("cancelSupplyingTaskOnLocalResource: null consumer");
        }
        if (t == null)
        {
            throw new GridException ("cancelSupplyingTaskOnLocalResource: null task");
        }

        Logger PEER_LOGGER = Logger.getLogger ("lbg.peer");
        PEER_LOGGER.info ("cancelSupplyingTaskOnLocalResource(): cancelling 1 Supplying Task from Peer "
            + hostname);

        try
        {
            // Consumer id then Task, typed String then Task; the two arrays must keep the same
            // order since each type describes the value at its index.
            argv = new Object [2];
            argv[0] = consumer_id;
            argv[1] = t;
            argc = new Class [2];
            argc[0] = Class.forName ("java.lang.String");
            argc[1] = Class.forName ("lbg.task.Task");

            RemoteCall rc = new RemoteCall (CallType.PEER,
                "cancelSupplyingTaskOnLocalResource", argc, argv);
            // Sent to peer_port with no reply read, so the method returns once send returns.
            rc.send (hostname, peer_port, false);
        }
        catch (ClassNotFoundException e)
        {
            /* Major failure rather than locally stored class not found */
            throw new GridException ("Critical: could not find one of the base classes", e);
        }
    }

    @Override
    public void cancelLocalTaskOnSupplyingResource (String supplier_id, Task t)
        throws GridException
    {
        Object argv[];
        Class<?> argc[];

        if (supplier_id == null)
        {
            throw new GridException ("cancelLocalTaskOnSupplyingResource: null consumer");
        }
        if (t == null)
        {
            throw new GridException ("cancelLocalTaskOnSupplyingResource: null task");
        }

        Logger PEER_LOGGER = Logger.getLogger ("lbg.peer");
        PEER_LOGGER.info ("cancelLocalTaskOnSupplyingResource(): cancelling 1 Consumption Task on Peer "
            + hostname);

        try
        {
            argv = new Object [2];
            // Here the first slot carries the supplier id, in the position the consumer-side calls
            // use for the consumer id.
            argv[0] = supplier_id;
            argv[1] = t;
            argc = new Class [2];
            argc[0] = Class.forName ("java.lang.String");
            argc[1] = Class.forName ("lbg.task.Task");

            RemoteCall rc = new RemoteCall (CallType.PEER,
                "cancelLocalTaskOnSupplyingResource", argc, argv);
            rc.send (hostname, peer_port, false);
        }
        catch (ClassNotFoundException e)
        {
            /* Major failure rather than locally stored class not found */
            throw new GridException ("Critical: could not find one of the base classes", e);
        }
    }

    @Override
    public void uploadBySupplyingCompletedTask (String supplier_id, Task t)
        throws GridException
    {
        Object argv[];
        Class<?> argc[];

        if (supplier_id == null)
        {
            throw new GridException ("uploadBySupplyingCompletedTask: null consumer");
        }
        if (t == null)
        {
            throw new GridException ("uploadBySupplyingCompletedTask: null task");
        }

        Logger PEER_LOGGER = Logger.getLogger ("lbg.peer");
        PEER_LOGGER.info ("uploadBySupplyingCompletedTask(): uploading results " +
            " of 1 completed Supplying Task to Peer " + hostname);

        try
        {
            // Same two-argument layout, supplier id then Task, typed String then Task, sent to
            // peer_port under uploadBySupplyingCompletedTask.
            argv = new Object [2];
            argv[0] = supplier_id;
            argv[1] = t;
            argc = new Class [2];
            argc[0] = Class.forName ("java.lang.String");
            argc[1] = Class.forName ("lbg.task.Task");

            RemoteCall rc = new RemoteCall (CallType.PEER,
                "uploadBySupplyingCompletedTask", argc, argv);
            rc.send (hostname, peer_port, false);
        }
        catch (ClassNotFoundException e)
        {
            /* Major failure rather than locally stored class not found */
            throw new GridException ("Critical: could not find one of the base classes", e);
        }
    }

    @Override
    public int resourcePort ()
    {
        return resource_port;
    }

    @Override
    public void addResource (ResourceHandle rh, int power) throws GridException
    {
        Object argv[];
        Class<?> argc[];

        // Only the handle is checked; power is sent unchanged, so zero or negative capacity
        // reaches the Peer.
        if (rh == null)
        {
            throw new GridException ("addResource: null resource");
        }

        try
        {
            argv = new Object [2];
            argv[0] = rh;
            argv[1] = Integer.valueOf (power);
            argc = new Class [2];
            // As with the Task type, the Resource handle type is resolved by full name at run
            // time.
            argc[0] = Class.forName ("lbg.resource.service.ResourceHandle");
            argc[1] = int.class;

            RemoteCall rc = new RemoteCall (CallType.PEER, "addResource", argc, argv);
            // Resource registration goes to resource_port rather than peer_port.
            rc.send (hostname, resource_port, false);
        }
        catch (ClassNotFoundException e)
        {
            /* Major failure rather than locally stored class not found */
            throw new GridException ("Critical: could not find one of the base classes", e);
        }
    }

    @Override
    public void removeResource (ResourceHandle rh) throws GridException
    {
        Object argv[];
        Class<?> argc[];

        if (rh == null)
        {
            throw new GridException ("removeResource: illegal Resource");
        }

        try
        {
            argv = new Object [1];
            argv[0] = rh;
            argc = new Class [1];
            argc[0] = Class.forName ("lbg.resource.service.ResourceHandle");

            RemoteCall rc = new RemoteCall (CallType.PEER, "removeResource", argc, argv);
            // The only call here using the five-argument send, passing two extra flags, false then
            // true, after the reply flag.
            rc.send (hostname, resource_port, false, false, true);
        }
        catch (ClassNotFoundException e)
        {
            /* Major failure rather than locally stored class not found */
            throw new GridException ("Critical: could not find one of the base classes", e);
        }
    }

    @Override
    public void preemptLocalTaskOnLocalResource (Task t, byte[] cmp_logs)
        throws GridException
    {
        Object argv[];
        Class<?> argc[];

        // Only the Task is checked; a null cmp_logs is sent as is.
        if (t == null)
        {
            throw new GridException ("preemptLocalTaskOnLocalResource: illegal Task");
        }

        Logger PEER_LOGGER = Logger.getLogger ("lbg.peer");
        PEER_LOGGER.info ("preemptLocalTaskOnLocalResource(): preempt 1 Local Task on Resource ?");

        try
        {
            argv = new Object [2];
            argv[0] = t;
            argv[1] = cmp_logs;
            argc = new Class [2];
            argc[0] = Class.forName ("lbg.task.Task");
            argc[1] = Class.forName ("[B");

            RemoteCall rc = new RemoteCall (CallType.PEER,
                "preemptLocalTaskOnLocalResource", argc, argv);
            // Sent to resource_port with parameter types Task then byte[] and no reply read.
            rc.send (hostname, resource_port, false);
        }
        catch (ClassNotFoundException e)
        {
            /* Major failure rather than locally stored class not found */
            throw new GridException ("Critical: could not find one of the base classes", e);
        }
    }

    @Override
    public void uploadLocallyCompletedTask (Task t) throws GridException
    {
        Object argv[];
        Class<?> argc[];

        if (t == null)
        {
            throw new GridException ("uploadLocallyCompletedTask: null task");
        }

        Logger PEER_LOGGER = Logger.getLogger ("lbg.peer");
        PEER_LOGGER.info ("uploadLocallyCompletedTask(): uploading results" +
            " of 1 completed Task to Peer " + hostname);

        try
        {
            argv = new Object [1];
            argv[0] = t;
            argc = new Class [1];
            argc[0] = Class.forName ("lbg.task.Task");

            RemoteCall rc = new RemoteCall (CallType.PEER, "uploadLocallyCompletedTask",
                argc, argv);
            // The only call taking a single Task argument; sent to resource_port without reading a
            // reply.
            rc.send (hostname, resource_port, false);
        }
        catch (ClassNotFoundException e)
        {
            /* Major failure rather than locally stored class not found */
            throw new GridException ("Critical: could not find one of the base classes", e);
        }
    }

    @Override
    public int userPort ()
    {
        return user_port;
    }

    @Override
    public int submitJob (UserHandle uh, JobDescriptor jd) throws GridException
    {
        Object argv[];
        Class<?> argc[];

        if (uh == null)
        {
            // Both the user handle and the job descriptor must be non-null before anything is
            // sent.
            throw new GridException ("submitJob: null user");
        }
        if (jd == null)
        {
            throw new GridException ("submitJob: null job");
        }

        Object ret = null;
        try
        {
            argv = new Object [2];
            argv[0] = uh;
            argv[1] = jd;
            argc = new Class [2];
            argc[0] = Class.forName ("lbg.user.service.UserHandle");
            // The two types are resolved by full name at run time, like the Task and
            // ResourceHandle types above.
            argc[1] = Class.forName ("lbg.peer.workflow.JobDescriptor");

            RemoteCall rc = new RemoteCall (CallType.PEER, "submitJob", argc, argv);
            // Four-argument send: true as in the other calls that read a reply, plus one more
            // false flag that only this call passes.
            ret = rc.send (hostname, user_port, true, false);
        }
        catch (ClassNotFoundException e)
        {
            /* Major failure rather than locally stored class not found */
            throw new GridException ("Critical: could not find one of the base classes", e);
        }

        /* Validate return value */
        if (ret == null)
        {
            // A missing reply is an error here, unlike computeSupplyingTask, which passes null
            // through; the message uses CommonNetHandling.getLocalHostName() rather than the
            // hostname field.
            throw new GridException ("Peer " + CommonNetHandling.getLocalHostName ()
                + " illegal returned Job id");
        }
        if (!(ret instanceof Integer))
        {
            throw new GridException ("Peer " + CommonNetHandling.getLocalHostName ()
                + " illegal non-integer returned Job id");
        }
        // Unboxing the checked Integer gives the Job id, e.g. a reply of Integer 7 returns 7.
        return (Integer) ret;
    }

    @Override
    public void cancelJob (int job_id) throws GridException
    {
        Object argv[];
        Class<?> argc[];

        // Rejects negative ids only, so 0 is accepted; -1 throws before any network call.
        if (job_id < 0)
        {
            throw new GridException ("cancelJob(): illegal job id");
        }

        // No try block is needed because the only type is int.class, which needs no Class.forName
        // lookup.
        argv = new Object [1];
        argv[0] = Integer.valueOf (job_id);
        argc = new Class [1];
        argc[0] = int.class;

        RemoteCall rc = new RemoteCall (CallType.PEER, "cancelJob", argc, argv);
        rc.send (hostname, user_port, false);
    }

    @Override
    public int queryJobStatus (int job_id) throws GridException
    {
        Object argv[];
        Class<?> argc[];

        if (job_id < 0)
        {
            throw new GridException ("queryJobStatus(): illegal job id");
        }

        Object ret = null;
        argv = new Object [1];
        argv[0] = Integer.valueOf (job_id);
        argc = new Class [1];
        argc[0] = int.class;

        RemoteCall rc = new RemoteCall (CallType.PEER, "queryJobStatus", argc, argv);
        // Same port and reply check as submitJob, but through the three-argument send.
        ret = rc.send (hostname, user_port, true);

        /* Validate return value */
        if (ret == null)
        {
            throw new GridException ("Peer " + CommonNetHandling.getLocalHostName ()
                + " illegal returned Job status");
        }
        if (!(ret instanceof Integer))
        {
            throw new GridException ("Peer " + CommonNetHandling.getLocalHostName ()
                + " illegal non-integer returned Job status");
        }
        // The status is returned as the raw int the Peer sent; this class gives it no meaning.
        return (Integer) ret;
    }

    @Override
    public synchronized boolean isAlive ()
    {
        /*
         * Synchronized: does not permit execution of many isAlive()s in parallel.
         */
        Object ret = null;

        // A slow or hanging probe holds this handle's lock, so every other isAlive on the same
        // handle waits behind it; calls on other handles are not blocked.
        try
        {
            // No arguments: both the type and value arrays are empty.
            RemoteCall rc = new RemoteCall (CallType.PEER, "isAlive", new Class<?> [0],
                new Object [0]);
            ret = rc.send (hostname, peer_port, true);
        }
        catch (GridException e)
        {
            // A GridNetworkException gives false silently; any other GridException prints a stack
            // trace and also gives false. Exceptions outside GridException are not caught here.
            if (!(e instanceof GridNetworkException)) e.printStackTrace ();
            return false;
        }

        /* Validate return value */
        if (ret == null || !(ret instanceof Boolean) || (boolean) ((Boolean) ret) == false)
        {
            // Only a non-null Boolean true reply counts as alive; null, a non-Boolean reply or
            // false all give false.
            return false;
        }
        return true;
    }
}
