package lbg.searchengine.service;

import java.io.Serializable;

import lbg.common.exception.GridException;
import lbg.common.net.CommonNetHandling;
import lbg.peer.service.ExternalPeerHandle;
import lbg.protocol.rpc.RemoteCall;
import lbg.searchengine.SearchEngineResponse;

/**
 * Handle of a live Search Engine: peers hold it and reach the engine through RPC.
 * Since search engine handles serve as remote references, this
 * class is <code>Serializable</code>.
 */
public class LiveSearchEngineHandle implements SearchEngineHandle, Serializable {

	static final long serialVersionUID = 4718604535419822614L;

	/** search engine id */
	private final String id;

	/** search engine host */
	private final String host;

	/** search engine port */
	private final int port;

	/**
	 * Class constructor.
	 * @param id the search engine identifier
	 * @param se_host the search engine hostname
	 * @param se_port port of the search engine's server
	 */
	public LiveSearchEngineHandle(String id, String se_host, int se_port) throws GridException {
		if( id == null || se_host == null || ! CommonNetHandling.isValidPort(se_port) )
			throw new GridException("LiveSearchEngineHandle(): illegal parameters");
		this.id = id;
		host = se_host;
		port = se_port;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[LiveSearchEngineHandle ");
		sb.append(id);
		sb.append("] at ");
		sb.append(host);
		sb.append(":");
		sb.append(port);
		return sb.toString();
	}

	/** @see SearchEngineHandle#id() */
	public String id() {
		return id;
	}

	/**
	 * Fire-and-forget: the peer calls it while its own daemon does not accept yet,
	 * and the engine calls that peer back before answering.
	 * @see SearchEngineHandle#add(ExternalPeerHandle)
	 */
	public void add(ExternalPeerHandle h) throws GridException {
		if( h == null )
			throw new GridException("add: null handle");
		RemoteCall rc = new RemoteCall(
				RemoteCall.CallType.SEARCH,
				"add",
				new Class[] {ExternalPeerHandle.class},
				new Object[] {h});
		rc.send(host, port, false);
	}

	/** @see SearchEngineHandle#getHandles() */
	public SearchEngineResponse getHandles() throws GridException {
		RemoteCall rc = new RemoteCall(
				RemoteCall.CallType.SEARCH,
				"getHandles",
				new Class[0],
				new Object[0]);
		return toResponse(rc.send(host, port, true));
	}

	/** @see SearchEngineHandle#getHandles(long) */
	public SearchEngineResponse getHandles(long since) throws GridException {
		RemoteCall rc = new RemoteCall(
				RemoteCall.CallType.SEARCH,
				"getHandles",
				new Class[] {long.class},
				new Object[] {Long.valueOf(since)});
		return toResponse(rc.send(host, port, true));
	}

	private SearchEngineResponse toResponse(Object ret) throws GridException {
		if( ! (ret instanceof SearchEngineResponse) )
			throw new GridException("Search engine " + id + " didn't provide a valid response");
		return (SearchEngineResponse) ret;
	}

}
