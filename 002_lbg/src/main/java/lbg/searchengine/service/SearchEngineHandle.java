package lbg.searchengine.service;

import lbg.common.exception.GridException;
import lbg.peer.service.ExternalPeerHandle;
import lbg.searchengine.SearchEngineResponse;

/**
 * A SearchEngineHandle is the token through which Peers reach a Search Engine:
 * they register themselves and fetch the Peer Handles it indexes.
 */
public interface SearchEngineHandle {

	/**
	 * Getter
	 * 
	 * @return the Search Engine id; two handles with the same id reach the same engine
	 */
	public String id();

	/**
	 * Asks the Search Engine to index a Peer
	 * 
	 * @param h
	 *            the Peer Handle to index
	 * @throws GridException
	 *             if the handle is illegal or a communication error occurs
	 */
	public void add(ExternalPeerHandle h) throws GridException;

	/**
	 * Retrieves all the Peer Handles indexed by the Search Engine
	 * 
	 * @return the handles, stamped with the engine's time
	 * @throws GridException
	 *             if a communication error occurs
	 */
	public SearchEngineResponse getHandles() throws GridException;

	/**
	 * Retrieves the Peer Handles indexed at or after a given time
	 * 
	 * @param since
	 *            the timestamp of the previous response
	 * @return the handles, stamped with the engine's time
	 * @throws GridException
	 *             if a communication error occurs
	 */
	public SearchEngineResponse getHandles(long since) throws GridException;
}
