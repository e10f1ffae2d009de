/*
 * Enumerates combinations of peer strategy policies and turns each compatible one into a scenario
 * based on a loaded base scenario, using a JDF writer factory built for the chosen Middleware. The
 * constructor reads positional arguments, loads the base Scenario and the expected combination
 * count. generateScenarios walks the cartesian product of nine policy enums, filters each
 * combination with canAddStrategyPolicies and passes survivors, with a running number, to the
 * inherited generateScenario. updateScenario writes one payload into a given Scenario: it copies
 * the scenario's strategy parameters, sets every policy label for the peer groups and optionally
 * adds free-rider settings. main hands a new instance to ScenarioSetGenerator.run.
 */
package lbg.simulator.tools.generator;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.io.CommonStringHandling;
import lbg.peer.config.PeerStrategyConfiguration;
import lbg.peer.strategy.accounting.BarteringAccountantType;
import lbg.peer.strategy.negotiation.ConsumptionNegotiationType;
import lbg.peer.strategy.negotiation.SupplyingNegotiationType;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingType;
import lbg.peer.strategy.scheduling.LocalSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingFilteringType;
import lbg.peer.strategy.scheduling.SupplyingRunningPreemptionType;
import lbg.peer.strategy.scheduling.SupplyingSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingWaitingPreemptionType;
import lbg.simulator.Scenario;
import lbg.simulator.config.GridConfiguration;
import lbg.simulator.config.GridStrategyConfiguration;
import lbg.simulator.tools.jdf.JDFWriterFactory;
import lbg.simulator.tools.jdf.Middleware;

/**
 * @invariant getScenarioCompleteFileName()!=null
 * @invariant getScenarioFileName()!= null
 * @invariant getScenarioBaseName()!=null
 * @invariant getBaseScenario()!=null
 * @invariant getJarCompleteFileName()!=null
 * @invariant getJDFWriterFactory()!=null
 */
public class PolicyEnumerator extends ScenarioSetGenerator {

	/**
	 * Arguments by position: 0 is the scenario .txt path, 1 the JAR path, 2 a Middleware name, 3
	 * an optional split count, 4 an optional free-rider flag and 5 an optional main class. Here,
	 * the first two only need at least five characters each, one plus a four-character suffix.
	 */
	public PolicyEnumerator(String[] args) throws GridException {

		super(args);

		//
		// Check arguments
		//

		final String scenario_complete_filename = args[0];
		final String jar_complete_filename = args[1];

		if(scenario_complete_filename==null || scenario_complete_filename.length() < (1+".txt".length()) ) {
			throw new GridException("PolicyEnumerator(): illegal Scenario filename");
		}
		if(jar_complete_filename==null || jar_complete_filename.length() < (1+".jar".length()) ) {
			throw new GridException("PolicyEnumerator(): illegal JAR filename");
		}

		this.scenario_complete_filename = scenario_complete_filename;
		this.scenario_filename =
		CommonFileHandling.extractFileNameFromPath(this.scenario_complete_filename);
		this.scenario_base_name =
		CommonFileHandling.extractBaseFileNameFromFileName(this.scenario_filename, ".txt");

		this.jar_complete_filename = jar_complete_filename;
		// main_class stays null unless a sixth argument is given, so getMainClass callers must
		// allow null.
		this.main_class = args.length > 5 ? args[5] : null;

		//
		// Load Scenario
		//

		final Properties scenario_props = CommonFileHandling.loadProperties(this.scenario_complete_filename);
		this.base_sc =
		new Scenario(scenario_props, this.scenario_complete_filename, true, true, true);

		// Compute expected # scenarii
		this.expected_sc_count = PeerStrategyConfiguration.getPolicyCount();

		this.gen_scenarii_filenames = new TreeSet<String>();

		// Create JDF writer factory
		final Middleware m = Middleware.valueOf(args[2]);
		// An unknown middleware name makes valueOf throw here. The second factory argument is
		// fixed to false.
		this.jdfwf = new JDFWriterFactory(m, false);

		// With no fourth argument, one bucket is used. A value such as "0" or "-2" is loaded and
		// then rejected by the check below.
		this.bucket_count = (args.length > 3 ? CommonStringHandling.loadInt(args[3]) : 1);
		if(this.bucket_count < 1) {
			throw new GridException("PolicyEnumerator(): illegal # jdf splits (" + this.bucket_count + ")");
		}

		// With no fifth argument, free-rider settings are left out of every generated scenario.
		this.add_freerider = (args.length > 4 ? CommonStringHandling.loadBoolean(args[4]) : false);
	}

	@Override
	public synchronized String toString() {

		final StringBuilder sb = new StringBuilder();
		sb.append("[PolicyEnumerator]");
		return sb.toString();
	}

	@Override
	public int getExpectedScenariiCount() {

		return this.expected_sc_count;
	}

	@Override
	public int getGeneratedScenariiCount() {

		return this.generated_sc_count;
	}

	@Override
	public JDFWriterFactory getJDFWriterFactory() {

		return this.jdfwf;
	}

	@Override
	/*@pure helper*/ public Scenario getBaseScenario() {

		return this.base_sc;
	}

	@Override
	/*@pure helper*/ public String getScenarioCompleteFileName() {

		return this.scenario_complete_filename;
	}
	
	@Override
	/*@pure helper*/ public String getScenarioFileName() {

		return this.scenario_filename;
	}
	
	@Override
	/*@pure helper*/ public String getScenarioBaseName() {

		return this.scenario_base_name;
	}

	@Override
	/*@pure helper*/ public String getJarCompleteFileName() {

		return this.jar_complete_filename;
	}

	@Override
	/*@pure helper*/ public int getBucketCount() {

		return this.bucket_count;
	}

	@Override
	/*@pure helper*/ public String getMainClass() {

		return this.main_class;
	}

	/**
	 * Returns the TreeSet itself rather than a copy, so callers see names sorted and without
	 * duplicates, and any change they make reaches this object.
	 */
	@Override
	/*@pure helper*/ public Set<String> getGeneratedScenariiFileNames() {

		return this.gen_scenarii_filenames;
	}

	@Override
	public void checkArgs(String[] args) throws GridException {

		boolean ok = true;

		// args==null is tested first, and every later test is guarded by ok &&, so a null array is
		// never dereferenced.
		if(ok && args==null) {
			ok = false;
		}
		// Accepts three to six arguments, and each optional argument that is present must be
		// non-null. For example, five arguments require both args[3] and args[4] to be non-null.
		// The two path arguments need at least five characters each.
		if(ok &&
			(	args.length<3 ||
				args.length > 6 ||
				args[0] == null ||
				args[0].length() < (1+".txt".length()) ||
				args[1] == null ||
				args[1].length() < (1+".jar".length()) ||
				(args.length==4 && args[3]==null) ||
				(args.length==5 && (args[4]==null || args[3]==null)) ||
				(args.length==6 && (args[5]==null || args[4]==null || args[3]==null))
			)
		) {
			ok = false;
		}
		if(ok) {
			// Check middleware is valid... otherwise exception will be thrown
			try {
				Middleware.valueOf(args[2]);
			} catch(Exception e) {
				ok = false;
			}
		}

		// Every rejection prints the usage line and then throws, so callers never continue with
		// bad arguments.
		if(!ok) {
			System.out.println("Usage: java -cp classpath "
			+ PolicyEnumerator.class.getName() + " scenario.txt lbg.jar "
			+ "LBGRID|OURGRID [# jdf splits] [add freerider boolean flag] [Main-Class]\n");
			throw new GridException("checkArgs(): illegal arguments");
		}
	}

	/**
     * Generate scenarii by looping over all possible combinations
     * of strategy policies (9 dimensions).
     *
     * @throws GridException
     */
	@Override
	public synchronized void generateScenarios() throws GridException {

		final BarteringAccountantType[] bat_values = BarteringAccountantType.values();
		final ConsumptionNegotiationType[] cnt_values = ConsumptionNegotiationType.values();
		final SupplyingNegotiationType[] snt_values = SupplyingNegotiationType.values();
		final SupplyingRunningPreemptionType[] rpt_values = SupplyingRunningPreemptionType.values();
		final SupplyingWaitingPreemptionType[] wpt_values = SupplyingWaitingPreemptionType.values();
		final SupplyingFilteringType[] sft_values = SupplyingFilteringType.values();
		final LocalSchedulingType[] lst_values = LocalSchedulingType.values();
		final ConsumptionSchedulingType[] cst_values = ConsumptionSchedulingType.values();
		final SupplyingSchedulingType[] sst_values = SupplyingSchedulingType.values();

		// Resetting the count makes each call number its scenarios from 1. The pre-increment below
		// gives the first accepted combination number 1, and rejected combinations consume no
		// number, so the numbers stay consecutive.
		this.generated_sc_count = 0;
		
		// The nine nested loops visit each combination exactly once, with ss varying fastest and
		// ba slowest. The number of payloads visited is the product of the nine enum sizes; with
		// two constants in each enum, that would be 2^9 = 512.
		for(final BarteringAccountantType ba : bat_values) {
		for(final ConsumptionNegotiationType cn : cnt_values) {
		for(final SupplyingNegotiationType sn : snt_values) {
		for(final LocalSchedulingType ls : lst_values) {
		for(final SupplyingRunningPreemptionType rp : rpt_values) {
		for(final SupplyingWaitingPreemptionType wp : wpt_values) {
		for(final SupplyingFilteringType sf : sft_values) {
		for(final ConsumptionSchedulingType cs : cst_values) {
		for(final SupplyingSchedulingType ss : sst_values) {

			final PolicyEnumeratorPayload sc_payload = 
			new PolicyEnumeratorPayload(ba, cn, sn, ls, rp, wp, sf, cs, ss);

			// Skip incompatible combinations of policies
			if(canAddStrategyPolicies(sc_payload)) {
				generateScenario(++this.generated_sc_count, sc_payload);
			}

		}}}}}}}}}

		System.out.println("Generated " + this.generated_sc_count 
		+ " scenarii (out of " + this.expected_sc_count + " possible scenarii)");
	}
	
	@Override
	protected void updateScenario(Scenario sc, ScenarioPayload sc_payload) throws GridException {
	
		if(sc==null) {
			throw new GridException("updateScenario(): illegal Scenario");
		}
		if(sc_payload==null) {
			throw new GridException("updateScenario(): illegal Scenario payload");
		}
		// A fresh Properties object per call means loadGridStrategyConfiguration receives only
		// this payload's policies plus the scenario's current strategy parameters.
		final Properties props = new Properties();

		final GridStrategyConfiguration grid_strategy_config = sc.getGridStrategyConfiguration();
		addStrategyParameters(props, grid_strategy_config);

		final GridConfiguration grid_config = sc.getGridConfiguration();
		// The cast assumes the payload is a PolicyEnumeratorPayload; any other ScenarioPayload
		// fails here with a ClassCastException.
		addStrategyPolicies(props, grid_config, (PolicyEnumeratorPayload)sc_payload,
							this.add_freerider); // adds all the policies

		sc.loadGridStrategyConfiguration(props);
	}
	
	public static void main(String[] args) {

		try {
			// Generate scenarii for given Scenario & JAR
			ScenarioSetGenerator.run(new PolicyEnumerator(args));
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			// The exit status is 0 on success; a failure exits with status 1 from the catch block.
			System.exit(0);
		}
	}

	/**
	 * Returns true only when two rules hold. The six dimensions sn, cn, ss, cs, ba and sf must
	 * agree on bartering, and local scheduling must be preemptive exactly when at least one of the
	 * running and waiting preemption policies is. ls, rp and wp take no part in the bartering
	 * test. A missing policy throws instead of returning false.
	 */
	private static boolean canAddStrategyPolicies(/*@non_null*/ PolicyEnumeratorPayload sc_payload)
	throws GridException {

		if(sc_payload==null) {
			throw new GridException("canAddStrategyPolicies(): illegal Scenario payload");
		}

		final BarteringAccountantType ba = sc_payload.getBarteringAccountantType();
		final ConsumptionNegotiationType cn = sc_payload.getConsumptionNegotiationType();
		final SupplyingNegotiationType sn = sc_payload.getSupplyingNegotiationType();
		final LocalSchedulingType ls = sc_payload.getLocalSchedulingType();
		final SupplyingRunningPreemptionType rp = sc_payload.getSupplyingRunningPreemptionType();
		final SupplyingWaitingPreemptionType wp = sc_payload.getSupplyingWaitingPreemptionType();
		final SupplyingFilteringType sf = sc_payload.getSupplyingFilteringType();
		final ConsumptionSchedulingType cs = sc_payload.getConsumptionSchedulingType();
		final SupplyingSchedulingType ss = sc_payload.getSupplyingSchedulingType();

		if( ba == null ||
			cn == null ||
			sn == null ||
			ls == null ||
			rp == null ||
			wp == null ||
			sf == null ||
			cs == null ||
			ss == null ) {
			throw new GridException("canAddStrategyPolicies(): illegal parameter");
		}

		// Policies must be either all bartering or all non-bartering
		if( (!sn.isBarteringStrategy() &&
			!cn.isBarteringStrategy() &&
			!ss.isBarteringStrategy() &&
			!cs.isBarteringStrategy() &&
			!ba.isBarteringStrategy() &&
			!sf.isBarteringStrategy() )	||
			(sn.isBarteringStrategy() &&
			cn.isBarteringStrategy() &&
			ss.isBarteringStrategy() &&
			cs.isBarteringStrategy() &&
			ba.isBarteringStrategy() &&
			sf.isBarteringStrategy() )	) {

		} else {
			return false;
		}

		// Local scheduling must support theft if a theft-compliant preemption
		// strategy is to be used
		if( !ls.isPreemptionStrategy() &&
			(rp.isPreemptionStrategy() || wp.isPreemptionStrategy())) {
			return false;
		}
		if( ls.isPreemptionStrategy() &&
			!rp.isPreemptionStrategy() &&
			!wp.isPreemptionStrategy()) {
			return false;
		}
		
		return true;		
	}
	
	private static void addStrategyPolicies(Properties props, GridConfiguration grid_config,
	PolicyEnumeratorPayload sc_payload, boolean add_freerider)
	throws GridException {

		if(props==null) {
			throw new GridException("addStrategyPolicies(): illegal Properties");
		}
		if(grid_config==null) {
			throw new GridException("addStrategyPolicies(): illegal Grid configuration");
		}
		if(sc_payload==null) {
			throw new GridException("addStrategyPolicies(): illegal Scenario payload");
		}

		final BarteringAccountantType ba = sc_payload.getBarteringAccountantType();
		final ConsumptionNegotiationType cn = sc_payload.getConsumptionNegotiationType();
		final SupplyingNegotiationType sn = sc_payload.getSupplyingNegotiationType();
		final LocalSchedulingType ls = sc_payload.getLocalSchedulingType();
		final SupplyingRunningPreemptionType rp = sc_payload.getSupplyingRunningPreemptionType();
		final SupplyingWaitingPreemptionType wp = sc_payload.getSupplyingWaitingPreemptionType();
		final SupplyingFilteringType sf = sc_payload.getSupplyingFilteringType();
		final ConsumptionSchedulingType cs = sc_payload.getConsumptionSchedulingType();
		final SupplyingSchedulingType ss = sc_payload.getSupplyingSchedulingType();

		if( ba == null ||
			cn == null ||
			sn == null ||
			ls == null ||
			rp == null ||
			wp == null ||
			sf == null ||
			cs == null ||
			ss == null ) {
			throw new GridException("addStrategyPolicies(): illegal parameter");
		}

		// Each of the nine policy labels gets one call with the constant's enum name as value and
		// the peer-group count from the grid configuration.
		int group_count = grid_config.PEER_GROUPS();
		CommonStringHandling.setGroupProperty(props, BarteringAccountantType.getPDPLabel(), ba.name(), group_count);
		CommonStringHandling.setGroupProperty(props, SupplyingNegotiationType.getPDPLabel(), sn.name(), group_count);
		CommonStringHandling.setGroupProperty(props, ConsumptionNegotiationType.getPDPLabel(), cn.name(), group_count);
		CommonStringHandling.setGroupProperty(props, LocalSchedulingType.getPDPLabel(), ls.name(), group_count);
		CommonStringHandling.setGroupProperty(props, SupplyingRunningPreemptionType.getPDPLabel(), rp.name(), group_count);
		CommonStringHandling.setGroupProperty(props, SupplyingWaitingPreemptionType.getPDPLabel(), wp.name(), group_count);
		CommonStringHandling.setGroupProperty(props, SupplyingFilteringType.getPDPLabel(), sf.name(), group_count);
		CommonStringHandling.setGroupProperty(props, SupplyingSchedulingType.getPDPLabel(), ss.name(), group_count);
		CommonStringHandling.setGroupProperty(props, ConsumptionSchedulingType.getPDPLabel(), cs.name(), group_count);
		
		// In free-rider mode, the five supplying-side labels get a second call through the
		// overload that takes both the chosen policy name and a fixed policy name. The accounting,
		// consumption and local-scheduling labels get no such second call.
		if( add_freerider == true ) {
			CommonStringHandling.setGroupProperty(props, SupplyingNegotiationType.getPDPLabel(),      sn.name(), "NoSupplyingNegotiation", group_count);
			CommonStringHandling.setGroupProperty(props, SupplyingRunningPreemptionType.getPDPLabel(), rp.name(), "FullCancellation", group_count);
			CommonStringHandling.setGroupProperty(props, SupplyingWaitingPreemptionType.getPDPLabel(), wp.name(), "FullWaitingPreemption", group_count);
			CommonStringHandling.setGroupProperty(props, SupplyingFilteringType.getPDPLabel(),         sf.name(), "NoSupplyingFiltering", group_count);
			CommonStringHandling.setGroupProperty(props, SupplyingSchedulingType.getPDPLabel(),        ss.name(), "NoSupplyingScheduling", group_count);
		}
	}

	/**
	 * Copies eleven named strategy parameters from the given configuration into props, so the
	 * props later passed to loadGridStrategyConfiguration carry them alongside the policies.
	 * Unlike the policy calls, these calls pass no group count.
	 */
	private static void addStrategyParameters(Properties props,
	/*@non_null*/ GridStrategyConfiguration grid_strategy_config)
	throws GridException {
		
		if(props==null) {
			throw new GridException("addStrategyParameters(): illegal Properties");
		}
		if(grid_strategy_config==null) {
			throw new GridException("addStrategyParameters(): illegal Grid strategy configuration");
		}

		// All strategy parameters are set, whatever policies are selected

		CommonStringHandling.setGroupProperty(props, "REQUESTORS_COUNT_THRESHOLD",
		grid_strategy_config.REQUESTORS_COUNT_THRESHOLD());

		CommonStringHandling.setGroupProperty(props, "REQUESTORS_TIME_THRESHOLD",
		grid_strategy_config.REQUESTORS_TIME_THRESHOLD());

		CommonStringHandling.setGroupProperty(props, "GRANTORS_COUNT_THRESHOLD",
		grid_strategy_config.GRANTORS_COUNT_THRESHOLD());

		CommonStringHandling.setGroupProperty(props, "GRANTORS_TIME_THRESHOLD",
		grid_strategy_config.GRANTORS_TIME_THRESHOLD());

		CommonStringHandling.setGroupProperty(props, "REQUEST_SUPPLYING_TIME_THRESHOLD",
		grid_strategy_config.REQUEST_SUPPLYING_TIME_THRESHOLD());

		CommonStringHandling.setGroupProperty(props, "LOCAL_Q_LEN_PREEMPTION_THRESHOLD",
		grid_strategy_config.LOCAL_Q_LEN_PREEMPTION_THRESHOLD());

		CommonStringHandling.setGroupProperty(props, "PEER_Q_FILTERING_THRESHOLD",
		grid_strategy_config.PEER_Q_FILTERING_THRESHOLD());

		CommonStringHandling.setGroupProperty(props, "CONSUMPTION_TIMEOUT",
		grid_strategy_config.CONSUMPTION_TIMEOUT());

		CommonStringHandling.setGroupProperty(props, "PEER_PSUFFERAGE",
		grid_strategy_config.PEER_PSUFFERAGE());

		CommonStringHandling.setGroupProperty(props, "DO_CONSUMPTION_BLACKLIST",
		grid_strategy_config.DO_CONSUMPTION_BLACKLIST());

		CommonStringHandling.setGroupProperty(props, "CONSUMPTION_BLACKLIST_PROBA",
		grid_strategy_config.CONSUMPTION_BLACKLIST_PROBA());
	}
	
	/*@non_null*/ private final String scenario_complete_filename;
	/*@non_null*/ private final String scenario_filename;
	/*@non_null*/ private final String scenario_base_name;
	/*@non_null*/ private final String jar_complete_filename;
	/*@nullable*/ private final String main_class;
	/**
	 * Fixed at construction and passed on each updateScenario call, so either all generated
	 * scenarios get the free-rider settings or none do.
	 */
	private final boolean add_freerider;
	/*@non_null*/ private final Scenario base_sc;
	/**
	 * Set once from the policy count, independent of which combinations pass the filter.
	 */
	private final int expected_sc_count;
	private int generated_sc_count;	// counts # generated scenarii
	/*@non_null*/ private final Set<String> gen_scenarii_filenames;
	/*@non_null*/ private final JDFWriterFactory jdfwf;
	/**
	 * Always at least 1; the constructor throws otherwise.
	 */
	private final int bucket_count;
}
