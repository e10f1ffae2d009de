package lbg.user;

import java.io.IOException;
import java.util.Properties;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.io.CommonStringHandling;
import lbg.common.net.CommonNetHandling;
import lbg.middleware.util.PropertiesJobLoader;
import lbg.peer.service.UserPeerHandle;
import lbg.peer.workflow.JobDescriptor;
import lbg.protocol.rpc.HandleDownloader;

/**
 * A UserAgent using Java code to deploy and monitor Tasks on the grid.
 * 
 */
public class EmbeddedLiveUserAgent extends LiveUserAgent {

    /**
     * Constructor to run *outside* of a test environment.
     * 
     * @param id           the id to use for the UserAgent
     * @param user_hostname the host name of the UserAgent
     * @param user_port    the port to use for remote calls
     * @param peer_handle  the Handle of the peer to use
     * @param output_dir   the directory in which to save any results obtained by
     *                     the UserAgent
     * 
     * @throws GridException
     */
    public EmbeddedLiveUserAgent(String id, String user_hostname, int user_port, UserPeerHandle peer_handle, String output_dir) throws GridException {

        // Goes through the five-argument parent constructor, so Job turn-around times are not
        // measured and Task data files are not written; non-empty Task logs still are.
        super(id, user_hostname, user_port, peer_handle, output_dir);
    }

    /***********************************************************************************
     * Properties
     **********************************************************************************/

    public synchronized String toString() {

        // The parent string already reads LiveUserAgent; the tag is swapped so the text names this
        // subclass.
        return CommonStringHandling.replaceTag(super.toString(), "LiveUserAgent", "EmbeddedLiveUserAgent");
    }

    /***********************************************************************************
     * User functions
     **********************************************************************************/

    /**
     * Process a Java Job definition and submit the Job to the grid.
     * 
     * @param jdf_props a Properties object including the details of the Job
     * 
     * @return the id of the submitted Job
     * 
     * @throws GridException
     */
    public synchronized int submitJob(Properties jdf_props) throws GridException {

        // The loader receives the JVM's working directory, so the same Properties can load
        // differently depending on where the process was started.
        String current_dir = System.getProperty("user.dir");

        PropertiesJobLoader pjl = new PropertiesJobLoader();

        // A GridException from loading propagates before anything reaches the peer.
        JobDescriptor jd = pjl.loadJobDescription(this, jdf_props, current_dir);

        return super.submitJob(jd);
    }

    /**
     * Instantiate a new LiveUserAgent.
     * 
     * @param user_hostname the host name of the UserAgent
     * @param user_port    the port to use for remote calls
     * @param peer_hostname the host name of the peer to use
     * @param peer_port    the port to use for remote calls
     * @param user_logs_dir    the absolute path of the directory to which personal
     *                     logs files must be saved
     * 
     * @return a LiveUserAgent configured to run on the local host and to
     *         communicate with a remote Peer at <code>peer_port</code>; the
     *         instantiated LiveUserAgent runs as a daemon
     * 
     */
    public static EmbeddedLiveUserAgent startUser(String user_hostname, int user_port, String peer_hostname, int peer_port, String user_logs_dir) {

        // Stays null if any step below throws a GridException.
        EmbeddedLiveUserAgent user = null;

        try {

            // The live mode is set before the peer handle is fetched and before the agent is
            // built.
            LightweightBarteringGrid.setMode(VirtualizationLevel.LIVE_MODE);

            // set up a local UserPeerHandle
            UserPeerHandle peer_handle = HandleDownloader.downloadPeerHandle(peer_hostname, peer_port);

            // instantiate a LiveUserAgent
            user = new EmbeddedLiveUserAgent("EmbeddedUserAgent", user_hostname, user_port, peer_handle, user_logs_dir);

            // start the LiveUserAgent
            // note that the UserAgent's daemon will run in a separate thread
            // here, we make it run as a daemon
            user.startService(true); // the LiveUserAgent starts as a daemon
        }
        catch (GridException e) {

            e.printStackTrace();

            // An agent that was built but failed to start is dropped too; callers see only null
            // and must test for it. Exceptions other than GridException are not caught here.
            user = null;
        }

        return user;
    }

    /**
     * Process a Java Job definition and submit it to the grid.
     * 
     * @param user      a LiveUserAgent
     * @param jdf_props a Properties object including the details of the Job
     * 
     * @return the id of the submitted Job
     * 
     */
    public static int submitJobToTheGrid(EmbeddedLiveUserAgent user, Properties jdf_props) {

        // -1 is the failure value; the demo treats any id >= 0 as a successful submission.
        int submitted_job_id = -1;

        try {

            submitted_job_id = user.submitJob(jdf_props);
        }
        catch (GridException e) {

            // A 64-asterisk rule frames the report on standard output, while the stack trace goes
            // to standard error.
            for (int i = 0; i < 64; i++) {

                System.out.print("*");
            }

            System.out.println();
            System.out.println("A GridException *has been caught*.");

            System.out.println("This message is intended for informational purposes only.");

            e.printStackTrace();

            for (int i = 0; i < 64; i++) {

                System.out.print("*");
            }

            return -1;
        }

        return submitted_job_id;
    }

    /**
     * Wait until all the Jobs submitted by a given user terminate.
     * 
     * @param user a LiveUserAgent
     */
    public static void shutdownUser(EmbeddedLiveUserAgent user) {

        // Polls until the agent reports no running Jobs; the service thread is left running. If a
        // Job never completes this loop never returns. A GridException from sleep is ignored and
        // polling continues.
        while (user.hasRunningJobs()) {

            try {

                ThreadPool.sleep(1L);
            }
            catch (GridException e) {

                // we ignore these exceptions
            }
        }
    }

    /***********************************************************************************
     * Utilities
     **********************************************************************************/

    /**
     * Describe an embedded Java Job, i.e., a Job that will run a set of Thread
     * objects inside their JVM.
     * 
     * @param task_count          the number of Tasks to be spawned by the Job
     * @param embedded_task_jar   the Java jar file that contains the embedded
     *                            Thread
     * @param embedded_task_main  the embedded Thread's main class
     * @param embedded_task_port  the port to be used by the embedded Java class to
     *                            send remote calls to the embedded_task_jar
     * @param ctrlr_hostname      the name of the host that controls the Job
     * @param ctrlr_port          the port where the controlled SpawnedTaskController
     *                            will be listening for remote calls
     * 
     * @return a Properties object including the details of the Job
     */
    public static Properties describeEmbeddedJob(int task_count, String embedded_task_jar, String embedded_task_main, int embedded_task_port, String ctrlr_hostname, int ctrlr_port) {

        // Any invalid argument yields null, not an exception: task_count must be at least 1, the
        // jar name must pass isJarFileName, main class and controller host must be non-empty, and
        // both ports must be valid.
        if (task_count < 1 || !CommonFileHandling.isJarFileName(embedded_task_jar) || embedded_task_main == null || embedded_task_main.length() < 1 || !CommonNetHandling.isValidPort(embedded_task_port) || ctrlr_hostname == null || ctrlr_hostname.length() < 1 || !CommonNetHandling.isValidPort(ctrlr_port)) {

            return null;
        }

        Properties props = new Properties();

        StringBuilder task_list = new StringBuilder();

        String base_name = "embedded_task";

        // Every Task gets the same parameters; with "localhost", 2600 and 1234 this is "localhost,
        // 2600, 1234".
        String parameters = ctrlr_hostname + ", " + ctrlr_port + ", " + embedded_task_port;

        // everything is ready, we can now proceed to the Job's definition
        for (int i = 0; i < task_count; i++) {

            // Names run from embedded_task0 to embedded_task(task_count-1); each gets its own
            // .jar, .main_class and .parameters keys.
            String task_name = base_name + i;

            props.setProperty(task_name + ".jar", embedded_task_jar);
            props.setProperty(task_name + ".main_class", embedded_task_main);
            props.setProperty(task_name + ".parameters", parameters);

            // add task_name to the Job's task list
            task_list.append(task_name);

            // The separator goes only between names: task_count 3 gives "embedded_task0,
            // embedded_task1, embedded_task2".
            if (i < task_count - 1) {

                task_list.append(", ");
            }
        }

        props.setProperty("task_list", task_list.toString());

        return props;
    }

    /**
     * A simple test. To run this test, launch a Peer listening to
     * <code>peer_port</code>, modify <code>embedded_task_jar</code>
     * 
     * @param args ignored
     */
    public static void main(String[] args) throws Exception {

        demo();
    }

    /**
     * A simple demo. To run this demo, launch a Peer listening to
     * <code>peer_port</code>, modify <code>embedded_task_jar</code> and launch the
     * demo.
     */
    private static void demo() {

        String peer_hostname = "remotehost";
        int peer_port = 4242;

        String user_hostname = "localhost";
        int user_port = 2424;

        String user_logs_dir = "/tmp";

        // the host & port on which the spawned embedded_task will call back
        String ctrlr_hostname = user_hostname;
        int ctrlr_port = 2600;

        String embedded_task_jar = "/tmp/leet.jar";
        String embedded_task_main = "com.leet.CodeOfTheNode";
        int embedded_task_port = 1234;

        EmbeddedLiveUserAgent user = EmbeddedLiveUserAgent.startUser(user_hostname, user_port, peer_hostname, peer_port, user_logs_dir);

        if (user == null) {

            System.out.println("Could not start the UserAgent");
            return;
        }

        int task_count = 24;

        // 24 Tasks give 72 per-task keys plus task_list, 73 properties in all.
        Properties jdf_props = EmbeddedLiveUserAgent.describeEmbeddedJob(task_count, embedded_task_jar, embedded_task_main, embedded_task_port, ctrlr_hostname, ctrlr_port);

        try {
            
            // Dumps the generated Job description to standard output; a write failure is ignored.
            jdf_props.store(System.out, "this is a test");
        }
        catch (IOException e) {
         // do nothing
        }
        
        int submitted_job_id = EmbeddedLiveUserAgent.submitJobToTheGrid(user, jdf_props);

        if (submitted_job_id >= 0) {

            System.out.println("Submitted Job #" + submitted_job_id);
        }
        else {

            System.out.println("Could not submit a new Job");
        }

        System.out.println("Wait for all submitted Jobs to complete cleanly");
        // Returns at once if submission failed, since nothing was registered as submitted.
        EmbeddedLiveUserAgent.shutdownUser(user);
    }
}
