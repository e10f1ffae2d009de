package lbg.searchengine.service;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.searchengine.LiveSearchEngineServer;
import lbg.searchengine.SearchEngineServer;
import lbg.searchengine.SimulatedSearchEngineServer;

/**
 * Creates the SearchEngineService matching LBG's operation mode.
 */
public abstract class SearchEngineServiceFactory {

	/**
	 * Create an instance of the specialized version of the
	 * SearchEngineService that is related to LBG's operation mode.
	 * 
	 * @param server
	 *            the Search Engine Server that owns this service
	 * @return a specialized instance of type SearchEngineService
	 * @throws GridException
	 *             if the server does not match the mode, or the mode is unsupported
	 */
	public static SearchEngineService createSearchEngineService(SearchEngineServer server) throws GridException {
		switch (LightweightBarteringGrid.getMode()) {
			case LIVE_MODE:
				/* Sanity check */
				if (!(server instanceof LiveSearchEngineServer))
					throw new GridException("createSearchEngineService(): class mismatch");
				/* Create LiveSearchEngineService */
				return new LiveSearchEngineService(server);

			case SIM_MODE:
				/* Sanity check */
				if (!(server instanceof SimulatedSearchEngineServer))
					throw new GridException("createSearchEngineService(): class mismatch");
				/* Create SimulatedSearchEngineService */
				return new SimulatedSearchEngineService((SimulatedSearchEngineServer) server);

			default:
				throw new GridException("createSearchEngineService(): unsupported mode");
		}
	}
}
