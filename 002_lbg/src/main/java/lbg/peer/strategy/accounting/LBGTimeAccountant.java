/*
 * Values favor as plain Task runtime in both directions, so the same Task output weighs equally
 * whether supplied or consumed. The Peer is used only for validation and the toString label, and
 * the evaluation methods synchronize on the instance.
 */
package lbg.peer.strategy.accounting;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.task.Task;

/**
 * Accountant evaluating favor as the Task runtime.
 *
 * @see BarteringAccountantPolicy
 */
public class LBGTimeAccountant implements BarteringAccountantPolicy {

    // --------------------------------------------------------------------------------
    // Fields

    private Peer managed_peer;

    // --------------------------------------------------------------------------------
    // Methods

    public LBGTimeAccountant(Peer managed_peer) throws GridException {

        // Rejecting null here lets toString call managed_peer.id() without a check.
        if(managed_peer == null)
            throw new GridException("LBGTimeAccountant(): illegal Peer");

        this.managed_peer = managed_peer;
    }

    @Override
    public synchronized String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("[LBGTimeAccountant ");
        sb.append(managed_peer.id());
        sb.append("]");

        return sb.toString();
    }

    @Override
    public synchronized double evaluateSupplying(Task t, long xstart_time) throws GridException {

        if(t == null)
            throw new GridException("evaluateSupplying(): illegal Task");

        // Negative start times are refused, although the value plays no further part in the
        // result.
        if(xstart_time < 0)
            throw new GridException("evaluateSupplying(): illegal execution start time");

        double supplied_favor = t.output().runtime();

        return supplied_favor;
    }

    @Override
    public synchronized double evaluateConsumption(Task t, long xstart_time) throws GridException {

        if(t == null)
            throw new GridException("evaluateConsumption(): illegal Task");

        if(xstart_time < 0)
            throw new GridException("evaluateConsumption(): illegal execution start time");

        // This uses the same formula as evaluateSupplying, so runtime 30 yields favor 30. The
        // assert runs only when assertions are enabled.
        double consumed_favor = t.output().runtime();
        assert consumed_favor >= 0;

        return consumed_favor;
    }

}
