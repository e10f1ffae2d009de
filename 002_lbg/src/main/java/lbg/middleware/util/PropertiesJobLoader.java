/*
 * Turns a properties description into a JobDescriptor with one task per name in task_list. Each
 * task reads its jar, optional inline data files, optional string parameters and its main class
 * from keys prefixed by the task name. Relative paths are resolved against a base directory. Jars
 * are cached per loader instance by resolved path, so tasks sharing a jar reuse one in-memory copy
 * across calls.
 */
package lbg.middleware.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.peer.workflow.JobDescriptor;
import lbg.peer.workflow.TaskDescriptor;
import lbg.protocol.data.GridData;
import lbg.protocol.data.InlineGridData;
import lbg.user.UserAgent;

/**
 * A helper class to create {@code JobDescriptor}s from
 * property files.
 */
public class PropertiesJobLoader
{
    private final Map<String, SubmissionUtils.MemoryJar>  jar_cache;


    public PropertiesJobLoader ()
    {
        jar_cache = new TreeMap<>();
    }

    @Deprecated
    public synchronized JobDescriptor loadJobDescription
        (final UserAgent user, final Properties props) throws GridException
    {
        // Resolves relative paths against the JVM's current working directory.
        return loadJobDescription (user, props, System.getProperty ("user.dir"));
    }

    public synchronized JobDescriptor loadJobDescription
        (final UserAgent user, final Properties props, final String basedir) throws GridException
    {
        if (basedir == null) throw new NullPointerException ("Null base directory");
        String cur_prop = null;
        // Ending workpath with a separator lets relative names be appended to it directly.
        String workpath = basedir.endsWith (CommonFileHandling.FILE_SEP) ?
            basedir :
            basedir + CommonFileHandling.FILE_SEP;

        cur_prop = props.getProperty ("task_list");
        if (cur_prop == null || cur_prop.equals (""))
            throw new GridException ("PropertiesJobLoader: task_list must contain at least a task");

        final JobDescriptor jd = new JobDescriptor ();
        // The pattern allows at most one whitespace character on each side of a comma, so "a, b"
        // yields the tasks a and b.
        for (final String task : cur_prop.split ("\\s?,\\s?"))
        {
            // Loads the jar file
            cur_prop = props.getProperty (task + ".jar");
            if (cur_prop == null || cur_prop.equals (""))
                throw new GridException ("PropertiesJobLoader: missing jar file for task '" + task + "'");
            if (!CommonFileHandling.isAbsolutePath (cur_prop))
                cur_prop = workpath + cur_prop;

            SubmissionUtils.MemoryJar mj = jar_cache.get (cur_prop);
            if (mj == null)
            {
                mj = SubmissionUtils.loadJar (cur_prop);
                jar_cache.put (cur_prop, mj);
            }

            // Loads the data files
            GridData[][] datas = null;
            String[] ids = null;
            cur_prop = props.getProperty (task + ".datas");
            if (cur_prop == null || cur_prop.equals (""))
            {
                datas = new GridData[0][0];
                ids = new String[0];
            }
            else
            {
                @SuppressWarnings({"all"})
                final String[] data_paths = cur_prop.split ("\\s?,\\s?");
                // Each row has three slots, with only slot 2 filled by an inline copy of the
                // file's bytes; ids stays parallel to the rows.
                datas = new GridData[data_paths.length][3];
                ids = new String[data_paths.length];
                for (int i = 0; i < data_paths.length; i++)
                {
                    if (!CommonFileHandling.isAbsolutePath (data_paths[i]))
                        data_paths[i] = workpath + data_paths[i];

                    final File in = new File (data_paths[i]);
                    // The whole file is held in memory; readFully throws an IOException if the
                    // file ends before the buffer is full, and that is rewrapped below.
                    final byte[] data = new byte[(int) in.length ()];
                    try
                    {
                        final DataInputStream dis = new DataInputStream (new FileInputStream (in));
                        try
                        {
                            dis.readFully (data);
                        }
                        finally
                        {
                            dis.close ();
                        }
                    }
                    catch (final IOException ioe)
                    {
                        throw new GridException ("Failed to read data file " + data_paths[i], ioe);
                    }
                    // The ID joins the user's current peer ID, the user ID and the file name, for
                    // example peerA.userB.input.dat for input.dat.
                    ids[i] = user.usedPeer ().id () + "." + user.id () + "." + in.getName ();
                    datas[i][2] = new InlineGridData (ids[i], data);
                }
            }

            // Gather other application parameters
            Object[] params = null;
            cur_prop = props.getProperty (task + ".parameters");
            // Parameters are passed on as plain strings, split with the same pattern as task_list.
            if (cur_prop != null && !cur_prop.equals (""))
                params = cur_prop.split ("\\s?,\\s?");
            else
                params = new Object[0];

            // Main class
            cur_prop = props.getProperty (task + ".main_class");
            // The main class is only checked after the jar and data files have been read, so a
            // missing entry still costs that I/O.
            if (cur_prop == null || cur_prop.equals (""))
                throw new GridException ("PropertiesJobLoader: missing main class for task '" + task + "'");

            // Assemble the task!
            jd.add (new TaskDescriptor (mj.classnames, cur_prop, params, ids), mj.classnames, mj.bytecode, ids, datas);
        }

        return jd;
    }
}
