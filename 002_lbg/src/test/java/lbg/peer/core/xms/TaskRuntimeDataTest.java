/*
 * Checks that TaskRuntimeData entries sort in a TreeSet by absolute deadline (simulated now plus
 * timeout), with ties broken by job id and then Task id. It also checks that two supplying entries
 * of different consumers with equal ids and deadlines are both kept. Setup switches the grid to
 * simulated time 100, and teardown restores the previous mode. Entries come from
 * TaskRuntimeDataFactory constants looked up by name.
 */
package lbg.peer.core.xms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;
import lbg.peer.service.ExternalPeerHandle;
import lbg.protocol.data.GridData;
import lbg.task.Task;

/**
 * The deadline order of running Tasks, as RunningTaskManager keeps it in a TreeSet.
 */
public class TaskRuntimeDataTest {

	/**
	 * Mode found before the test, put back in restoreMode so later tests in the same JVM do not
	 * inherit simulation mode.
	 */
	private VirtualizationLevel saved_mode;

	@Before
	public void simulatedClock() throws GridException {
		saved_mode = LightweightBarteringGrid.getMode();
		// Simulation mode makes setTime drive the clock, so deadlines are exact: at time 100 a
		// timeout of 20 gives 120.
		LightweightBarteringGrid.setMode(VirtualizationLevel.SIM_MODE);
		LightweightBarteringGrid.setTime(100);
	}

	@After
	public void restoreMode() {
		LightweightBarteringGrid.setMode(saved_mode);
	}

	private static Task task(String consumer, int job, int id) throws GridException {
		// Only consumer, job id and Task id vary; everything else is empty or fixed, so the
		// ordering can only tie on these.
		return new Task(consumer, job, 0, id, new byte[0][], new String[0], "", new Object[0], new GridData[0][], 1L);
	}

	@Test
	public void earliestDeadlineFirstAndTaskOrderOnTies() throws Exception {
		TaskRuntimeDataFactory f = TaskRuntimeDataFactory.valueOf("LocalTaskRuntimeData");
		// Deadlines are late 150, both ties 150 and early 120; the shuffled insertion order means
		// the sorted order comes from the comparison alone.
		TaskRuntimeData late = f.createTaskRuntimeData(task("p", 0, 0), 50, null, "p", false);
		TaskRuntimeData tie_second = f.createTaskRuntimeData(task("p", 1, 1), 50, null, "p", false);
		TaskRuntimeData tie_first = f.createTaskRuntimeData(task("p", 1, 0), 50, null, "p", false);
		TaskRuntimeData early = f.createTaskRuntimeData(task("p", 9, 9), 20, null, "p", false);
		TreeSet<TaskRuntimeData> set = new TreeSet<TaskRuntimeData>(Arrays.asList(late, tie_second, tie_first, early));

		// Early (120) leads; of the three at 150, late has job 0 and precedes job 1, whose Task 0
		// precedes Task 1.
		assertEquals(Arrays.asList(early, late, tie_first, tie_second), Arrays.asList(set.toArray()));
		assertEquals(120, early.getTimeOut());

		// a new deadline counts from now; the manager re-inserts the entry around the call
		set.remove(early);
		// The entry is removed before its key changes, since a TreeSet cannot find or reorder an
		// element whose ordering changed in place; 110 + 100 = 210 passes every 150.
		LightweightBarteringGrid.setTime(110);
		early.setTimeOut(100);
		set.add(early);
		assertSame(early, set.last());
	}

	@Test
	public void supplyingTasksOfTwoConsumersWithEqualIdsAndDeadlinesStayApart() throws Exception {
		// Handle that answers null to every call; only its identity is checked.
		ExternalPeerHandle consumer = (ExternalPeerHandle) Proxy.newProxyInstance(
				ExternalPeerHandle.class.getClassLoader(), new Class<?>[] { ExternalPeerHandle.class },
				(proxy, method, args) -> null);
		TaskRuntimeDataFactory f = TaskRuntimeDataFactory.valueOf("SupplyingTaskRuntimeData");
		TreeSet<TaskRuntimeData> set = new TreeSet<TaskRuntimeData>();
		// Both Tasks have job 0, Task 0 and deadline 130, so the second add returns true only if
		// the consumer id separates them.
		assertTrue(set.add(f.createTaskRuntimeData(task("c1", 0, 0), 30, consumer, "s", true)));
		assertTrue(set.add(f.createTaskRuntimeData(task("c2", 0, 0), 30, consumer, "s", true)));
		assertEquals(2, set.size());
		assertSame(consumer, set.first().getPeerHandle());
	}
}
