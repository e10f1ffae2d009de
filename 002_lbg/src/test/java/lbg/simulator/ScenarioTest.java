package lbg.simulator;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Properties;

import org.junit.Test;

import lbg.peer.ExampleGrid;

public class ScenarioTest {

	@Test
	public void formatReadsBackAsTheSameScenario() throws Exception {
		Properties props = ExampleGrid.scenario();
		Scenario sc = new Scenario(props, "example-scenario.txt");

		Properties read_back = new Properties();
		read_back.load(new StringReader(sc.format()));

		assertEquals(props.keySet(), read_back.keySet());
		Scenario sc2 = new Scenario(read_back, "copy.txt");
		assertEquals(sc.format(), sc2.format());
		assertEquals(sc.getRandomizerConfiguration().SIMULATION_SEED(), sc2.getRandomizerConfiguration().SIMULATION_SEED());
	}
}
