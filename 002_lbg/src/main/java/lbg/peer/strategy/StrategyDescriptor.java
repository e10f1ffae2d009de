package lbg.peer.strategy;

import lbg.common.exception.GridException;
import lbg.peer.Peer;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.core.negotiator.Negotiator;
import lbg.peer.core.scheduler.Scheduler;
import lbg.peer.strategy.accounting.BarteringAccountantPolicy;
import lbg.peer.strategy.accounting.BarteringAccountantType;

/**
 * Descriptor of Peer's Strategy Elements configuration.
 *
 *
 * @see Peer
 * @see Negotiator
 * @see Scheduler
 *
 */
public class StrategyDescriptor {


    /** Peer whose Strategy Elements are described. */
    private Peer managed_peer;
    /** Description of Peer's Default Accountant policy. */
    private String default_accountant;
    /** Description of Peer's Negotiation Supplying policy. */
    private String target_negotiation_supplying_policy;
    /** Description of Peer's Negotiation Consumption policy. */
    private String target_negotiation_consumption_policy;
    /** Description of Peer's Local Scheduling policy. */
    private String target_scheduling_local_policy;
    /** Description of Peer's Preemption of Running Supplied Tasks policy. */
    private String target_scheduling_running_preemption_policy;
    /** Description of Peer's Preemption of Waiting Supplied Tasks policy. */
    private String target_scheduling_waiting_preemption_policy;
    /** Description of Peer's Filtering of Supplied Tasks policy. */
    private String target_supplying_filtering_policy;
    /** Description of Peer's Scheduling of Supplied Tasks policy. */
    private String target_scheduling_supplying_policy;
    /** Description of Peer's Scheduling of Consumed Tasks policy. */
    private String target_scheduling_consumption_policy;


    /**
     * Creates a descriptor of the Strategy Elements configured for given Peer.
     * 
     * @param managed_peer Peer for which collects its Strategy Elements configuration
     * @param peer_strategy_config Peer's configuration data
     * @throws GridException when illegal arguments are supplied
     */
    public StrategyDescriptor(Peer managed_peer, PeerStrategyConfiguration
                              peer_strategy_config) throws GridException {

        // check input Peer
        if(managed_peer == null)
            throw new GridException("StrategyDescriptor(): illegal Peer");
        // check input Configuration
        if(peer_strategy_config == null)
            throw new GridException("StrategyDescriptor(): illegal Peer Strategy configuration");

        // The configuration is read once here and not kept, so later changes to it are not seen by
        // this descriptor or by anything it creates.
        this.managed_peer = managed_peer;
        // This value must exactly match a BarteringAccountantType constant name. It is not checked
        // here; an unknown name only fails in createDefaultAccountant().
        default_accountant = peer_strategy_config.PEER_DEFAULT_ACCOUNTANT();
        target_negotiation_supplying_policy =
                peer_strategy_config.PEER_NEGOTIATION_SUPPLYING_POLICY();
        target_negotiation_consumption_policy =
                peer_strategy_config.PEER_NEGOTIATION_CONSUMPTION_POLICY();
        target_scheduling_local_policy =
                peer_strategy_config.PEER_SCHEDULING_LOCAL_POLICY();
        target_scheduling_running_preemption_policy =
                peer_strategy_config.PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY();
        target_scheduling_waiting_preemption_policy =
                peer_strategy_config.PEER_PREEMPTION_SUPPLYING_WAITING_POLICY();
        target_supplying_filtering_policy =
                peer_strategy_config.PEER_FILTERING_SUPPLYING_POLICY();
        target_scheduling_supplying_policy =
                peer_strategy_config.PEER_SCHEDULING_SUPPLYING_POLICY();
        target_scheduling_consumption_policy =
                peer_strategy_config.PEER_SCHEDULING_CONSUMPTION_POLICY();
    }



    /**
     * Returns a label description of this Strategy configuration.
     * It reflects the String representation of the configuration data retrieved from the Peer
     * configuration descriptor as passed to the class constructor.
     *
     * @return a String describing this Strategy configuration
     */
    @Override
    public String toString() {

        // One line per policy, in the same order as the fields. A missing configuration value is
        // printed as "null".
        StringBuilder sb = new StringBuilder();
        sb.append("[StrategyDescriptor ");
        sb.append(managed_peer.id());
        sb.append("]");
        sb.append("\n  ->  ");
        sb.append(default_accountant);
        sb.append("\n  ->  ");
        sb.append(target_negotiation_supplying_policy);
        sb.append("\n  ->  ");
        sb.append(target_negotiation_consumption_policy);
        sb.append("\n  ->  ");
        sb.append(target_scheduling_local_policy);
        sb.append("\n  ->  ");
        sb.append(target_scheduling_running_preemption_policy);
        sb.append("\n  ->  ");
        sb.append(target_scheduling_waiting_preemption_policy);
        sb.append("\n  ->  ");
        sb.append(target_supplying_filtering_policy);
        sb.append("\n  ->  ");
        sb.append(target_scheduling_supplying_policy);
        sb.append("\n  ->  ");
        sb.append(target_scheduling_consumption_policy);

        return sb.toString();
    }

    /**
     * Instantiates and configures a Negotiator.
     *
     * @return a new Negotiator
     * @throws GridException when illegal configuration arguments are detected
     */
    public Negotiator createNegotiator() throws GridException {

        // Each call builds a new Negotiator from the stored policy strings. Nothing is cached.
        return new Negotiator(this.managed_peer,
                              this.target_negotiation_supplying_policy,
                              this.target_negotiation_consumption_policy);
    }

    /**
     * Instantiates and configures a Scheduler to be associated with given Negotiator.
     *
     * @param negotiator Negotiator to be associated with the created Scheduler.
     * @return a new Scheduler, associated with given Negotiator
     * @throws GridException when illegal configuration arguments are detected
     */
    public Scheduler createScheduler(Negotiator negotiator) throws GridException {

        // The given Negotiator is passed on without a null check here. Usually it is the one
        // returned by createNegotiator() on this descriptor.
        return new Scheduler(this.managed_peer, negotiator,
                             this.target_scheduling_local_policy,
                             this.target_scheduling_running_preemption_policy,
                             this.target_scheduling_waiting_preemption_policy,
                             this.target_supplying_filtering_policy,
                             this.target_scheduling_supplying_policy,
                             this.target_scheduling_consumption_policy);
    }

    /**
     * Instantiates and configures the Accountant Policy chosen for default
     * configurations.
     * 
     * @return the default Accounting policy for the managed Peer
     * @throws GridException when illegal configuration arguments are detected
     */
    public BarteringAccountantPolicy createDefaultAccountant() throws GridException {

        BarteringAccountantPolicy accountant = null;

        try {

            // Enum.valueOf() is case-sensitive and needs the exact constant name. A null name
            // throws NullPointerException, which is not caught below and is not turned into a
            // GridException.
            accountant = BarteringAccountantType.valueOf(this.default_accountant).
                         createAccountant(this.managed_peer);

            return accountant;

        } catch(IllegalArgumentException e) {
            // This also catches any IllegalArgumentException thrown inside createAccountant(), and
            // reports it as an illegal accountant name. The original exception is kept as the
            // cause.
            throw new GridException("createDefaultAccountant(): illegal Default Accountant " +
                                    this.default_accountant, e);
        }

    }

}
