package lbg.peer.workflow;

import java.io.Serializable;

import lbg.common.exception.GridException;

/** Describes a Task. */
public class TaskDescriptor implements Serializable {
    /** The classes associated to this TaskDescriptor. */
    private final String[] related_classes;
    /** The main class to execute. */
    private final String main_class;
    /** The parameters to pass to this class when executed. */
    private final Object[] params;
    /** The datas associated to this TaskDescriptor. */
    private final String[] related_datas;

    /** Serializable UID. */
    static final long serialVersionUID = 4846761527591266482L;

    /**
     * TaskDescriptor constructor.
     * @param related_classes The associated JobDescriptor's classes.
     * @param main_class The class to execute.
     * @param params The parameters to pass at run-time.
     * @param related_datas The associated JobDescriptor's datas.
     * @throws GridException
     */
    public TaskDescriptor(String[] related_classes,
                          String main_class,
                          Object[] params,
                          String[] related_datas)
        throws GridException {
        // At least one class is required, and the main class must be among them. An empty data
        // list is allowed.
        if (related_classes == null || related_classes.length == 0) {
            throw new GridException("TaskDescriptor(): illegal related classes");
        }
        if (main_class == null) {
            throw new GridException("TaskDescriptor(): illegal main class");
        }
        if (params == null) {
            throw new GridException("TaskDescriptor(): illegal parameters");
        }
        if (related_datas == null) {
            throw new GridException("TaskDescriptor(): illegal datas");
        }
        /* checks duplicates in ids */
        for (int i=0; i<related_datas.length; i++) {
            // Every pair of data ids is compared, so any repeat rejects the descriptor. The class
            // list is not checked for repeats.
            for (int j=0; j<related_datas.length; j++) {
                if (i != j && related_datas[i].equals(related_datas[j])) {
                    throw new GridException("Duplicate data ID '" +
                                            related_datas[i] + "' in Task " +
                                            "description. If you intend to use " +
                                            "twice the same data, code your task " +
                                            "to do so without uploading twice.");
                }
            }
        }
        /* checks that main_class is contained in the classes */
        boolean included = false;
        // Requires an exact, case-sensitive name match.
        for (int i=0; i<related_classes.length; i++) {
            if (related_classes[i].equals(main_class)) {
                included = true;
                break;
            }
        }
        if (!included) {
            throw new GridException("Main class '" + main_class + "' " +
                                    "isn't included in the supplied " +
                                    "sources");
        }
        this.related_classes = related_classes;
        this.main_class = main_class;
        this.params = params;
        this.related_datas = related_datas;
    }

    /**
     * Returns the TaskDescriptor's class names.
     * @return The TaskDescriptor's class names.
     */
    public String[] getClassNames() {
        // The getters return copies of the arrays, so callers cannot reorder or replace the
        // descriptor's entries. The params elements themselves are shared.
        return related_classes.clone();
    }

    /**
     * Returns the TaskDescriptor's main class name.
     * @return The TaskDescriptor's main class name.
     */
    public String getMainClass() {
        return main_class;
    }

    /**
     * Returns the TaskDescriptor's parameters.
     * @return The TaskDescriptor's parameters.
     */
    public Object[] getParams() {
        return params.clone();
    }

    /**
     * Returns the TaskDescriptor's data identifiers.
     * @return The TaskDescriptor's data identifiers.
     */
    public String[] getDataIDs() {
        return related_datas.clone();
    }

    /**
     * Displays the TaskDescriptor.
     * @return The TaskDescriptor.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[TaskDescriptor] for ");
        sb.append(main_class);
        sb.append(" (");
        sb.append(related_classes.length);
        sb.append(" related classes)");
        return sb.toString();
    }
}
