/*
 * Exercises Task under the simulated clock. A serialized copy of a Task cached in a BoT is matched
 * back to that cached instance when it is preempted or completed. flagAsCompleted is the only call
 * shown that produces an output; cancellation and preemption leave it null. Natural order,
 * LocalTaskComparator and SupplyingTaskComparator sort Tasks by their id chains. Each test starts
 * in SIM_MODE at time 100 and restores the previous mode afterwards, so time moves only when a
 * test calls setTime.
 */
package lbg.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.peer.core.qms.RequestContainer;
import lbg.peer.workflow.BoT;
import lbg.protocol.data.GridData;
import lbg.protocol.data.InlineGridData;
import lbg.protocol.data.MetaGridData;

/**
 * The Task rules the peer relies on: a returning replica finds its cached twin, completion is the
 * only way to an output, and the orders of Tasks.
 */
public class TaskTest {

	private VirtualizationLevel saved_mode;

	@Before
	public void simulatedClock() throws GridException {
		// The mode in force before the test is saved so restoreMode can put it back; the clock
		// time is not restored.
		saved_mode = LightweightBarteringGrid.getMode();
		LightweightBarteringGrid.setMode(VirtualizationLevel.SIM_MODE);
		LightweightBarteringGrid.setTime(100);
	}

	@After
	public void restoreMode() {
		LightweightBarteringGrid.setMode(saved_mode);
	}

	static Task task(String consumer, int job, int bot, int id) throws GridException {
		// One row of three data slots, the first two null and the third an inline input whose id
		// depends on the task id.
		GridData[][] data = { { null, null, new InlineGridData("in-" + id, new byte[] { 1, 2, 3 }) } };
		return new Task(consumer, job, bot, id, new byte[0][], new String[0], "", new Object[] { "1" }, data, 10L);
	}

	/**
	 * A serialization round trip gives a distinct object, the way a replica comes back from a
	 * resource, so the BoT must match it by its ids and not by reference.
	 */
	private static Task replicaOf(Task t) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(t);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (Task) in.readObject();
		}
	}

	@Test
	public void serializedReplicaFindsItsCachedTwinInBoT() throws Exception {
		BoT bot = new BoT(3, 7, new Task[] { task("p", 3, 7, 0), task("p", 3, 7, 1) }, new MetaGridData[0], false);

		// preempted on a resource: the replica's count reaches the cached Task
		RequestContainer rc = bot.selectFirstLocalTask();
		Task cached = rc.getTask();
		Task replica = replicaOf(cached);
		assertNotSame(cached, replica);
		// Only the copy is preempted; the count of 1 on the cached Task shows that
		// flagTaskAsUnscheduled carried it over.
		replica.flagAsPreempted();
		assertSame(rc, bot.flagTaskAsUnscheduled(replica, true));
		assertEquals(1, cached.getPreemptionCount());

		// run again and completed
		rc = bot.selectFirstLocalTask();
		assertSame(cached, rc.getTask());
		replica = replicaOf(cached);
		// With the clock at 105 and 100 passed to flagAsCompleted, runtime() is asserted to be 5.
		LightweightBarteringGrid.setTime(105);
		replica.flagAsCompleted("p", 100, new InlineGridData("out", "r".getBytes()), "log".getBytes(), 2);
		assertSame(rc, bot.flagTaskAsCompleted(replica));
		assertTrue(cached.isCompleted());
		assertEquals("out", cached.output().getOutputData().id);
		assertEquals(5, cached.output().runtime());
		// Completion keeps the preemption count recorded earlier.
		assertEquals(1, cached.getPreemptionCount());
		assertSame(cached, bot.completedTasks().next());
	}

	@Test
	public void completionSetsTheOutput() throws Exception {
		Task t = task("p", 0, 0, 0);
		// The start is set at time 100 and the clock moves to 104, so runtime() must be 4.
		t.setStartTime();
		LightweightBarteringGrid.setTime(104);
		t.flagAsCompleted("q", 100, new InlineGridData("out", new byte[0]), "log".getBytes(), 3);

		assertTrue(t.isCompleted());
		TaskOutput o = t.output();
		assertEquals("q", o.supplierID());
		// Supplier q differs from consumer p, so the output counts as a supplying task;
		// resourcePower is the last argument, 3.
		assertTrue(o.isSupplyingTask());
		assertFalse(o.isLocalTask());
		assertEquals(4, o.runtime());
		assertEquals(3, o.resourcePower());
		assertArrayEquals("log".getBytes(), o.getLog());

		Task local = task("p", 0, 0, 1);
		// Supplier p equals the consumer, so this output counts as local.
		local.flagAsCompleted("p", 104, new InlineGridData("out", new byte[0]), new byte[0], 1);
		assertTrue(local.output().isLocalTask());
	}

	@Test
	public void cancellationAndPreemptionDoNotComplete() throws Exception {
		Task t = task("p", 0, 0, 0);
		t.setStartTime();
		t.flagAsCancelled("q");
		// Preempting twice after cancelling brings the count to 2, and none of these calls yields
		// an output.
		t.flagAsPreempted();
		t.flagAsPreempted();
		assertFalse(t.isCompleted());
		assertNull(t.output());
		assertEquals(2, t.getPreemptionCount());
	}

	@Test
	public void localOrderIsConsumerThenJobBoTAndTaskIds() throws Exception {
		// Already in the required order: consumer first, then job, BoT and task id, so a/2/9/9
		// precedes every b.
		List<Task> expected = Arrays.asList(
				task("a", 2, 9, 9), task("b", 0, 0, 1), task("b", 0, 1, 0), task("b", 1, 0, 0), task("c", 0, 0, 0));
		// The reversed list is the starting point; both compareTo and LocalTaskComparator must
		// bring it back to expected.
		List<Task> by_task = new ArrayList<Task>(expected);
		Collections.reverse(by_task);
		List<Task> by_local = new ArrayList<Task>(by_task);
		Collections.sort(by_task);
		Collections.sort(by_local, LocalTaskComparator.getDefaultComparator());
		assertEquals(expected, by_task);
		assertEquals(expected, by_local);
		// Two separately built Tasks with equal ids compare as 0.
		assertEquals(0, LocalTaskComparator.getDefaultComparator().compare(task("b", 1, 0, 0), task("b", 1, 0, 0)));
	}

	@Test
	public void supplyingOrderIsSupplyingJobBoTThenTaskId() throws Exception {
		// different consumers, equal local ids: only the supplying-space ids tell them apart
		Task x = supplying("a", 5, 1), y = supplying("b", 5, 2), z = supplying("a", 6, 0);
		// w shares y's supplying ids 5/2 but has task id 1, so it sorts after y (task id 0) and
		// before z, whose job is 6.
		Task w = task("c", 9, 9, 1);
		w.setSupplyingSpaceJobID(5);
		w.setSupplyingSpaceBoTID(2);
		List<Task> l = new ArrayList<Task>(Arrays.asList(z, w, y, x));
		Collections.sort(l, SupplyingTaskComparator.getDefaultComparator());
		assertEquals(Arrays.asList(x, y, w, z), l);
		// The consumers differ but the supplying job, BoT and task id are equal, so the comparator
		// reports 0.
		assertEquals(0, SupplyingTaskComparator.getDefaultComparator().compare(x, supplying("b", 5, 1)));
	}

	private static Task supplying(String consumer, int job, int bot) throws GridException {
		// Local job, BoT and task ids are all 0, so only the supplying-space ids and the consumer
		// differ.
		Task t = task(consumer, 0, 0, 0);
		t.setSupplyingSpaceJobID(job);
		t.setSupplyingSpaceBoTID(bot);
		return t;
	}
}
