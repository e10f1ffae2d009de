/*
 * Accepts FTP control connections on a daemon thread and passes each to the configured connection
 * manager, wrapped in a RestrictedRequestHandler. start builds the server socket from the
 * configured socket factory and launches the loop in run. That loop keeps accepting while runner
 * is set, and it ends the thread on any exception or when the socket is null.
 */
package lbg.protocol.data;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.interfaces.IConnectionManager;
import org.apache.ftpserver.interfaces.IFtpConfig;

class RestrictedFtpServer extends FtpServer {

	private Thread runner;

	private ServerSocket serverSocket;

	private IFtpConfig ftpConfig;

	private boolean suspended;

	private static final Logger LOGGER =
		Logger.getLogger("lbg.data.ftp");

	public RestrictedFtpServer(IFtpConfig ftpConfig) {
		super(ftpConfig);
		this.ftpConfig = ftpConfig;
	}

	@Override
	public void start() throws Exception {

		// Once runner is set, a repeated start call is ignored.
		if (runner == null) {
			serverSocket = ftpConfig.getSocketFactory().createServerSocket();
			LOGGER.finest("Factory created command socket " + serverSocket);

			runner = new Thread(this);
			runner.setDaemon(true);
			runner.start();
		}
	}

	public void run() {
		Socket soc;
		IConnectionManager conManager = ftpConfig.getConnectionManager();

		while (runner != null) {
			try {
				if (serverSocket != null) {
					soc = serverSocket.accept();
					// While suspended, connections are still accepted but are closed at once.
					if (suspended) {
						try {
							soc.close();
						}
						catch (Exception ex) {
						}
						continue;
					}
					conManager.newConnection(new RestrictedRequestHandler(ftpConfig, soc));
				}
				else
					return;
			}
			catch (Exception ex) {
				LOGGER.log(Level.SEVERE,
					"Critical exception in FTP server, exiting serving thread",
					ex);
				return;
			}
		}
	}

}
