/*
 * Collects a job's parts before it is split into Tasks: class bytecode keyed by class name,
 * GridData arrays keyed by data ID, and TaskDescriptors that name entries in those two maps.
 * Classes and data must be added before any descriptor that refers to them, because
 * add(TaskDescriptor) rejects names or IDs not yet present. convert re-hosts the data through a
 * GridDataManager, picking a hosting mode per data from its size and use count. toTasks then
 * resolves each descriptor against both maps to build one Task per descriptor.
 */
package lbg.peer.workflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Logger;

import lbg.LightweightBarteringGrid;
import lbg.common.Tank;
import lbg.common.exception.GridException;
import lbg.protocol.data.GridData;
import lbg.protocol.data.GridDataManager;
import lbg.task.Task;

public class JobDescriptor implements Serializable {
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; in convert, data at least this large may get
     * HOST_TORRENT_TRACK hosting.
     */
    private static long SIZE_THRESHOLD = 50 * 1024 * 1024;

    /**
     * Minimum use count (task references plus seeds reported by the manager) for
     * HOST_TORRENT_TRACK hosting in convert.
     */
    private static int OCCUR_THRESHOLD = 2;

    /**
     * Kept in insertion order; a descriptor's position here becomes its task index in toTasks.
     */
    private Vector<TaskDescriptor> taskdescs;

    private TreeMap<String, byte[]> classinfo;

    private TreeMap<String, GridData[]> datas;

    /**
     * Stays -1 until setSubmissionTime runs; -1 is the "not set" marker that method checks.
     */
    public long submissionTime;

    static final long serialVersionUID = 8668681988721606818L;

    /**
     * All three collections stay null until their first add, so every reader tests for null first.
     */
    public JobDescriptor() {
        taskdescs = null;
        classinfo = null;
        datas = null;
        submissionTime = -1;
    }

    public void add(String[] classnames, byte[][] bytecodes)
        throws GridException {
        // Names and bytecodes are paired by index, so both arrays must be non-null, non-empty and
        // of equal length.
        if (classnames == null || bytecodes == null
            || classnames.length == 0
            || classnames.length != bytecodes.length) {
            throw new GridException("Cannot add inconsistent" + " classes");
        }
        if (classinfo == null) {
            classinfo = new TreeMap<String, byte[]>();
        }
        for (int i = 0; i < classnames.length; i++) {
            // A class name that is added again replaces its earlier bytecode.
            classinfo.put(classnames[i], bytecodes[i]);
        }
    }

    public void add(String[] ids, GridData[][] datas)
        throws GridException {
        if (datas == null) {
            throw new GridException("Cannot add null datas");
        }
        if (this.datas == null) {
            this.datas = new TreeMap<String, GridData[]>();
        }
        // The loop runs over ids, so ids must be non-null and datas at least as long; a repeated
        // ID replaces the earlier data.
        for (int i = 0; i < ids.length; i++) {
            this.datas.put(ids[i], datas[i]);
        }
    }

    public void add(TaskDescriptor taskdesc) throws GridException {
        if (taskdesc == null) {
            throw new GridException("Cannot add null descriptor");
        }
        if (taskdescs == null) {
            taskdescs = new Vector<TaskDescriptor>(1, 1);
        }
        /* checks associated data to TaskDescriptor are loaded */
        String[] requirements = taskdesc.getClassNames();
        // Each class the descriptor names must already be in classinfo, or the descriptor is
        // refused and nothing is stored.
        for (String s : requirements) {
            if (classinfo == null || classinfo.get(s) == null) {
                throw new GridException(
                    taskdesc.toString() + ": class " + s +
                    " wasn't loaded in the parent JobDescriptor");
            }
        }
        requirements = taskdesc.getDataIDs();
        for (String s : requirements) {
            if (datas == null || datas.get(s) == null) {
                throw new GridException(
                    taskdesc.toString() + ": data " + s +
                    " wasn't loaded in the parent JobDescriptor");
            }
        }
        taskdescs.add(taskdesc);
    }

    public void add(TaskDescriptor taskdesc,
                    String[] classnames, byte[][] bytecodes,
                    String[] ids, GridData[][] datas)
        throws GridException {
        // Classes and data go in first so the checks in add(TaskDescriptor) can find them; if a
        // later step throws, the earlier additions remain.
        add(classnames, bytecodes);
        add(ids, datas);
        add(taskdesc);
    }

    public void setSubmissionTime() throws GridException {
        // The time can be stamped only once; a second call throws instead of overwriting it.
        if (submissionTime != -1) {
            throw new GridException("setSubmissionTime(): " +
                                    "submission time already set");
        }
        submissionTime = LightweightBarteringGrid.getTime();
    }

    public long getSubmissionTime() {
        return submissionTime;
    }

    public Task[] toTasks(String consumer_peer_id, int job_id, int bot_id)
        throws GridException {
        if (taskdescs == null || taskdescs.size() == 0) {
            // Returns null, not an empty array, when no descriptor was added.
            return null;
        }
        int num_tasks = taskdescs.size();
        Task[] tasks = new Task[num_tasks];
        TaskDescriptor[] tds = new TaskDescriptor[num_tasks];
        tds = taskdescs.toArray(tds);
        /* builds the tasks */
        for (int i=0; i<num_tasks; i++) {
            /* builds sources */
            String[] names = tds[i].getClassNames();
            byte[][] bytecodes = new byte[names.length][];
            for (int j=0; j<names.length; j++) {
                // A missing entry here throws, even though add(TaskDescriptor) checked it, because
                // later adds can replace class entries.
                bytecodes[j] = classinfo.get(names[j]);
                if (bytecodes[j] == null) {
                    throw new GridException("toTasks(): cannot retreive " +
                                            "bytecode for class " + names[j]);
                }
            }
            /* builds data */
            String[] dataIDs = tds[i].getDataIDs();
            GridData[][] tdata = new GridData[dataIDs.length][3];
            for (int j=0; j<dataIDs.length; j++) {
                tdata[j] = datas.get(dataIDs[j]);
                if (tdata[j] == null) {
                    throw new GridException("toTasks(): cannot retreive " +
                                            "data of ID " + dataIDs[j]);
                }
            }
            // The task index is i, its position in taskdescs.
            tasks[i] = new Task(consumer_peer_id, job_id, bot_id, i,
                                bytecodes, names, tds[i].getMainClass(),
                                tds[i].getParams(), tdata, 42L);
        }
        return tasks;
    }

    public void convert(GridDataManager manager) throws GridException {
        Logger DATALOGGER = Logger.getLogger("lbg.data");
        if (datas == null) {
            return;
        }
        // Under the manager's default policy every data entry is extracted and re-hosted, with no
        // counting or size test.
        if (manager.hasDefaultPolicy()) {
            for (Map.Entry<String, GridData[]> entry :
                 datas.entrySet()) {
                /* extracts the GridData and hosts it again */
                datas.put(entry.getKey(),
                          manager.host(
                              manager.extract(entry.getValue()),
                              true));
            }
            return;
        }
        /* evaluates how many times each data is used */
        HashMap<String, Integer> occurences =
                new HashMap<String, Integer>(datas.size());
        // Only data IDs referenced by some descriptor are counted, so only those are converted
        // below; unreferenced entries keep their current value.
        for (TaskDescriptor td : taskdescs) {
            for (String data_id : td.getDataIDs()) {
                /* occurrences */
                Integer occur = occurences.get(data_id);
                if (occur == null) {
                    /* first occurence of this data: the seeds already
                       known to the manager are added to the count */
                    int seeds = manager.getSeedCount(data_id, true);
                    DATALOGGER.fine("Recovered " + seeds +
                                    " seeds for data " + data_id);
                    // Example: one task uses data D and the manager reports 1 seed, so D starts at
                    // 1 + 1 = 2; a second task using D raises it to 3.
                    occurences.put(data_id,
                                   Tank.newInteger(1 + seeds));
                } else {
                    occurences.put(data_id,
                                   Tank.newInteger(occur + 1));
                }
            }
        }
        /* uses a simple heuristic algorithm to determine
           protocols */
        for (Map.Entry<String, Integer> entry:
                 occurences.entrySet()) {
            GridData data = manager.extract(
                datas.get(entry.getKey()));
            GridData[] converted = null;

            // Both tests must hold: a 60 MiB data with count 2 gets HOST_TORRENT_TRACK, while a 60
            // MiB data with count 1, or a 10 MiB data with count 5, takes the else branch.
            if (   data.size >= SIZE_THRESHOLD
                && entry.getValue() >= OCCUR_THRESHOLD) {
                converted = manager.host(data, true, GridDataManager.HOST_TORRENT_TRACK);
                DATALOGGER.finer("Selecting BitTorrent for " + data.id);
            } else {
                converted = manager.host(data, true, 7);
                DATALOGGER.finer("Selecting FTP for " + data.id);
            }
            // The key already exists, so this replaces a value without changing the map's keys.
            datas.put(entry.getKey(), converted);
        }
        DATALOGGER.fine("Done with automatic " +
                        "data protocol transfer selection");
    }

    public Workflow workflow() {
        return null;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[JobDescriptor] describing ");
        // A null collection is reported as 0.
        sb.append((taskdescs != null) ? taskdescs.size() : 0);
        sb.append(" Tasks in ");
        sb.append((classinfo != null) ? classinfo.size() : 0);
        sb.append(" classes");
        return sb.toString();
    }
}
