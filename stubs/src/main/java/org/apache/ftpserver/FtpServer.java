/*
 * Stand-in for outside code that no registry serves: the old Apache FtpServer API
 * (org.apache.ftpserver.*), written from the project's callers (RestrictedFtpServer,
 * RestrictedRequestHandler, EmbeddedFTPServer). Only the members they use.
 */
package org.apache.ftpserver;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ftpserver.interfaces.IFtpConfig;

/**
 * Accepts connections on the configured socket and hands each to the connection manager as a
 * {@link RequestHandler}. Subclasses may replace {@link #start()} and {@link #run()}; {@link #stop()}
 * works for them too, since it disposes of the configuration, which closes every socket its
 * factory made and every open session.
 */
public class FtpServer implements Runnable {

	private static final Logger LOGGER = Logger.getLogger("org.apache.ftpserver");

	private final IFtpConfig config;
	private ServerSocket server_socket;

	public FtpServer(IFtpConfig config) {
		this.config = config;
	}

	/** Binds the listening socket and serves it on a daemon thread. */
	public void start() throws Exception {
		server_socket = config.getSocketFactory().createServerSocket();
		Thread runner = new Thread(this, "ftp-server");
		runner.setDaemon(true);
		runner.start();
	}

	public void run() {
		try {
			while (true) {
				Socket socket = server_socket.accept();
				config.getConnectionManager().newConnection(new RequestHandler(config, socket));
			}
		}
		catch (Exception e) {
			if (!server_socket.isClosed())
				LOGGER.log(Level.SEVERE, "FTP server stopped accepting", e);
		}
	}

	/** Closes the listening socket(s) and the open sessions. */
	public void stop() {
		config.dispose();
	}
}
