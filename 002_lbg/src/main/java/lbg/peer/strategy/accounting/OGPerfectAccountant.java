/*
 * Credits and charges favor as Task runtime multiplied by the resource power recorded in the Task
 * output, using the same product for supplied and consumed Tasks. Construction succeeds only while
 * LightweightBarteringGrid runs in SIM_MODE. In any other mode, naming this accountant as the
 * default makes createDefaultAccountant throw GridException. The evaluation methods synchronize on
 * the instance and use the Peer only for the label.
 */
package lbg.peer.strategy.accounting;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.task.Task;

/**
 * Accountant according to Opportunistic Grid (OG) environments.
 * <p>
 * It is implemented assuming the use of a perfect Resource Power Meter.
 *
 *
 * @see BarteringAccountantPolicy
 */
public class OGPerfectAccountant implements BarteringAccountantPolicy {

    // --------------------------------------------------------------------------------
    // Fields

    private Peer managed_peer;

    // --------------------------------------------------------------------------------
    // Methods

    public OGPerfectAccountant(Peer managed_peer) throws GridException {

        if(managed_peer == null)
            throw new GridException("OGPerfectAccountant(): illegal Peer");

        // only supported in simulation mode
        if(LightweightBarteringGrid.getMode() != VirtualizationLevel.SIM_MODE)
            throw new GridException("OGPerfectAccountant(): unsupported mode");

        this.managed_peer = managed_peer;
    }

    @Override
    public synchronized String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("[OGPerfectAccountant ");
        sb.append(managed_peer.id());
        sb.append("]");

        return sb.toString();
    }

    @Override
    public synchronized double evaluateSupplying(Task t, long xstart_time) throws GridException {

        if(t == null)
            throw new GridException("evaluateSupplying(): illegal Task");

        if(xstart_time < 0)
            throw new GridException("evaluateSupplying(): illegal execution start time");

        // Example: runtime 100 on a resource of power 2 yields favor 200. A power of 0 yields no
        // favor whatever the runtime.
        double supplied_favor = t.output().runtime() *
                                t.output().resourcePower();

        return supplied_favor;
    }

    @Override
    public synchronized double evaluateConsumption(Task t, long xstart_time) throws GridException {

        if(t == null)
            throw new GridException("evaluateConsumption(): illegal Task");

        if(xstart_time < 0)
            throw new GridException("evaluateConsumption(): illegal execution start time");

        // Consumption mirrors supplying exactly, so the same Task output yields equal supplied and
        // consumed favor.
        double consumed_favor = t.output().runtime() *
                                t.output().resourcePower();
        assert consumed_favor >= 0;

        return consumed_favor;
    }
}
