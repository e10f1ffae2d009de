/*
 * Stand-in for outside code that no registry serves: the old Apache FtpServer API
 * (org.apache.ftpserver.*), written from the project's callers (RestrictedFtpServer,
 * RestrictedRequestHandler, EmbeddedFTPServer). Only the members they use.
 */
package org.apache.ftpserver;

/**
 * One command line read from the control connection, with the session's login state when it
 * was read.
 */
public class FtpRequest {

	private final String command;
	private final String argument;
	private final boolean logged_in;

	/**
	 * @param line the line as the client sent it
	 * @param logged_in whether the session had logged in when the line arrived
	 */
	public FtpRequest(String line, boolean logged_in) {
		String trimmed = line.trim();
		int space = trimmed.indexOf(' ');
		if (trimmed.length() == 0) {
			command = null;
			argument = null;
		}
		else if (space < 0) {
			command = trimmed;
			argument = null;
		}
		else {
			command = trimmed.substring(0, space);
			argument = trimmed.substring(space + 1).trim();
		}
		this.logged_in = logged_in;
	}

	/** The verb as sent (case kept), or null for an empty line. */
	public String getCommand() {
		return command;
	}

	/** The text after the verb, or null. */
	public String getArgument() {
		return argument;
	}

	public boolean isLoggedIn() {
		return logged_in;
	}
}
