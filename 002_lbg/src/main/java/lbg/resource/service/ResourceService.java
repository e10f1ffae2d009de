package lbg.resource.service;

import lbg.common.exception.GridException;

/**
 * Through the ResourceService, the Resource state is shared by means of
 * Resource Handles by a uniform interface.
 */
public interface ResourceService extends AbstractResourceHandle {
	/**
	 * Live services return one shared handle; simulated services build a new one on each call.
	 */
	public ResourceHandle createHandle() throws GridException;
}
