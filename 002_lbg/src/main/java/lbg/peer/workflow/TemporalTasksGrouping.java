package lbg.peer.workflow;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.protocol.data.MetaGridData;
import lbg.task.Task;

/** Temporal grouping of Tasks for cache efficiency. */
public class TemporalTasksGrouping {
    /** The "no data" tag for data-less Tasks. */
    private static final String NO_DATA = "NO_DATA_UNIQUE_TAG_42";

    /**
     * Basic TemporalTasksGrouping constructor (no parameter).
     * @throws GridException
     */
    public TemporalTasksGrouping() throws GridException {
    }

    /**
     * Displays the TemporalTasksGrouping.
     * @return The TemporalTasksGrouping.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[TemporalTasksGrouping]");
        return sb.toString();
    }

    /**
     * Groups data-equal Tasks in sequences whose lengths form
     * a decreasing sequence in the order of Tasks.
     * The method operates on the Tasks array.
     * @note The algorithm makes the assumption that each Task deals
     *       with a single GridData instance.
     * @param tasks The Tasks.
     * @return The Tasks in a decreasing sequence.
     * @throws GridException
     */
    @Deprecated
    public Task[] groupTasksWithSingleData(Task[] tasks)
        throws GridException {
        // Rejects any task that carries more than one data.
        if (tasks == null || tasks.length == 0) {
            throw new GridException("groupTasksWithSingleData(): illegal Tasks");
        }
        if (tasks.length == 1) {
            return tasks;
        }
        /* For each Task, recovers the GridData's id and gathers
           the Tasks sharing that id in a data-equal sequence. */
        TreeMap<String, DataEqualSequenceMetadata> freq =
            new TreeMap<String, DataEqualSequenceMetadata>();
        for (int t=0; t<tasks.length; t++) {
            MetaGridData[] data = tasks[t].getInputMetaGridDataSet();
            if (data.length > 1) {
                throw new GridException("groupTasksWithSingleData(): " +
                                        "unsupported Task data count");
            }
            boolean no_data = (data.length == 0);
            // All tasks without data share one sequence under the NO_DATA key.
            String data_id = (no_data) ? NO_DATA : data[0].id;
            DataEqualSequenceMetadata md = freq.get(data_id);
            if (md != null) {
                md.update(tasks[t]);
            } else {
                freq.put(data_id,
                         new DataEqualSequenceMetadata(no_data, tasks[t]));
            }
        }
        /* converts the sequences into an array and sorts them */
        DataEqualSequenceMetadata[] sequences =
            new DataEqualSequenceMetadata[freq.size()];
        sequences = freq.values().toArray(sequences);
        // Arrays.sort on objects is stable, so sequences of equal length keep their TreeMap key
        // order. Example: data A,B,A,C,A,B is rewritten as A,A,A,B,B,C.
        Arrays.sort(sequences);
        /* concatenate all data and updates tasks */
        int t = 0;
        for (int seq=0; seq<sequences.length; seq++) {
            DataEqualSequenceMetadata md = sequences[seq];
            // Within a sequence, tasks follow the TreeSet's ordering of Task, not their input
            // order.
            for (Iterator<Task> it = md.tasks(); it.hasNext(); ) {
                Task task = it.next();
                tasks[t++] = task;
            }
        }
        // Every task must be written back exactly once.
        if (t != tasks.length) {
            throw new GridException("groupTasksWithSingleData(): corrupted data");
        }
        // This check runs only when assertions are enabled.
        assert(groupingInvariant(tasks));
        return tasks;
    }

    /**
     * Groups data-equal Tasks in decreasing sequences of Tasks.
     * The method operates on the Tasks array.
     * @note The algorithm didn't make a particular assumption on Task's
     *       data.
     * @note If one single Task is supplied, then the Tasks are
     *       returned, untouched, "as-is".
     * @param tasks The Tasks.
     * @return The Tasks in decreasing purely data-equal sequences.
     * @throws GridException
     */
    public Task[] groupTasks(Task[] tasks) throws GridException {
        // Reorders the given array in place and returns the same array.
        if (tasks == null || tasks.length == 0) {
            throw new GridException("groupTasks(): illegal Tasks");
        }
        if (tasks.length == 1) {
            return tasks;
        }
        /* For each Task, recovers the "complete" inputdataset_id, i.e.
           the id of a virtual GridData composed of all of the
           Task's GridData instances, and associates that string to
           a data-equal sequence */
        TreeMap<String, DataEqualSequenceMetadata> freq =
            new TreeMap<String, DataEqualSequenceMetadata>();
        for (int t=0; t<tasks.length; t++) {
            /* the NO_DATA case is handled by using a particular
               GridData ID whose semantics are "no data" */
            MetaGridData[] data = tasks[t].getInputMetaGridDataSet();
            boolean no_data = (data.length == 0);
            // Tasks are grouped by getInputDataSetID. The check below confirms that tasks grouped
            // together also name the same data ids.
            String inputdataset_id = (no_data) ?
                NO_DATA : tasks[t].getInputDataSetID();
            DataEqualSequenceMetadata md = freq.get(inputdataset_id);
            if (md != null) {
                md.update(tasks[t]);
            } else {
                freq.put(inputdataset_id,
                         new DataEqualSequenceMetadata(no_data, tasks[t]));
            }
        }
        /* converts the TreeMap into an array and fills the Tasks array */
        DataEqualSequenceMetadata[] sequences =
            new DataEqualSequenceMetadata[freq.size()];
        sequences = freq.values().toArray(sequences);
        Arrays.sort(sequences);
        int t = 0;
        for (int seq = 0; seq < sequences.length; seq++) {
            DataEqualSequenceMetadata md = sequences[seq];
            int count = 0;
            /* fills from the TreeSet */
            for (Iterator<Task> it = md.tasks(); it.hasNext(); ) {
                Task task = it.next();
                /* checks integrity of the Task array */
                if (   count++ != 0
                    && !areDataEqual(task.getInputMetaGridDataSet(),
                                     tasks[t-1].getInputMetaGridDataSet()) ) {
                    throw new GridException("groupTasks(): " +
                                            "not Data-Equal Tasks");
                }
                tasks[t++] = task;
            }
        }
        if (t != tasks.length) {
            throw new GridException("groupTasks(): " +
                                    "corrupted data");
        }
        assert(groupingInvariant(tasks));
        return tasks;
    }

    /**
     * Checks if two arrays of GridData are considered to be equal
     * w.r.t. the values of their identifiers.
     * @note Only IDs are tested for comparison.
     * @note Returns <code>false</code> if the arrays don't have the
     *       same length.
     * @param ds1 An array of GridData.
     * @param ds2 An array of GridData.
     * @return <code>true</code> if the arrays have
     *         equal identifiers, <code>false</code> otherwise.
     * @throws GridException
     */
    public static boolean areDataEqual(
        MetaGridData[] ds1, MetaGridData[] ds2)
        throws GridException {
        if (ds1 == null || ds2 == null) {
            throw new GridException("areDataEqual(): " +
                                    "illegal data sets");
        }
        // The comparison ignores order and looks at ids only.
        if (ds1.length != ds2.length) {
            return false;
        }
        Set<String> datas1_set = new HashSet<String>(ds1.length);
        for (MetaGridData data : ds1) {
            datas1_set.add(data.id);
        }
        for (MetaGridData data : ds2) {
            if (!datas1_set.contains(data.id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Computes the "space" distance between two sets of input
     * data. The distance is defined equal to the sum of the sizes
     * of the GridData instances present in <code>ds2</code> but
     * not present in <code>ds1</code>.
     * @note The natural distance implied is ds1 -> ds2, i.e. how
     *       much data <code>ds2</code> needs w.r.t. <code>ds1</code>.
     * @param ds1 A set of GridData instances.
     * @param ds2 Another set of GridData instances.
     * @return The (positive) distance.
     * @throws GridException
     */
    public static long distance(MetaGridData[] ds1, MetaGridData[] ds2)
        throws GridException {
        if (ds1 == null || ds2 == null) {
            throw new GridException("distance(): illegal data sets");
        }
        // Membership uses MetaGridData's own equality, not ids as in areDataEqual. Example:
        // ds1={A:10} and ds2={A:10, B:5} give 5, while swapping them gives 0, so the distance is
        // not symmetric.
        Set<MetaGridData> ds1_set =
            new HashSet<MetaGridData>(ds1.length);
        for (MetaGridData data : ds1) {
            ds1_set.add(data);
        }
        long d = 0L;
        for (MetaGridData data : ds2) {
            if (!ds1_set.contains(data)) {
                d += data.size;
            }
        }
        return d;
    }

    /**
     * Checks results consistency in a test environment: the lengths
     * of the contiguous data-equal sequences must not increase.
     * @param tasks Tasks, sorted.
     * @return <code>true</code> if the invariant is True,
     *         <code>false</code> otherwise.
     * @throws GridException
     */
    private synchronized boolean groupingInvariant(Task[] tasks)
        throws GridException {
        if (tasks == null) {
            throw new GridException("groupingInvariant(): illegal Tasks");
        }
        // Starts above any possible length, so the first sequence always passes. Example: runs of
        // 2 then 3 then 1 return false when the run of 3 ends, since 3 > 2.
        int prv_seq_len = tasks.length + 1;
        int cur_seq_len = 1;
        for (int k=1; k<tasks.length; k++) {
            if (areDataEqual(tasks[k-1].getInputMetaGridDataSet(),
                             tasks[k].getInputMetaGridDataSet())) {
                cur_seq_len += 1;
            } else {
                if (cur_seq_len > prv_seq_len) {
                    return false;
                } else {
                    prv_seq_len = cur_seq_len;
                    cur_seq_len = 1;
                }
            }
        }
        return (cur_seq_len <= prv_seq_len);
    }

    /**
     * A private static internal class to manage sorting of Tasks.
     * [Implements Comparable]. Sort criterion is decreasing sequence
     * length.
     */
    private static class DataEqualSequenceMetadata
                     implements Comparable<DataEqualSequenceMetadata> {
        /** true if the sequence is for tasks without data. */
        private final boolean no_data;
        /** A TreeSet of tasks. */
        private final TreeSet<Task> tasks_set;

        /**
         * Simple data-equal sequence metadata constructor.
         * @param no_data <code>true</code> for tasks without data.
         * @param t A task.
         */
        public DataEqualSequenceMetadata(boolean no_data, Task t)
            throws GridException {
            if (t == null) {
                throw new GridException("DataEqualSequenceMetadata(): illegal task");
            }
            this.no_data = no_data;
            // A TreeSet needs Task instances to be mutually comparable.
            tasks_set = new TreeSet<Task>();
            tasks_set.add(t);
        }

        /**
         * Compares two DataEqualSequenceMetadata w.r.t. their TreeSet's length.
         * @param md Another DataEqualSequenceMetadata.
         * @return The comparison as int.
         */
        public int compareTo(DataEqualSequenceMetadata md) {
            // Larger sets sort first, which gives decreasing sequence lengths.
            int my_size = tasks_set.size();
            int other_size = md.tasks_set.size();
            if (my_size < other_size) {
                return 1;
            } else if (my_size > other_size) {
                return -1;
            } else {
                return 0;
            }
        }

        /**
         * Checks if the DataEqualSequenceMetadata is the same
         * as another I.e. according to compareTo(), which checks TreeSet's
         * length.
         * @param obj Another DataEqualSequenceMetadata.
         * @return <code>true</code> if the DataEqualSequenceMetadata
         *         are the same, <code>false</code> otherwise.
         */
        public boolean equals(Object obj) {
            // Equality follows set size only, as compareTo and hashCode do. Two sequences over
            // different data but of the same length are therefore equal.
            if (!(obj instanceof DataEqualSequenceMetadata)) {
                return false;
            }
            return (compareTo((DataEqualSequenceMetadata) obj) == 0);
        }

        /**
         * Returns the DataEqualSequenceMetadata's hashCode.
         * @return The DataEqualSequenceMetadata's hashCode.
         */
        public int hashCode() {
            return CommonMath.generateHashCode(tasks_set.size());
        }

        /** Adds a task to the DataEqualSequenceMetadata.
         * @param t A task.
         * @throws GridException
         */
        public void update(Task t) throws GridException {
            if (t == null) {
                throw new GridException("update(): illegal task");
            }
            // A task that compares equal to one already held is rejected rather than silently
            // dropped.
            if (!tasks_set.add(t)) {
                throw new GridException("update(): task" +
                                        "already in data-equal sequence");
            }
        }

        /**
         * Returns the length of the DataEqualSequenceMetadata.
         * @return The length of the DataEqualSequenceMetadata.
         */
        public int size() {
            // A no-data sequence reports 0, whatever it holds.
            return (no_data) ? 0 : tasks_set.size();
        }

        /**
         * Returns an iterator over the DataEqualSequenceMetadata's tasks.
         * @return An iterator over the DataEqualSequenceMetadata's tasks.
         */
        public Iterator<Task> tasks() {
            return tasks_set.iterator();
        }
    }
}
