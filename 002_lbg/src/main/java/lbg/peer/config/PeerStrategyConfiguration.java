/*
 * Holds one peer's strategy settings: a policy name for each of nine decision points (PDPs), plus
 * integer thresholds, a long timeout, two boolean switches and a blacklist probability. Two
 * constructors fill the final instance fields. One reads a Properties object through
 * CommonStringHandling. The other, allowed only in simulation mode, copies column g of a
 * GridStrategyConfiguration's per-group arrays. Both finish with checkProperties, which throws
 * GridException on a null policy name or an out-of-range number. Static state is built once when
 * the class loads: POLICY_COUNT, the number of policy combinations, and PDP_PROPS, a sorted table
 * from each PDP label to its policy labels. format renders every field, and toString wraps it with
 * a tag.
 */
package lbg.peer.config;

import java.nio.charset.CoderMalfunctionError;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.common.io.CommonStringHandling;
import lbg.peer.strategy.accounting.BarteringAccountantType;
import lbg.peer.strategy.negotiation.ConsumptionNegotiationType;
import lbg.peer.strategy.negotiation.SupplyingNegotiationType;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingType;
import lbg.peer.strategy.scheduling.LocalSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingFilteringType;
import lbg.peer.strategy.scheduling.SupplyingRunningPreemptionType;
import lbg.peer.strategy.scheduling.SupplyingSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingWaitingPreemptionType;
import lbg.simulator.config.GridStrategyConfiguration;

/**
 * <p>Real or virtual Peer Strategy configuration
 * - how Peers strategy makes decisions to improve performances.</p>
 */
public class PeerStrategyConfiguration
{
    // #########################################
    // SELECTION constants
    // #########################################

    // POLICY_COUNT is the product of the number of policies of each policy type
    private static final int POLICY_COUNT;
    /**
     * Multiplies the number of policies of each of the nine types, so POLICY_COUNT is the number
     * of ways to choose one policy per type. For example, with sizes 2, 3 and seven 1s it is 6.
     * The product starts at 1 so it is neutral, and any type whose size() is 0 makes the whole
     * count 0.
     */
    static
    {
        int count = 1;
        count *= BarteringAccountantType.size();
        count *= ConsumptionNegotiationType.size();
        count *= SupplyingNegotiationType.size();
        count *= LocalSchedulingType.size();
        count *= SupplyingRunningPreemptionType.size();
        count *= SupplyingWaitingPreemptionType.size();
        count *= SupplyingFilteringType.size();
        count *= ConsumptionSchedulingType.size();
        count *= SupplyingSchedulingType.size();

        POLICY_COUNT = count;
    }

    /**
     * Returns the product computed once at class load; it does not change afterwards.
     */
    public static final int getPolicyCount() { return POLICY_COUNT; }


    // #########################################
    // PDP LOOKUP tables
    // #########################################

    private static final Map<String, String[]> PDP_PROPS = new TreeMap<>();

    // Registers the policy labels of every PDP; a duplicate or illegal PDP is a fatal error
    static
    {
        // One exception object is created up front and shared by all nine registrations. It is
        // only thrown, wrapped as the cause of an Error, if a registration fails. An Error
        // escaping a static initializer surfaces as ExceptionInInitializerError, so the class
        // cannot be used at all.
        final GridException e = new GridException("PeerStrategyConfiguration static initializer: review code to remove illegal or duplicate PDP");
        // The registration order does not affect later listing, because PDP_PROPS is a TreeMap and
        // keeps its keys in ascending String order.
        addToPDPProps(LocalSchedulingType.getPDPLabel(), LocalSchedulingType.getPolicyLabels(), e);
        addToPDPProps(SupplyingRunningPreemptionType.getPDPLabel(), SupplyingRunningPreemptionType.getPolicyLabels(), e);
        addToPDPProps(SupplyingWaitingPreemptionType.getPDPLabel(), SupplyingWaitingPreemptionType.getPolicyLabels(), e);
        addToPDPProps(SupplyingFilteringType.getPDPLabel(), SupplyingFilteringType.getPolicyLabels(), e);
        addToPDPProps(SupplyingSchedulingType.getPDPLabel(), SupplyingSchedulingType.getPolicyLabels(), e);
        addToPDPProps(ConsumptionSchedulingType.getPDPLabel(), ConsumptionSchedulingType.getPolicyLabels(), e);
        addToPDPProps(SupplyingNegotiationType.getPDPLabel(), SupplyingNegotiationType.getPolicyLabels(), e);
        addToPDPProps(ConsumptionNegotiationType.getPDPLabel(), ConsumptionNegotiationType.getPolicyLabels(), e);
        addToPDPProps(BarteringAccountantType.getPDPLabel(), BarteringAccountantType.getPolicyLabels(), e);
    }

    /**
     * Once class loading has succeeded this equals the number of distinct labels registered above.
     * A duplicate would have aborted initialization, so every successful call to addToPDPProps
     * added a new key.
     */
    public static final int getPDPCount() { return PDP_PROPS.size(); }

    /**
     * Copies the table's keys into a new array in the TreeMap's ascending key order. The caller
     * can reorder or overwrite the returned array without touching the table.
     */
    public static final String[] getPDPList()
    {
        final String[] pdp_list = new String[PDP_PROPS.size()];
        // The index starts at -1 and is pre-incremented, so the first key lands in slot 0. With
        // three keys, i takes the values 0, 1 and 2, exactly filling an array of size 3.
        int i = -1;
        for( String pdp: PDP_PROPS.keySet() )
            pdp_list[ ++i] = pdp;
        return pdp_list;
    }

    /**
     * Returns the array stored in the table itself, not a copy, so a caller that writes into it
     * changes what every later lookup sees.
     */
    public static final String[] getPDPLabels(final String pdp) throws GridException
    {
        if( pdp == null )
            throw new GridException("getPDPLabels(): illegal PDP");

        // The lookup is an exact, case-sensitive String match against the registered PDP labels.
        // The same labels serve as property keys in the Properties constructor.
        final String[] labels = PDP_PROPS.get( pdp);
        if( labels == null )
            throw new GridException("getPDPLabels(): no such PDP "+pdp);
        return labels;
    }

    /**
     * Adds one PDP entry, or raises an Error when the label or its policy list is null or the
     * label is already present. If no exception is passed in, a fresh one is made so the Error
     * always carries a cause.
     */
    private static final void addToPDPProps(final String key, final String[] values, GridException e)
    {
        if( e == null )
            e = new GridException("addToPDPProps(): thorough code urgently review required");

        // Because && short-circuits, put runs only when both key and values are non-null. A null
        // key therefore never reaches the TreeMap. put returns the previous mapping, so a non-null
        // result marks a duplicate label. By that point the earlier entry has already been
        // replaced, just before the throw.
        if( key != null && values != null && PDP_PROPS.put(key, values) == null )
        {
            // NOP
        }
        else
            throw new CoderMalfunctionError(e);
    }


    // #########################################
    // POLICY CONSTANTS
    // #########################################

    private final String PEER_DEFAULT_ACCOUNTANT;
    /**
     * These fields and PEER_DEFAULT_ACCOUNTANT hold one policy name per PDP. checkProperties only
     * requires them to be non-null; it does not compare them with the labels in PDP_PROPS.
     */
    private final String PEER_NEGOTIATION_SUPPLYING_POLICY;
    private final String PEER_NEGOTIATION_CONSUMPTION_POLICY;

    private final String PEER_SCHEDULING_LOCAL_POLICY;
    private final String PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY;
    private final String PEER_PREEMPTION_SUPPLYING_WAITING_POLICY;
    private final String PEER_FILTERING_SUPPLYING_POLICY;
    private final String PEER_SCHEDULING_SUPPLYING_POLICY;
    private final String PEER_SCHEDULING_CONSUMPTION_POLICY;

    /**
     * The count thresholds must be at least 1, while the time thresholds, including
     * REQUEST_SUPPLYING_TIME_THRESHOLD, may be 0; checkProperties enforces both.
     */
    private final int REQUESTORS_COUNT_THRESHOLD;
    private final int REQUESTORS_TIME_THRESHOLD;
    private final int GRANTORS_COUNT_THRESHOLD;
    private final int GRANTORS_TIME_THRESHOLD;
    private final int REQUEST_SUPPLYING_TIME_THRESHOLD;

    // Preemption constant
    private final int LOCAL_Q_LEN_PREEMPTION_THRESHOLD;

    // CONSUMPTION constants
    private final boolean PEER_PSUFFERAGE;
    /**
     * checkProperties requires 1 <= PEER_Q_FILTERING_THRESHOLD <=
     * LOCAL_Q_LEN_PREEMPTION_THRESHOLD.
     */
    private final int PEER_Q_FILTERING_THRESHOLD;

    /**
     * Must be at least 1; zero or negative values are rejected.
     */
    private final long CONSUMPTION_TIMEOUT;

    private final boolean DO_CONSUMPTION_BLACKLIST;
    /**
     * Accepted only within the inclusive range 0 to 1, so both 0.0 and 1.0 pass.
     */
    private final float CONSUMPTION_BLACKLIST_PROBA;


    /**
     * Loads every setting from Properties and validates the result. Each policy name is looked up
     * under its type's PDP label, the same key used in PDP_PROPS. Each numeric or boolean setting
     * is looked up under a literal key equal to its field name, then parsed by the matching
     * CommonStringHandling loader.
     */
    public PeerStrategyConfiguration(final Properties props)
            throws GridException
    {
        // Checked before any lookup, so a null argument fails with a clear message instead of
        // inside a helper.
        if( props == null )
            throw new GridException("PeerStrategyConfiguration(): illegal Properties");

        // The key is the accountant type's PDP label, not a fixed string, so renaming a label
        // changes which property is read.
        PEER_DEFAULT_ACCOUNTANT = CommonStringHandling.loadProperty(BarteringAccountantType.getPDPLabel(), props);
        PEER_NEGOTIATION_SUPPLYING_POLICY = CommonStringHandling.loadProperty(SupplyingNegotiationType.getPDPLabel(), props);
        PEER_NEGOTIATION_CONSUMPTION_POLICY = CommonStringHandling.loadProperty(ConsumptionNegotiationType.getPDPLabel(), props);
        PEER_SCHEDULING_LOCAL_POLICY = CommonStringHandling.loadProperty(LocalSchedulingType.getPDPLabel(), props);
        PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY = CommonStringHandling.loadProperty(SupplyingRunningPreemptionType.getPDPLabel(), props);
        PEER_PREEMPTION_SUPPLYING_WAITING_POLICY = CommonStringHandling.loadProperty(SupplyingWaitingPreemptionType.getPDPLabel(), props);
        PEER_FILTERING_SUPPLYING_POLICY = CommonStringHandling.loadProperty(SupplyingFilteringType.getPDPLabel(), props);
        PEER_SCHEDULING_SUPPLYING_POLICY = CommonStringHandling.loadProperty(SupplyingSchedulingType.getPDPLabel(), props);
        PEER_SCHEDULING_CONSUMPTION_POLICY = CommonStringHandling.loadProperty(ConsumptionSchedulingType.getPDPLabel(), props);

        // Two steps: loadProperty fetches the raw string and loadInt parses it. The fields below
        // follow the same pattern with loadBoolean, loadLong or loadFloat.
        REQUESTORS_COUNT_THRESHOLD =
                CommonStringHandling.loadInt(
                    CommonStringHandling.loadProperty("REQUESTORS_COUNT_THRESHOLD", props));

        REQUESTORS_TIME_THRESHOLD =
                CommonStringHandling.loadInt(
                        CommonStringHandling.loadProperty("REQUESTORS_TIME_THRESHOLD", props));

        GRANTORS_COUNT_THRESHOLD =
                CommonStringHandling.loadInt(
                    CommonStringHandling.loadProperty("GRANTORS_COUNT_THRESHOLD", props));

        GRANTORS_TIME_THRESHOLD =
                CommonStringHandling.loadInt(
                        CommonStringHandling.loadProperty("GRANTORS_TIME_THRESHOLD", props));

        REQUEST_SUPPLYING_TIME_THRESHOLD =
                CommonStringHandling.loadInt(
                        CommonStringHandling.loadProperty("REQUEST_SUPPLYING_TIME_THRESHOLD", props));

        LOCAL_Q_LEN_PREEMPTION_THRESHOLD =
                CommonStringHandling.loadInt(
                        CommonStringHandling.loadProperty("LOCAL_Q_LEN_PREEMPTION_THRESHOLD", props));

        PEER_PSUFFERAGE =
                CommonStringHandling.loadBoolean(
                        CommonStringHandling.loadProperty("PEER_PSUFFERAGE", props));

        PEER_Q_FILTERING_THRESHOLD =
                CommonStringHandling.loadInt(
                        CommonStringHandling.loadProperty("PEER_Q_FILTERING_THRESHOLD", props));

        CONSUMPTION_TIMEOUT =
                CommonStringHandling.loadLong(
                        CommonStringHandling.loadProperty("CONSUMPTION_TIMEOUT", props));

        DO_CONSUMPTION_BLACKLIST =
                CommonStringHandling.loadBoolean(
                        CommonStringHandling.loadProperty("DO_CONSUMPTION_BLACKLIST", props));

        CONSUMPTION_BLACKLIST_PROBA =
                CommonStringHandling.loadFloat(
                        CommonStringHandling.loadProperty("CONSUMPTION_BLACKLIST_PROBA", props));

        // This runs only after every final field has been assigned, because it reads all of them.
        // Any violation aborts construction, so no invalid instance is ever returned.
        checkProperties();
    }

    /**
     * Builds the settings for one group of a simulated grid. Every getter on grid_strategy_config
     * returns an array indexed by group, and g selects the column.
     */
    public PeerStrategyConfiguration(final GridStrategyConfiguration grid_strategy_config, final int g)
            throws GridException
    {
        // The mode is checked first, so this constructor is refused outside SIM_MODE even when the
        // arguments are valid.
        if( LightweightBarteringGrid.getMode() != VirtualizationLevel.SIM_MODE )
            throw new GridException("PeerStrategyConfiguration(): wrong constructor");

        if( grid_strategy_config == null )
            throw new GridException("PeerStrategyConfiguration(): illegal Grid Strategy configuration");

        // The valid range is 0 to size()-1; for example, a configuration of size 4 accepts g = 0
        // through 3, and g = 4 or -1 throws.
        if( g < 0 || g >= grid_strategy_config.size() )
            throw new GridException("PeerStrategyConfiguration(): illegal group index");

        // Each getter returns that setting's per-group array, and [g] picks this group's value;
        // the same indexing applies to every assignment below.
        PEER_DEFAULT_ACCOUNTANT = grid_strategy_config.PEER_DEFAULT_ACCOUNTANT()[g];
        PEER_NEGOTIATION_SUPPLYING_POLICY = grid_strategy_config.PEER_NEGOTIATION_SUPPLYING_POLICY()[g];
        PEER_NEGOTIATION_CONSUMPTION_POLICY = grid_strategy_config.PEER_NEGOTIATION_CONSUMPTION_POLICY()[g];

        PEER_SCHEDULING_LOCAL_POLICY = grid_strategy_config.PEER_SCHEDULING_LOCAL_POLICY()[g];
        PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY = grid_strategy_config.PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY()[g];
        PEER_PREEMPTION_SUPPLYING_WAITING_POLICY = grid_strategy_config.PEER_PREEMPTION_SUPPLYING_WAITING_POLICY()[g];
        PEER_FILTERING_SUPPLYING_POLICY = grid_strategy_config.PEER_FILTERING_SUPPLYING_POLICY()[g];
        PEER_SCHEDULING_SUPPLYING_POLICY = grid_strategy_config.PEER_SCHEDULING_SUPPLYING_POLICY()[g];
        PEER_SCHEDULING_CONSUMPTION_POLICY = grid_strategy_config.PEER_SCHEDULING_CONSUMPTION_POLICY()[g];

        REQUESTORS_COUNT_THRESHOLD = grid_strategy_config.REQUESTORS_COUNT_THRESHOLD()[g];

        REQUESTORS_TIME_THRESHOLD = grid_strategy_config.REQUESTORS_TIME_THRESHOLD()[g];

        GRANTORS_COUNT_THRESHOLD = grid_strategy_config.GRANTORS_COUNT_THRESHOLD()[g];

        GRANTORS_TIME_THRESHOLD = grid_strategy_config.GRANTORS_TIME_THRESHOLD()[g];

        REQUEST_SUPPLYING_TIME_THRESHOLD = grid_strategy_config.REQUEST_SUPPLYING_TIME_THRESHOLD()[g];

        LOCAL_Q_LEN_PREEMPTION_THRESHOLD = grid_strategy_config.LOCAL_Q_LEN_PREEMPTION_THRESHOLD()[g];

        PEER_PSUFFERAGE = grid_strategy_config.PEER_PSUFFERAGE()[g];

        PEER_Q_FILTERING_THRESHOLD = grid_strategy_config.PEER_Q_FILTERING_THRESHOLD()[g];

        CONSUMPTION_TIMEOUT = grid_strategy_config.CONSUMPTION_TIMEOUT()[g];

        DO_CONSUMPTION_BLACKLIST = grid_strategy_config.DO_CONSUMPTION_BLACKLIST()[g];

        CONSUMPTION_BLACKLIST_PROBA = grid_strategy_config.CONSUMPTION_BLACKLIST_PROBA()[g];

        // The simulated path goes through the same checks as the Properties path, so both produce
        // instances with identical guarantees.
        checkProperties();
    }

    // =============================================
    // OBJECT interface methods
    // =============================================

    @Override
    public String toString()
    {
        // Returns a tag followed by the log-style listing of all fields.
        StringBuilder sb = new StringBuilder();

        sb.append("[PeerStrategyConfiguration]");
        // format always starts with a newline, so the tag stands alone on the first line and each
        // field follows on its own line.
        sb.append( format(true) );

        return sb.toString();
    }


    // =============================================
    // CLASS interface methods
    // =============================================


    public String format(final boolean log_format)
    {
        // Writes one "NAME = value" line per field. When log_format is true, each line is prefixed
        // with "  ->  ". For example, with false and a local policy named X, the output begins
        // "\nPEER_SCHEDULING_LOCAL_POLICY         = X\n". The padding spaces after each name vary
        // from line to line, so the columns only partly line up.
        final StringBuilder sb = new StringBuilder();

        // A leading newline separates the listing from whatever precedes it, such as the tag in
        // toString.
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("PEER_SCHEDULING_LOCAL_POLICY         = ");
        sb.append(PEER_SCHEDULING_LOCAL_POLICY);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY    = ");
        sb.append(PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("PEER_PREEMPTION_SUPPLYING_WAITING_POLICY    = ");
        sb.append(PEER_PREEMPTION_SUPPLYING_WAITING_POLICY);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("PEER_FILTERING_SUPPLYING_POLICY     = ");
        sb.append(PEER_FILTERING_SUPPLYING_POLICY);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("PEER_SCHEDULING_SUPPLYING_POLICY     = ");
        sb.append(PEER_SCHEDULING_SUPPLYING_POLICY);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("PEER_SCHEDULING_CONSUMPTION_POLICY   = ");
        sb.append(PEER_SCHEDULING_CONSUMPTION_POLICY);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("PEER_NEGOTIATION_SUPPLYING_POLICY    = ");
        sb.append(PEER_NEGOTIATION_SUPPLYING_POLICY);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("PEER_NEGOTIATION_CONSUMPTION_POLICY  = ");
        sb.append(PEER_NEGOTIATION_CONSUMPTION_POLICY);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("PEER_DEFAULT_ACCOUNTANT                       = ");
        sb.append(PEER_DEFAULT_ACCOUNTANT);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("REQUESTORS_COUNT_THRESHOLD                    = ");
        sb.append(REQUESTORS_COUNT_THRESHOLD);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("REQUESTORS_TIME_THRESHOLD                     = ");
        sb.append(REQUESTORS_TIME_THRESHOLD);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("GRANTORS_COUNT_THRESHOLD                      = ");
        sb.append(GRANTORS_COUNT_THRESHOLD);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("GRANTORS_TIME_THRESHOLD                       = ");
        sb.append(GRANTORS_TIME_THRESHOLD);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("REQUEST_SUPPLYING_TIME_THRESHOLD              = ");
        sb.append(REQUEST_SUPPLYING_TIME_THRESHOLD);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("LOCAL_Q_LEN_PREEMPTION_THRESHOLD              = ");
        sb.append(LOCAL_Q_LEN_PREEMPTION_THRESHOLD);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("PEER_PSUFFERAGE                               = ");
        sb.append(PEER_PSUFFERAGE);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("PEER_Q_FILTERING_THRESHOLD                    = ");
        sb.append(PEER_Q_FILTERING_THRESHOLD);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("CONSUMPTION_TIMEOUT                           = ");
        sb.append(CONSUMPTION_TIMEOUT);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("DO_CONSUMPTION_BLACKLIST                      = ");
        sb.append(DO_CONSUMPTION_BLACKLIST);
        sb.append("\n");

        if( log_format ) sb.append("  ->  ");
        sb.append("CONSUMPTION_BLACKLIST_PROBA                   = ");
        // No newline follows the last value, so the output ends right after the probability.
        sb.append(CONSUMPTION_BLACKLIST_PROBA);

        return sb.toString();
    }

    /**
     * The accessors are named exactly like the fields and return the values fixed at construction.
     * The instance never changes after construction, so it can be shared without copying.
     */
    public String  PEER_DEFAULT_ACCOUNTANT()     { return PEER_DEFAULT_ACCOUNTANT; }
    public String  PEER_NEGOTIATION_SUPPLYING_POLICY()     { return PEER_NEGOTIATION_SUPPLYING_POLICY; }
    public String  PEER_NEGOTIATION_CONSUMPTION_POLICY() { return PEER_NEGOTIATION_CONSUMPTION_POLICY; }
    public String  PEER_SCHEDULING_LOCAL_POLICY() { return PEER_SCHEDULING_LOCAL_POLICY; }
    public String  PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY() { return PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY; }
    public String  PEER_PREEMPTION_SUPPLYING_WAITING_POLICY() { return PEER_PREEMPTION_SUPPLYING_WAITING_POLICY; }

    public String  PEER_FILTERING_SUPPLYING_POLICY() { return PEER_FILTERING_SUPPLYING_POLICY; }
    public String  PEER_SCHEDULING_SUPPLYING_POLICY() { return PEER_SCHEDULING_SUPPLYING_POLICY; }
    public String  PEER_SCHEDULING_CONSUMPTION_POLICY() { return PEER_SCHEDULING_CONSUMPTION_POLICY; }

    public int REQUESTORS_COUNT_THRESHOLD() { return REQUESTORS_COUNT_THRESHOLD; }
    public int REQUESTORS_TIME_THRESHOLD() { return REQUESTORS_TIME_THRESHOLD; }
    public int GRANTORS_COUNT_THRESHOLD() { return GRANTORS_COUNT_THRESHOLD; }
    public int GRANTORS_TIME_THRESHOLD() { return GRANTORS_TIME_THRESHOLD; }

    public int REQUEST_SUPPLYING_TIME_THRESHOLD() { return REQUEST_SUPPLYING_TIME_THRESHOLD; }
    public int LOCAL_Q_LEN_PREEMPTION_THRESHOLD() { return LOCAL_Q_LEN_PREEMPTION_THRESHOLD; }

    public boolean PEER_PSUFFERAGE() { return PEER_PSUFFERAGE; }
    public int PEER_Q_FILTERING_THRESHOLD() { return PEER_Q_FILTERING_THRESHOLD; }

    public long CONSUMPTION_TIMEOUT() { return CONSUMPTION_TIMEOUT; }
    public boolean DO_CONSUMPTION_BLACKLIST() { return DO_CONSUMPTION_BLACKLIST; }
    public float CONSUMPTION_BLACKLIST_PROBA() { return CONSUMPTION_BLACKLIST_PROBA; }


    /**
     * Checks run in a fixed order and stop at the first failure, so a configuration with several
     * faults reports only the earliest one. The two boolean fields are not checked, since any
     * value is allowed.
     */
    private void checkProperties()
            throws GridException
    {
        // String fields
        if( PEER_DEFAULT_ACCOUNTANT == null )
            throw new GridException("checkProperties(): illegal Peer default Accountant");
        if( PEER_NEGOTIATION_SUPPLYING_POLICY == null )
            throw new GridException("checkProperties(): illegal Peer target Negotiation Supplying policy");
        if( PEER_NEGOTIATION_CONSUMPTION_POLICY == null )
            throw new GridException("checkProperties(): illegal Peer target Negotiation Consumption policy");

        if( PEER_SCHEDULING_LOCAL_POLICY == null )
            throw new GridException("checkProperties(): illegal Peer target Scheduling Local policy");
        if( PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY == null )
            throw new GridException("checkProperties(): illegal Peer target Preemption Supplying running policy");
        if( PEER_PREEMPTION_SUPPLYING_WAITING_POLICY == null )
            throw new GridException("checkProperties(): illegal Peer target Preemption Supplying waiting policy");
        if( PEER_FILTERING_SUPPLYING_POLICY == null )
            throw new GridException("checkProperties(): illegal Peer target filtering Supplying policy");
        if( PEER_SCHEDULING_SUPPLYING_POLICY == null )
            throw new GridException("checkProperties(): illegal Peer target Scheduling Supplying policy");
        if( PEER_SCHEDULING_CONSUMPTION_POLICY == null )
            throw new GridException("checkProperties(): illegal Peer target Scheduling Consumption policy");

        // Requestor and grantor counts need at least 1, while their time thresholds may be 0.
        if( REQUESTORS_COUNT_THRESHOLD < 1 )
            throw new GridException("checkProperties(): illegal Peer requestors count threshold");
        if( REQUESTORS_TIME_THRESHOLD < 0 )
            throw new GridException("checkProperties(): illegal Peer requestors time threshold");
        if( GRANTORS_COUNT_THRESHOLD < 1 )
            throw new GridException("checkProperties(): illegal Peer grantors count threshold");
        if( GRANTORS_TIME_THRESHOLD < 0 )
            throw new GridException("checkProperties(): illegal Peer grantors time threshold");

        if( REQUEST_SUPPLYING_TIME_THRESHOLD < 0 )
            throw new GridException("checkProperties(): illegal Peer Request Supplying time threshold");

        // The preemption threshold must be at least 1 before it is compared with the filtering
        // threshold below.
        if( LOCAL_Q_LEN_PREEMPTION_THRESHOLD < 1 )
            throw new GridException("checkProperties(): illegal Peer local queue length preemption threshold");

        if( PEER_Q_FILTERING_THRESHOLD < 1 )
            throw new GridException("checkProperties(): illegal Peer queue filtering threshold");

        // Cross-field rule: a filtering threshold of 5 with a preemption threshold of 3 is
        // rejected, while 3 and 3 passes.
        if( PEER_Q_FILTERING_THRESHOLD > LOCAL_Q_LEN_PREEMPTION_THRESHOLD )
            throw new GridException("checkProperties(): illegal Peer local queue length preemption threshold (smaller than Peer queue filtering threshold)");

        // A timeout of 0 fails here. After this, the blacklist probability is checked last against
        // the inclusive range 0 to 1.
        if( CONSUMPTION_TIMEOUT < 1 )
            throw new GridException("checkProperties(): illegal Consumption Tasks timeout");

        // Probabilities
        if( CONSUMPTION_BLACKLIST_PROBA < 0 || CONSUMPTION_BLACKLIST_PROBA > 1 )
            throw new GridException("checkProperties(): illegal consumption blacklist probabililty");
    } // END private checkProperties
}
