package lbg.peer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

import lbg.peer.ExampleGrid;
import lbg.peer.Peer;
import lbg.peer.core.qms.prequeue.ConsumptionTaskID;
import lbg.task.Task;

public class SimulatedWithCloningPeerServiceTest {

	/**
	 * The supplier numbers the Supplying Task it queues in its own space, and answers with those
	 * numbers. With cloning it numbers its copy: the consumer's Task keeps its unset ids.
	 */
	@Test
	public void supplierQueuesACopyOfTheConsumersTask() throws Exception {
		Properties props = ExampleGrid.scenario();
		props.setProperty("CLONE_SIMULATED_TRANSFERRED_OBJECTS", "true");
		Peer[] peers = ExampleGrid.peers(props);
		ExternalPeerHandle supplier = (ExternalPeerHandle) peers[1].service().createHandle();
		Task t = ExampleGrid.task(peers[0].id(), 0, 30);

		ConsumptionTaskID id = supplier.computeSupplyingTask(peers[0].id(), t);

		assertTrue("filtered out", id != null && id.job_id >= 0 && id.bot_id >= 0);
		assertEquals(-1, t.getSupplyingSpaceJobID());
		assertEquals(-1, t.getSupplyingSpaceBoTID());
	}
}
