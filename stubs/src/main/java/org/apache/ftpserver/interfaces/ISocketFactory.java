/*
 * Stand-in for outside code that no registry serves: the old Apache FtpServer API
 * (org.apache.ftpserver.*), written from the project's callers (RestrictedFtpServer,
 * RestrictedRequestHandler, EmbeddedFTPServer). Only the members they use.
 */
package org.apache.ftpserver.interfaces;

import java.net.ServerSocket;

/**
 * Makes the listening socket of a server.
 */
public interface ISocketFactory {

	/** A socket bound to the configured address and port. */
	ServerSocket createServerSocket() throws Exception;
}
