package lbg.protocol.data;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

import org.apache.ftpserver.RequestHandler;
import org.apache.ftpserver.interfaces.IFtpConfig;

/**
 * Request handler that narrows the FTP command set through hasPermission.
 */
class RestrictedRequestHandler extends RequestHandler {

    private static final Logger LOGGER =
		Logger.getLogger("lbg.data.ftp");
    
    public RestrictedRequestHandler(IFtpConfig fconfig, Socket controlSocket)
        throws IOException {
    	
		super(fconfig, controlSocket);
		LOGGER.finest("FTP server: handling requests from "
			+ controlSocket);
    }
    
	/**
	 * Commands are compared case-sensitively with equals, so only upper-case command names pass.
	 */
	protected boolean hasPermission() {

		String cmd = getRequest().getCommand();
		if (cmd == null) return false; // not a command
		else {
			// allow only retrieving, type and port setting for logged in users,
			// login and quit for everyone, disallow everything else
			return (getRequest().isLoggedIn() && (cmd.equals("RETR") || cmd.equals("TYPE") || cmd.equals("PORT")))
			|| cmd.equals("USER") || cmd.equals("PASS") || cmd.equals("QUIT");
		}

	}

}
