/*
 * Checks from the command line that a jar's classes can be defined and its main class instantiated
 * as a grid application. The jar is read into memory and wrapped as a one-task job with no
 * parameters or data. That job is then handed to a fresh GridClassLoader.
 */
package lbg.middleware.util;

import lbg.middleware.execution.GridClassLoader;
import lbg.peer.workflow.JobDescriptor;
import lbg.peer.workflow.TaskDescriptor;
import lbg.protocol.data.GridData;

public class GridClassLoaderChecker
{
    @SuppressWarnings({"all"})
    public static void main (final String[] argv) throws Exception
    {
        if (argv.length != 2) {
            System.err.println ("\tUsage:\nGridClassLoaderChecker JAR_FILE MAIN_CLASS");
            return;
        }
        final SubmissionUtils.MemoryJar mj = SubmissionUtils.loadJar (argv[0]);
        final JobDescriptor jd = new JobDescriptor ();
        jd.add (
            new TaskDescriptor (
                mj.classnames,
                argv[1],
                new Object[0],
                new String[0]),
            mj.classnames,
            mj.bytecode,
            new String[0],
            new GridData[0][0]);

        final GridClassLoader loader = new GridClassLoader ();
        // Any class, circularity or instantiation failure propagates as an exception, so printing
        // "Done." means every task in the job loaded.
        loader.load (jd);

        System.err.println ("Done.");
    }
}
