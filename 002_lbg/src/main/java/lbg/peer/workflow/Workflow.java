package lbg.peer.workflow;

import java.io.Serializable;

import lbg.common.exception.GridException;

/** Job workflow (not implemented yet). */
public class Workflow implements Serializable {
    static final long serialVersionUID = -7109307624708036522L;

    /**
     * Always throws, so no Workflow can be created, and JobDescriptor.workflow() returns null.
     */
    public Workflow() throws GridException {
        throw new GridException("yet to be implemented");
    }

    /**
     * Displays the workflow.
     * @return The workflow.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Workflow]");
        return sb.toString();
    }
}
