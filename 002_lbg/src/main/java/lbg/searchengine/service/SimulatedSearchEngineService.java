package lbg.searchengine.service;

import lbg.common.exception.GridException;
import lbg.peer.service.ExternalPeerHandle;
import lbg.searchengine.SearchEngineResponse;
import lbg.searchengine.SimulatedSearchEngineServer;

/**
 * There are several Search Engine Service implementations. This one is
 * intended to be used in simulations only: it forwards every call in-process
 * to the owner SimulatedSearchEngineServer, and is its own handle.
 */
public class SimulatedSearchEngineService implements SearchEngineService {
	/* Search Engine Server to manipulate */
	private final SimulatedSearchEngineServer server;

	/**
	 * Protected constructor
	 * 
	 * @param server
	 *            the SimulatedSearchEngineServer that is owner of this service
	 * @throws GridException
	 *             if the server is null
	 */
	protected SimulatedSearchEngineService(final SimulatedSearchEngineServer server) throws GridException {
		/* Sanity checks */
		if (server == null)
			throw new GridException("SimulatedSearchEngineService(): illegal owner server");

		/* Assignments */
		this.server = server;
	}

	/**
	 * Build a String representation of it
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[SimulatedSearchEngineService ");
		sb.append(this.server.id);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * In simulation no serialization is involved, so the service is its own handle
	 */
	public SearchEngineHandle createHandle() throws GridException {
		return this;
	}

	/**
	 * Getter
	 * 
	 * @return the Search Engine id
	 */
	public String id() {
		return this.server.id;
	}

	/**
	 * Index a Peer in the owner server
	 */
	public void add(ExternalPeerHandle h) throws GridException {
		/* Sanity checks */
		if (h == null)
			throw new GridException("add(): illegal Peer Handle");
		this.server.add(h);
	}

	/**
	 * All the handles of the owner server
	 */
	public SearchEngineResponse getHandles() throws GridException {
		return this.server.getHandles();
	}

	/**
	 * The handles indexed by the owner server at or after since
	 */
	public SearchEngineResponse getHandles(long since) throws GridException {
		return this.server.getHandles(since);
	}
}
