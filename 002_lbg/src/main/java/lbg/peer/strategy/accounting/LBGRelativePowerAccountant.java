/*
 * Computes bartering favor for a Peer. A supplied Task earns its output runtime. A consumed Task
 * is charged that runtime scaled by the ratio of the Peer's mean self runtime to its mean supplier
 * runtime, both read from managed_peer.xms() on each call. The evaluation methods synchronize on
 * the instance and share no state beyond the held Peer.
 */
package lbg.peer.strategy.accounting;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.task.Task;

/**
 * Accountant weighting the consumed favor by the relative power of the requester
 * and the supplier.
 *
 * @see BarteringAccountantPolicy
 */
public class LBGRelativePowerAccountant implements BarteringAccountantPolicy {

    // --------------------------------------------------------------------------------
    // Fields

    private Peer managed_peer;

    // --------------------------------------------------------------------------------
    // Methods

    public LBGRelativePowerAccountant(Peer managed_peer) throws GridException {

        // A null Peer is refused because toString and evaluateConsumption dereference managed_peer
        // without any further check.
        if(managed_peer == null)
            throw new GridException("LBGRelativePowerAccountant(): illegal Peer");

        this.managed_peer = managed_peer;
    }

    @Override
    public synchronized String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("[LBGRelativePowerAccountant ");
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

        // Supplied favor is the raw runtime with no power weighting, so the two directions are
        // valued differently under this policy.
        double supplied_favor = t.output().runtime();

        return supplied_favor;
    }

    @Override
    public synchronized double evaluateConsumption(Task t, long xstart_time) throws GridException {

        if(t == null)
            throw new GridException("evaluateConsumption(): illegal Task");

        if(xstart_time < 0)
            throw new GridException("evaluateConsumption(): illegal execution start time");

        /*
         * The consumed favor is recorded taking into account the relative power
         * of the requester and supplier through the self and external runtimes.
         */
        
        double self_power = managed_peer.xms().estimateMeanSelfRuntime();
        double supplier_power = managed_peer.xms().estimateMeanSupplierRuntime();

        // These guards keep the division finite. With a supplier mean of 0 the factor becomes the
        // self mean, so self 20 gives 20. Otherwise, a self mean of 0 makes the factor 1.
        if(supplier_power == 0)
            supplier_power = 1.0;
        else if(self_power == 0)
            self_power = supplier_power;
        // Example: a self mean of 20 and a supplier mean of 10 give a factor of 2, so a Task with
        // runtime 5 is charged 10.
        double relative_factor = self_power / supplier_power;

        double runtime = t.output().runtime();

        double consumed_favor = relative_factor * runtime;
        assert consumed_favor >= 0;

        return consumed_favor;
    }

}
