package lbg.resource.service;

import lbg.common.exception.GridException;
import lbg.protocol.data.GridData;
import lbg.task.Task;

/**
 * Abstract representation of a Resource handle that delivers the same
 * interface for both, simulation and live mode.
 * It is shared by the ResourceService and the ResourceHandle.
 */
public interface AbstractResourceHandle {
	public String id();

	public int cacheCapacity();

	public boolean idle();
	
	public boolean isAlive();

	@Deprecated
	public Task runningTask();

	/**
	 * Returns false when the working set is refused; in the shown service implementations the task
	 * is then not started.
	 */
	public boolean setWorkingSet(GridData[][] working_set) throws GridException;
	
	public boolean runTask(Task t, GridData[][] working_set) throws GridException;
	
	public void cancelTask() throws GridException;
	
	/**
	 * Live handles return -1 when the start time cannot be retrieved.
	 */
	public long taskStartTime();
}
