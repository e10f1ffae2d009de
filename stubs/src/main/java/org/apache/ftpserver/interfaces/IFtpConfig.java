/*
 * Stand-in for outside code that no registry serves: the old Apache FtpServer API
 * (org.apache.ftpserver.*), written from the project's callers (RestrictedFtpServer,
 * RestrictedRequestHandler, EmbeddedFTPServer). Only the members they use.
 */
package org.apache.ftpserver.interfaces;

import java.io.File;

/**
 * What a server and its request handlers need: where to listen, who may log in, what to serve.
 */
public interface IFtpConfig {

	/** The factory of the server's listening socket. */
	ISocketFactory getSocketFactory();

	/** The manager that runs each accepted connection. */
	IConnectionManager getConnectionManager();

	/** The directory served read-only; RETR paths are resolved inside it. */
	File getRootDirectory();

	/** Whether the user/password pair may log in. */
	boolean authenticate(String user, String password);

	/** Closes the listening sockets made by the factory and every open connection. */
	void dispose();
}
