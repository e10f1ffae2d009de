/*
 * Stand-in for outside code that no registry serves: the old Apache FtpServer API
 * (org.apache.ftpserver.*), written from the project's callers (RestrictedFtpServer,
 * RestrictedRequestHandler, EmbeddedFTPServer). Only the members they use.
 */
package org.apache.ftpserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.apache.ftpserver.interfaces.IFtpConfig;

/**
 * One FTP session on a control connection: greeting, then one reply per command line. Before
 * each command it asks {@link #hasPermission()}; a refusal is answered 530 and the session goes on.
 * Serves USER, PASS, TYPE, PORT, RETR (active mode, from the configured directory) and QUIT.
 */
public class RequestHandler implements Runnable {

	private static final Logger LOGGER = Logger.getLogger("org.apache.ftpserver");

	private final IFtpConfig config;
	private final Socket control_socket;
	private final BufferedReader reader;
	private final Writer writer;

	private FtpRequest request;
	private String user;
	private boolean logged_in;
	private InetSocketAddress data_address;

	public RequestHandler(IFtpConfig config, Socket control_socket) throws IOException {
		this.config = config;
		this.control_socket = control_socket;
		this.reader = new BufferedReader(new InputStreamReader(control_socket.getInputStream(), StandardCharsets.UTF_8));
		this.writer = new OutputStreamWriter(control_socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	/** Whether the current request may run; every command is allowed here. */
	protected boolean hasPermission() {
		return true;
	}

	/** The command being served. */
	protected FtpRequest getRequest() {
		return request;
	}

	public void run() {
		try {
			reply("220 Service ready");
			String line;
			while ((line = reader.readLine()) != null) {
				request = new FtpRequest(line, logged_in);
				if (!hasPermission()) {
					reply("530 Permission denied");
					continue;
				}
				if (!serve(request))
					break;
			}
		}
		catch (IOException e) {
			// the client went away or the server was stopped
		}
		finally {
			close();
			config.getConnectionManager().closeConnection(this);
		}
	}

	/** Closes the control connection, which ends the session. */
	public void close() {
		try {
			control_socket.close();
		}
		catch (IOException e) {
		}
	}

	/** Answers one command; false once the session is over. */
	private boolean serve(FtpRequest req) throws IOException {
		String cmd = req.getCommand();
		String arg = req.getArgument();
		LOGGER.fine("FTP " + control_socket.getRemoteSocketAddress() + ": " + cmd
			+ ("PASS".equalsIgnoreCase(cmd) ? " ****" : arg == null ? "" : " " + arg));
		if (cmd == null) {
			reply("500 Empty command");
			return true;
		}
		switch (cmd.toUpperCase()) {
			case "USER":
				user = arg;
				logged_in = false;
				reply("331 Password required for " + arg);
				return true;
			case "PASS":
				if (user != null && config.authenticate(user, arg == null ? "" : arg)) {
					logged_in = true;
					reply("230 User logged in");
				}
				else
					reply("530 Login incorrect");
				return true;
			case "QUIT":
				reply("221 Goodbye");
				return false;
			default:
				break;
		}
		if (!logged_in) {
			reply("530 Not logged in");
			return true;
		}
		switch (cmd.toUpperCase()) {
			case "TYPE":
				if ("I".equalsIgnoreCase(arg) || "A".equalsIgnoreCase(arg))
					reply("200 Type set to " + arg.toUpperCase());
				else
					reply("504 Type not supported");
				return true;
			case "PORT":
				data_address = parsePort(arg);
				reply(data_address == null ? "501 Bad PORT argument" : "200 PORT command successful");
				return true;
			case "RETR":
				retrieve(arg);
				return true;
			default:
				reply("502 Command not implemented");
				return true;
		}
	}

	/** Sends the file to the address of the last PORT command. */
	private void retrieve(String path) throws IOException {
		File file = resolve(path);
		if (file == null || !file.isFile()) {
			reply("550 " + path + ": no such file");
			return;
		}
		if (data_address == null) {
			reply("425 Use PORT first");
			return;
		}
		Socket data_socket = new Socket();
		try {
			data_socket.connect(data_address, 10000);
		}
		catch (IOException e) {
			data_socket.close();
			reply("425 Cannot open data connection to " + data_address);
			return;
		}
		reply("150 Opening BINARY mode data connection for " + path + " (" + file.length() + " bytes)");
		long sent = 0;
		try (InputStream in = new FileInputStream(file); OutputStream out = data_socket.getOutputStream()) {
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				sent += n;
			}
		}
		catch (IOException e) {
			data_socket.close();
			reply("426 Transfer aborted: " + e.getMessage());
			return;
		}
		data_socket.close();
		data_address = null;
		LOGGER.info("FTP RETR " + path + " to " + control_socket.getInetAddress().getHostAddress()
			+ ": " + sent + " bytes sent");
		reply("226 Transfer complete");
	}

	/** The file under the root directory that the path names, or null if it lies outside. */
	private File resolve(String path) throws IOException {
		if (path == null)
			return null;
		File root = config.getRootDirectory().getCanonicalFile();
		File file = new File(root, path.startsWith("/") ? path.substring(1) : path).getCanonicalFile();
		for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile())
			if (parent.equals(root))
				return file;
		return null;
	}

	/** h1,h2,h3,h4,p1,p2 to an address, or null if malformed. */
	private static InetSocketAddress parsePort(String arg) {
		if (arg == null)
			return null;
		String[] parts = arg.split(",");
		if (parts.length != 6)
			return null;
		try {
			int[] n = new int[6];
			for (int i = 0; i < 6; i++) {
				n[i] = Integer.parseInt(parts[i].trim());
				if (n[i] < 0 || n[i] > 255)
					return null;
			}
			return new InetSocketAddress(n[0] + "." + n[1] + "." + n[2] + "." + n[3], n[4] * 256 + n[5]);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	private void reply(String line) throws IOException {
		writer.write(line + "\r\n");
		writer.flush();
	}
}
