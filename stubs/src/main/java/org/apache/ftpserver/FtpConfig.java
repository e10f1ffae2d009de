/*
 * Stand-in for outside code that no registry serves: the old Apache FtpServer API
 * (org.apache.ftpserver.*), written from the project's callers (RestrictedFtpServer,
 * RestrictedRequestHandler, EmbeddedFTPServer). Only the members they use.
 */
package org.apache.ftpserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.ftpserver.interfaces.IConnectionManager;
import org.apache.ftpserver.interfaces.IFtpConfig;
import org.apache.ftpserver.interfaces.ISocketFactory;

/**
 * The plainest configuration: one listen address and port, one user with its password, one
 * directory served read-only.
 */
public class FtpConfig implements IFtpConfig {

	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final File root;

	private final List<ServerSocket> server_sockets = new ArrayList<ServerSocket>();
	private final Set<RequestHandler> connections = new HashSet<RequestHandler>();

	private final ISocketFactory socket_factory = new ISocketFactory() {
		public ServerSocket createServerSocket() throws Exception {
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
			synchronized (server_sockets) {
				server_sockets.add(socket);
			}
			return socket;
		}
	};

	private final IConnectionManager connection_manager = new IConnectionManager() {
		public void newConnection(RequestHandler handler) {
			synchronized (connections) {
				connections.add(handler);
			}
			Thread session = new Thread(handler, "ftp-session");
			session.setDaemon(true);
			session.start();
		}

		public void closeConnection(RequestHandler handler) {
			synchronized (connections) {
				connections.remove(handler);
			}
		}

		public void closeAllConnections() {
			List<RequestHandler> open;
			synchronized (connections) {
				open = new ArrayList<RequestHandler>(connections);
				connections.clear();
			}
			for (RequestHandler handler : open)
				handler.close();
		}
	};

	/**
	 * @param host the address to listen on
	 * @param port the port to listen on
	 * @param user the only user allowed to log in
	 * @param password that user's password
	 * @param root the directory served read-only
	 */
	public FtpConfig(String host, int port, String user, String password, File root) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.root = root;
	}

	public ISocketFactory getSocketFactory() {
		return socket_factory;
	}

	public IConnectionManager getConnectionManager() {
		return connection_manager;
	}

	public File getRootDirectory() {
		return root;
	}

	public boolean authenticate(String user, String password) {
		return this.user.equals(user) && this.password.equals(password);
	}

	public void dispose() {
		synchronized (server_sockets) {
			for (ServerSocket socket : server_sockets) {
				try {
					socket.close();
				}
				catch (IOException e) {
				}
			}
			server_sockets.clear();
		}
		connection_manager.closeAllConnections();
	}
}
