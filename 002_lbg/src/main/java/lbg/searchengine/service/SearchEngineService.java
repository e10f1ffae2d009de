package lbg.searchengine.service;

import lbg.common.exception.GridException;

/**
 * Through the SearchEngineService, a Search Engine Server is shared by means of
 * Search Engine Handles by a uniform interface.
 */
public interface SearchEngineService extends SearchEngineHandle {

	/**
	 * Creates a handle to this service
	 * 
	 * @return a SearchEngineHandle bound to the service
	 * @throws GridException
	 *             if the handle cannot be built
	 */
	public SearchEngineHandle createHandle() throws GridException;
}
