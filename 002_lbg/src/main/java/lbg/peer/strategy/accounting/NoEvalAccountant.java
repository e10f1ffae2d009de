/*
 * Implements an accounting policy that assigns no favor: after validating the Task and start time,
 * both evaluations return 0.0. BarteringAccountantType reports it as not a bartering strategy. The
 * Peer is kept only for the toString label.
 */
package lbg.peer.strategy.accounting;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.task.Task;

/**
 * Class implementing a "null" evaluation policy, which does not assign any favor exchange.
 * 
 *
 * @see BarteringAccountantPolicy
 */
public class NoEvalAccountant implements BarteringAccountantPolicy {

    // --------------------------------------------------------------------------------
    // Fields

    private Peer managed_peer;

    // --------------------------------------------------------------------------------
    // Methods

    public NoEvalAccountant(Peer managed_peer) throws GridException {

        // Null is refused so the id lookup in toString always has a Peer.
        if(managed_peer == null)
            throw new GridException("NoEvalAccountant(): illegal Peer");

        this.managed_peer = managed_peer;
    }

    @Override
    public synchronized String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("[NoEvalAccountant ");
        sb.append(managed_peer.id());
        sb.append("]");

        return sb.toString();
    }

    @Override
    public double evaluateSupplying(Task t, long xstart_time) throws GridException {

        if(t == null)
            throw new GridException("evaluateSupplying(): illegal Task");

        // Invalid inputs still raise GridException even though the result never depends on them,
        // so callers meet the same checks as with the other accountants.
        if(xstart_time < 0)
            throw new GridException("evaluateSupplying(): illegal execution start time");

        return 0.0;
    }

    @Override
    public double evaluateConsumption(Task t, long xstart_time) throws GridException {

        if(t == null)
            throw new GridException("evaluateConsumption(): illegal Task");

        if(xstart_time < 0)
            throw new GridException("evaluateConsumption(): illegal execution start time");

        return 0.0;
    }

}
