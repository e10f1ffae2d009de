package lbg.searchengine.service;

import lbg.common.exception.GridException;
import lbg.peer.service.ExternalPeerHandle;
import lbg.searchengine.SearchEngineResponse;
import lbg.searchengine.SearchEngineServer;

/**
 * This class implements the search engine service for live mode,
 *  forwarding the calls received through RPC to the owner server.
 *
 * <br>The RPC daemon finds the called methods among the ones declared
 *  here, with the exact parameter types {@link LiveSearchEngineHandle}
 *  sends. A single {@link LiveSearchEngineHandle} is created and
 *  returned on every request.
 */
public class LiveSearchEngineService implements SearchEngineService {

	/** the search engine server which this service is created for */
	private final SearchEngineServer owner_server;

	/** the handle of this service together with its owner */
	private final SearchEngineHandle self_handle;

	/**
	 * Class constructor; should be used only if
	 *  LBG is run in live mode.
	 */
	protected LiveSearchEngineService(SearchEngineServer owner_server) throws GridException {
		if( owner_server == null )
			throw new GridException("LiveSearchEngineService(): illegal owner server");
		this.owner_server = owner_server;
		self_handle = new LiveSearchEngineHandle(owner_server.id, owner_server.hostname, owner_server.port);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[LiveSearchEngineService ");
		sb.append(owner_server.id);
		sb.append("]");
		return sb.toString();
	}

	/** @see SearchEngineService#createHandle() */
	public SearchEngineHandle createHandle() throws GridException {
		return self_handle;
	}

	/** @see SearchEngineHandle#id() */
	public String id() {
		return owner_server.id;
	}

	/** @see SearchEngineHandle#add(ExternalPeerHandle) */
	public void add(ExternalPeerHandle h) throws GridException {
		owner_server.add(h);
	}

	/** @see SearchEngineHandle#getHandles() */
	public SearchEngineResponse getHandles() throws GridException {
		return owner_server.getHandles();
	}

	/** @see SearchEngineHandle#getHandles(long) */
	public SearchEngineResponse getHandles(long since) throws GridException {
		return owner_server.getHandles(since);
	}

}
