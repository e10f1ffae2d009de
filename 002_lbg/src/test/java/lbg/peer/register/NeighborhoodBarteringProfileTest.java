package lbg.peer.register;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import lbg.LightweightBarteringGrid;
import lbg.peer.ExampleGrid;
import lbg.peer.Peer;
import lbg.peer.register.bartering.PeerBarteringProfile;
import lbg.task.Task;

/**
 * The neighbourhood profile forwards every account to the counterpart Peer's bartering profile,
 * the only way those profiles ever learn anything.
 */
public class NeighborhoodBarteringProfileTest {

	@Test
	public void accountsReachTheCounterpartPeerProfile() throws Exception {
		Peer peer00 = ExampleGrid.peers(ExampleGrid.scenario())[0];
		PeerRegister register = peer00.register();
		register.checkProfile("peer01");
		NeighborhoodBarteringProfile nbp = register.getNeighborhoodBarteringProfile();
		PeerBarteringProfile peer01 = register.getProfile("peer01").getBarteringProfile();

		// peer00 supplies a Task of peer01: 60 s on a Resource of power 3
		nbp.accountSupplyingCompletion(ExampleGrid.completedTask("peer01", 0, 180, "peer00", 40, 100, 3), 40);
		assertEquals(1, peer01.getTotalCompletedSupplyingTasks());
		assertEquals(60.0, peer01.getTotalSuppliedFavors(), 0.0);
		assertEquals(60.0, nbp.estimateSupplyingTaskRuntime(), 0.0);

		// peer01 runs a Task of peer00: 90 s on power 2; favor (OGTimeAccountant) is the runtime
		nbp.accountConsumptionCompletion(ExampleGrid.completedTask("peer00", 1, 180, "peer01", 100, 190, 2), 100);
		assertEquals(1, peer01.getTotalCompletedConsumptionTasks());
		assertEquals(90.0, peer01.getTotalConsumedFavors(), 0.0);
		assertEquals(90.0, peer01.getFavorsBalance(), 0.0);
		// gained 90*2 over donated 60*3
		assertEquals(1.0, nbp.getFavorRatio(), 1e-9);

		Task cancelled = ExampleGrid.task("peer00", 2, 180);
		LightweightBarteringGrid.setTime(250);
		nbp.accountConsumptionCancellation("peer01", cancelled, 200);
		nbp.accountSupplyingCancellation(ExampleGrid.task("peer01", 3, 180), 200);
		assertEquals(1, peer01.getTotalCancelledConsumptionTasks());
		assertEquals(1, peer01.getTotalCancelledSupplyingTasks());
		assertEquals(250, peer01.getMostRecentConsumptionTaskCancellationTime());
	}
}
