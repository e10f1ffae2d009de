/*
 * Checks that the text from Scenario.format parses back as properties with the same keys and
 * reformats identically, carrying the same simulation seed. Also checks that an over-long group
 * array makes construction throw a GridException mentioning a mismatch.
 */
package lbg.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Properties;

import org.junit.Test;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.peer.ExampleGrid;

public class ScenarioTest {

	@Test
	public void formatReadsBackAsTheSameScenario() throws Exception {
		Properties props = ExampleGrid.scenario();
		Scenario sc = new Scenario(props, "example-scenario.txt");

		Properties read_back = new Properties();
		// format must produce text that Properties.load accepts.
		read_back.load(new StringReader(sc.format()));

		assertEquals(props.keySet(), read_back.keySet());
		Scenario sc2 = new Scenario(read_back, "copy.txt");
		assertEquals(sc.format(), sc2.format());
		assertEquals(sc.getRandomizerConfiguration().SIMULATION_SEED(), sc2.getRandomizerConfiguration().SIMULATION_SEED());
	}

	@Test
	public void aLongerGroupArrayIsRefusedAsAMismatch() throws Exception {
		LightweightBarteringGrid.setMode(VirtualizationLevel.SIM_MODE);
		Properties props = ExampleGrid.scenario();
		// Three entries make this array longer than the scenario's other group arrays, so
		// construction must throw before fail() is reached.
		props.setProperty("PEER_POWER", "{ 12, 8, 0 }");
		try {
			new Scenario(props, "mismatch.txt");
			fail();
		} catch (GridException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("mismatch"));
		}
	}
}
