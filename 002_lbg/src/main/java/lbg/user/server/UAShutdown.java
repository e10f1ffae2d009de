package lbg.user.server;

import java.io.BufferedReader;

/**
 * Request for user shutdown.
 * Request body is empty.
 */
public class UAShutdown implements UAServerRequest {

	public void readRequest(BufferedReader reader) {
	}

}
