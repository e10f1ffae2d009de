package lbg.user.server;

/**
 * Factory of request objects.
 */
public class UAServerRequestFactory {
	
	/**
	 * Creates a request object for the given header.
	 * @return the created object, or null if no object matches the header
	 */
	public static UAServerRequest getRequestObject(String header) {
		if( "JobSubmission".equals(header) )
			return new UAJobSubmission();
		if( "ShutdownUser".equals(header) )
			return new UAShutdown();
		return null;
	}
	

}
