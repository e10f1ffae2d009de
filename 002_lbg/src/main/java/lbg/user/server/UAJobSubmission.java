package lbg.user.server;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Job submission request.
 * Request body is just the path to a file containing the properties
 * of the job. Such file should be already in place. This server will read
 * its contents and submit the job by reusing its embedded User.
 */
public class UAJobSubmission implements UAServerRequest {

	private String propFile;
	
	public void readRequest(BufferedReader reader) throws IOException {
		if( reader == null )
			throw new IllegalArgumentException("readRequest(): illegal reader");
		propFile = reader.readLine();
	}
	
	public String getPropertiesFile() {
		return propFile;
	}

}
