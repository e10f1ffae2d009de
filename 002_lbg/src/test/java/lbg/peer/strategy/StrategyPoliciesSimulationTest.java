/*
 * Makes one parameterized case per constant of the nine strategy enums. Each case edits the
 * example scenario, writes it to a temporary properties file and runs Simulator.main on that path
 * with standard output captured. The case passes if the log reports a successful end, never says
 * MISSING, includes the job completion time metric, and shows four agents whose submitted and
 * received Job counts match.
 */
package lbg.peer.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import lbg.peer.ExampleGrid;
import lbg.peer.strategy.accounting.BarteringAccountantType;
import lbg.peer.strategy.negotiation.ConsumptionNegotiationType;
import lbg.peer.strategy.negotiation.SupplyingNegotiationType;
import lbg.peer.strategy.scheduling.ConsumptionSchedulingType;
import lbg.peer.strategy.scheduling.LocalSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingFilteringType;
import lbg.peer.strategy.scheduling.SupplyingRunningPreemptionType;
import lbg.peer.strategy.scheduling.SupplyingSchedulingType;
import lbg.peer.strategy.scheduling.SupplyingWaitingPreemptionType;
import lbg.simulator.Simulator;

/**
 * Every constant of the nine strategy enums, swapped into the example scenario for both peer
 * groups (with the partners PolicyEnumerator's rules ask for: all six bartering policies
 * non-bartering together, a preemptive local scheduling with any preemption), simulates until
 * every submitted Job is received.
 */
@RunWith(Parameterized.class)
public class StrategyPoliciesSimulationTest {

	/**
	 * Property keys with no getPDPLabel accessor here, written out literally.
	 */
	private static final String ACCOUNTANT = "PEER_DEFAULT_ACCOUNTANT";
	private static final String LOCAL = "PEER_SCHEDULING_LOCAL_POLICY";
	private static final String RUNNING = "PEER_PREEMPTION_SUPPLYING_RUNNING_POLICY";
	private static final String WAITING = "PEER_PREEMPTION_SUPPLYING_WAITING_POLICY";

	/** The six bartering policy keys and their non-bartering constant. */
	private static final String[][] NON_BARTERING = {
		{ ACCOUNTANT, BarteringAccountantType.NoEvalAccountant.name() },
		{ SupplyingNegotiationType.getPDPLabel(), SupplyingNegotiationType.NoSupplyingNegotiation.name() },
		{ ConsumptionNegotiationType.getPDPLabel(), ConsumptionNegotiationType.NoConsumptionNegotiation.name() },
		{ SupplyingFilteringType.getPDPLabel(), SupplyingFilteringType.NoSupplyingFiltering.name() },
		{ SupplyingSchedulingType.getPDPLabel(), SupplyingSchedulingType.NoSupplyingScheduling.name() },
		{ ConsumptionSchedulingType.getPDPLabel(), ConsumptionSchedulingType.NoConsumptionScheduling.name() }
	};

	/**
	 * Each case is named key=constant. Rows hold the key, the constant, whether it is a bartering
	 * strategy, and whether it preempts.
	 */
	@Parameters(name = "{0}={1}")
	public static Collection<Object[]> constants() {
		List<Object[]> l = new ArrayList<Object[]>();
		for (BarteringAccountantType c : BarteringAccountantType.values())
			l.add(new Object[] { ACCOUNTANT, c.name(), c.isBarteringStrategy(), false });
		for (SupplyingNegotiationType c : SupplyingNegotiationType.values())
			l.add(new Object[] { SupplyingNegotiationType.getPDPLabel(), c.name(), c.isBarteringStrategy(), false });
		for (ConsumptionNegotiationType c : ConsumptionNegotiationType.values())
			l.add(new Object[] { ConsumptionNegotiationType.getPDPLabel(), c.name(), c.isBarteringStrategy(), false });
		// Local scheduling and both preemption rows are always marked bartering, so the
		// non-bartering set is never applied with them; their preemptive flag comes from the
		// constant.
		for (LocalSchedulingType c : LocalSchedulingType.values())
			l.add(new Object[] { LOCAL, c.name(), true, c.isPreemptionStrategy() });
		for (SupplyingRunningPreemptionType c : SupplyingRunningPreemptionType.values())
			l.add(new Object[] { RUNNING, c.name(), true, c.isPreemptionStrategy() });
		for (SupplyingWaitingPreemptionType c : SupplyingWaitingPreemptionType.values())
			l.add(new Object[] { WAITING, c.name(), true, c.isPreemptionStrategy() });
		for (SupplyingFilteringType c : SupplyingFilteringType.values())
			l.add(new Object[] { SupplyingFilteringType.getPDPLabel(), c.name(), c.isBarteringStrategy(), false });
		for (SupplyingSchedulingType c : SupplyingSchedulingType.values())
			l.add(new Object[] { SupplyingSchedulingType.getPDPLabel(), c.name(), c.isBarteringStrategy(), false });
		for (ConsumptionSchedulingType c : ConsumptionSchedulingType.values())
			l.add(new Object[] { ConsumptionSchedulingType.getPDPLabel(), c.name(), c.isBarteringStrategy(), false });
		return l;
	}

	private final String key;
	private final String constant;
	private final boolean bartering;
	private final boolean preemptive;

	public StrategyPoliciesSimulationTest(String key, String constant, boolean bartering, boolean preemptive) {
		this.key = key;
		this.constant = constant;
		this.bartering = bartering;
		this.preemptive = preemptive;
	}

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void everyJobIsReceived() throws Exception {
		Properties props = ExampleGrid.scenario();
		// A non-bartering constant runs with all six bartering keys switched to their
		// non-bartering constants, as the rules require these to be set together.
		if (!bartering) {
			for (String[] kv : NON_BARTERING)
				ExampleGrid.setForAllGroups(props, kv[0], kv[1]);
		}
		// A preemptive local scheduling gets FullPreemption as its running partner; a preemptive
		// preemption policy gets PreemptiveLocalScheduling as its local partner.
		if (preemptive) {
			if (key.equals(LOCAL))
				ExampleGrid.setForAllGroups(props, RUNNING, "FullPreemption");
			else
				ExampleGrid.setForAllGroups(props, LOCAL, "PreemptiveLocalScheduling");
		}
		// Set last, so the tested constant overrides any partner default written above for the
		// same key.
		ExampleGrid.setForAllGroups(props, key, constant);
		// Each case has its own temporary folder, deleted afterwards, so the file name cannot
		// clash.
		File scenario = dir.newFile(constant + ".txt");
		try (OutputStream os = new FileOutputStream(scenario)) {
			props.store(os, null);
		}

		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush sends every line to the buffer; the finally restores System.out even if the
		// simulation throws.
		System.setOut(new PrintStream(buf, true));
		try {
			Simulator.main(new String[] { scenario.getPath() });
		} finally {
			System.setOut(out);
		}
		String log = buf.toString();

		assertTrue(log, log.contains("[Simulation successfully ends"));
		assertFalse(log, log.contains("MISSING"));
		assertTrue(log, log.contains("grid.job_completion_time.mean"));
		// Group 1 is the submitted count and group 2 the received count; they are compared as
		// strings, with the whole match as the message.
		Matcher m = Pattern.compile("submitted (\\d+) Jobs, received (\\d+) completed Jobs").matcher(log);
		int agents = 0;
		while (m.find()) {
			assertEquals(m.group(0), m.group(1), m.group(2));
			agents++;
		}
		// The example scenario has four agents, so exactly four summary lines are expected.
		assertEquals(4, agents);
	}
}
