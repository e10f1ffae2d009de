/*
 * Stand-in for outside code that no registry serves: the old Apache FtpServer API
 * (org.apache.ftpserver.*), written from the project's callers (RestrictedFtpServer,
 * RestrictedRequestHandler, EmbeddedFTPServer). Only the members they use.
 */
package org.apache.ftpserver.interfaces;

import org.apache.ftpserver.RequestHandler;

/**
 * Runs the sessions of the accepted connections.
 */
public interface IConnectionManager {

	/** Runs the handler's session on a thread of its own. */
	void newConnection(RequestHandler handler);

	/** Forgets a session that has ended. */
	void closeConnection(RequestHandler handler);

	/** Closes every open session. */
	void closeAllConnections();
}
