package lbg.peer.strategy.scheduling.filtering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import lbg.peer.ExampleGrid;
import lbg.peer.Peer;
import lbg.peer.core.qms.RequestContainer;
import lbg.peer.register.NeighborhoodBarteringProfile;
import lbg.peer.workflow.JobFactory;
import lbg.task.Task;

/**
 * Over its threshold (peer02 is given no Resource), a favors filter refuses a newcomer whose balance
 * does not beat the lowest-ranked consumer's balance, and leaves the waiting queue alone.
 * Waiting: peer00 (balance 10, ranked last, index 0) and peer01 (balance 20); the newcomer
 * peer03 has 5, above the lowest consumer's index but below its balance.
 */
public class FavorsSupplyingFilteringTest {

	private Peer peer02;

	@Before
	public void twoWaitingConsumers() throws Exception {
		Properties props = ExampleGrid.scenario();
		props.setProperty("PEER_POWER", "{ 12, 0 }");
		peer02 = ExampleGrid.peers(props)[2];
		NeighborhoodBarteringProfile nbp = peer02.register().getNeighborhoodBarteringProfile();
		int id = 0;
		for (String consumer : new String[] { "peer00", "peer01", "peer03" }) {
			peer02.register().checkProfile(consumer);
		}
		// favors balance = runtime of the Tasks peer02 consumed from each
		nbp.accountConsumptionCompletion(ExampleGrid.completedTask("peer02", id++, 60, "peer00", 1, 11, 1), 1);
		nbp.accountConsumptionCompletion(ExampleGrid.completedTask("peer02", id++, 60, "peer01", 1, 21, 1), 1);
		nbp.accountConsumptionCompletion(ExampleGrid.completedTask("peer02", id++, 60, "peer03", 1, 6, 1), 1);

		JobFactory jf = new JobFactory(peer02.id(), false);
		for (String consumer : new String[] { "peer00", "peer01" }) {
			peer02.qms().queueSupplyingJob(jf.createSupplyingJob(ExampleGrid.task(consumer, 0, 60)), consumer);
		}
	}

	@Test
	public void relaxedFilterComparesBalancesNotIndexes() throws Exception {
		Task incoming = ExampleGrid.task("peer03", 0, 60);
		assertTrue(new RelaxedFavorsSupplyingFiltering(peer02).filterOutSupplyingTask(incoming));
		assertEquals(2, peer02.qms().countWaitingSupplyingTasks());
	}

	@Test
	public void relaxedFilterRefusesWhenNoConsumerWaits() throws Exception {
		Properties props = ExampleGrid.scenario();
		props.setProperty("PEER_POWER", "{ 12, 0 }");
		Peer idle = ExampleGrid.peers(props)[2];
		idle.register().checkProfile("peer03");
		assertTrue(new RelaxedFavorsSupplyingFiltering(idle).filterOutSupplyingTask(ExampleGrid.task("peer03", 0, 60)));
	}

	@Test
	public void endedSupplyingTasksFreeTheirConsumers() throws Exception {
		RequestContainer completed = peer02.qms().scheduleFirstSupplyingTask();
		RequestContainer cancelled = peer02.qms().scheduleFirstSupplyingTask();
		assertEquals(2, peer02.qms().getRunningConsumers().length);
		peer02.qms().dequeueCompletedSupplyingTask(completed.getTask(), 0, 0);
		peer02.qms().dequeueCancelledSupplyingTask(cancelled.getTask(), 0);
		assertEquals(0, peer02.qms().getRunningConsumers().length);
	}

	@Test
	public void strictFilterComparesBalancesNotIndexes() throws Exception {
		Task incoming = ExampleGrid.task("peer03", 0, 60);
		assertTrue(new StrictFavorsSupplyingFiltering(peer02).filterOutSupplyingTask(incoming));
		assertEquals(2, peer02.qms().countWaitingSupplyingTasks());
	}
}
