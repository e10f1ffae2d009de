package lbg.peer.strategy.accounting;

import lbg.common.exception.GridException;
import lbg.task.Task;

/**
 * Defines the main interface for an Accounting Policy instance.
 * 
 *
 * @see BarteringAccountantType
 */
public interface BarteringAccountantPolicy {


    /**
     * Determines the favor evaluation for a supplied Task execution.
     * The exact meaning of the evaluation depends on the accounting policy.
     * <p>
     * Note that the evaluation can depend on the target time for which the execution start is
     * expected.
     * 
     * @param t supplied Task to be evaluated
     * @param xstart_time requested/scheduled execution start time for evaluation
     * @return favor evaluation value for this Task
     * @throws GridException when illegal arguments are supplied
     */
    public double evaluateSupplying(Task t, long xstart_time) throws GridException;

    /**
     * Determines the favor evaluation for a consumed Task execution.
     * The exact meaning of the evaluation depends on the accounting policy.
     * <p>
     * Note that the evaluation can depend on the target time for which the execution start is
     * expected.
     *
     * @param t consumed Task to be evaluated
     * @param xstart_time requested/scheduled execution start time for evaluation
     * @return favor evaluation value for this Task
     * @throws GridException when illegal arguments are supplied
     */
    public double evaluateConsumption(Task t, long xstart_time) throws GridException;

}
