package lbg.peer.register.learning.db;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import lbg.LightweightBarteringGrid;
import lbg.peer.ExampleGrid;
import lbg.peer.Peer;
import lbg.peer.core.qms.RequestType;
import lbg.peer.register.PeerProfile;
import lbg.task.Task;
import lbg.task.TaskOutcome;

/**
 * A Peer's interactions data base predicts success with no history, and learns from the
 * outcomes reported through the contexts it made which Tasks that Peer tends to fail.
 */
public class TaskSchedulingContextTest {

	private PeerProfile peer01;

	@Before
	public void profileOfPeer01() throws Exception {
		Peer peer00 = ExampleGrid.peers(ExampleGrid.scenario())[0];
		peer00.register().checkProfile("peer01");
		peer01 = peer00.register().getProfile("peer01");
	}

	@Test
	public void predictsSuccessWithoutHistory() throws Exception {
		Task t = ExampleGrid.task("peer00", 0, 60);
		assertEquals(TaskOutcome.TASK_SUCCESS, peer01.createConsumptionTaskSchedulingContext(t).predictedTaskOutcome());
	}

	@Test
	public void learnsThatShortTasksFailAndLongOnesComplete() throws Exception {
		int id = 0;
		// three short Tasks preempted (never completed), four long ones completed
		for (int i = 0; i < 3; i++) {
			Task t = ExampleGrid.task("peer00", id++, 60);
			TaskSchedulingContext tsc = peer01.createConsumptionTaskSchedulingContext(t);
			LightweightBarteringGrid.setTime(50);
			tsc.setOutcome(t, 10, RequestType.CONSUMPTION_TASK);
		}
		for (int i = 0; i < 4; i++) {
			Task t = ExampleGrid.task("peer00", id++, 6000);
			TaskSchedulingContext tsc = peer01.createConsumptionTaskSchedulingContext(t);
			t.flagAsCompleted("peer01", 10, ExampleGrid.result("peer00"), new byte[0], 1);
			tsc.setOutcome(t, 10, RequestType.CONSUMPTION_TASK);
		}
		assertEquals(TaskOutcome.TASK_FAILURE, peer01.createConsumptionTaskSchedulingContext(ExampleGrid.task("peer00", id++, 70)).predictedTaskOutcome());
		assertEquals(TaskOutcome.TASK_SUCCESS, peer01.createConsumptionTaskSchedulingContext(ExampleGrid.task("peer00", id++, 5000)).predictedTaskOutcome());
		// supplying interactions are kept apart
		assertEquals(TaskOutcome.TASK_SUCCESS, peer01.createSupplyingTaskSchedulingContext(ExampleGrid.task("peer01", id++, 70)).predictedTaskOutcome());
	}
}
