package lbg.user.server;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Object as a representation of an incoming request.
 * Convention: every request comes in the form
 * <pre>
 * Header
 * Body
 * </pre>
 * where the header is an identifier, the body 
 * (possibly more lines) describes the request.
 */
public interface UAServerRequest {

	/** A request is to be read from the given reader */
	public void readRequest(BufferedReader reader) throws IOException;
	
	// To add new requests:
	// 1- create class and parametrize it as needed
	// 2- add reference in Factory so it can be created
	
}
