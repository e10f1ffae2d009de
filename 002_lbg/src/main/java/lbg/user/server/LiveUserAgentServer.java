package lbg.user.server;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import lbg.common.exception.GridException;
import lbg.user.EmbeddedLiveUserAgent;

/**
 * RPC server for live user agents.
 * <br>Command line arguments are:
 * <ul>
 * <li>port: on which the server will listen</li>
 * <li>userHostName: the name of the user machine</li>
 * <li>userPort</li>
 * <li>userDir: where the user's dir is located</li>
 * <li>peerHostName</li>
 * <li>peerPort</li>
 * </ul>
 * This is meant as a test program: it accepts a connection
 * from only one client, and it exits after a shutdown request
 * has stopped the encapsulated EmbeddedLiveUserAgent.
 *
 */
public class LiveUserAgentServer {
	
	/** user agent embedded in the server */
	private final EmbeddedLiveUserAgent user;
	
	/** server socket */
	private ServerSocket servSock;
	
	
	private LiveUserAgentServer(int serverPort, String userHost, int userPort, String userDir, String peerHost, int peerPort) throws Exception {
		// create EmbeddedLiveUserAgent
		this.user = EmbeddedLiveUserAgent.startUser(userHost, userPort, peerHost, peerPort, userDir);
		if( user == null )
			throw new Exception("Could not create EmbeddedLiveUserAgent.");
		// start listening from socket
		this.servSock = new ServerSocket(serverPort);
	}
	
	/**
	 * Implements the server main loop. Accepts a single connection, then
	 * waits for requests on it and formulates responses.
	 * After accepting the connection it stops accepting further ones;
	 * the loop terminates when a shutdown request has been processed.
	 */
	private void requestHandlingLoop() throws IOException {
		Socket s = servSock.accept();
		try {
		servSock.close();
		servSock = null;
		
		UAServerRequest req;
		
		System.out.println("New Connection...");
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
		PrintStream writer = new PrintStream(new BufferedOutputStream(s.getOutputStream()));
		while( true ) {
			String header = reader.readLine();
			if( header == null ) {
				// client disconnected without a shutdown request
				EmbeddedLiveUserAgent.shutdownUser(user);
				break;
			}
			
			System.out.println("Handling new request...");
			
			req = UAServerRequestFactory.getRequestObject(header);
			if( req == null )
				throw new ProtocolException("Unknwon header: " + header);
			req.readRequest(reader);
			
			// pass control to the handling method
			try {
				boolean terminate = handleRequest(req, writer);
				if( terminate )
					break;
			} catch(GridException ge) {continue;}
		}
		} finally {
			s.close();
		}
	}
	
	
	/**
	 * Request handling method.
	 * Processes the request and provides an appropriate response.
	 * @param req the request to process
	 * @param writer where to print the response
	 * @return a <code>boolean</code> value which tells whether the server has to terminate: 
	 * 		if TRUE, a shutdown request was detected, and the server must terminate after
	 * 			sending the response; 
	 * 		if FALSE, the server may keep ready to accept new requests.
	 */
	private boolean handleRequest(UAServerRequest req, PrintStream writer) throws GridException, IOException {
		if( req instanceof UAJobSubmission ) {
			UAJobSubmission js = (UAJobSubmission) req;
			// printed out for debugging only
			String jdfFile = js.getPropertiesFile();
			System.out.println("Job described in properties file " + jdfFile + " will be submitted.");
			// read job properties and submit
			Properties prop = new Properties();
			// an unreadable job file is answered like a refused submission
			try {
				FileInputStream fis = new FileInputStream(jdfFile);
				try {
					prop.load(fis);
				} finally {
					fis.close();
				}
				System.out.println("Properties file read, submitting job.");
				// submit to embedded user, and upon completion write back the result
				int jobId = user.submitJob(prop);
				System.out.println("Received jobId=" + jobId);
				if( jobId == -1 ) {
					writer.println("NOK");
					writer.println("Could not submit job.");
					writer.flush();
				}
 				else {
 					writer.println("OK");
 					writer.println(jobId);
 					writer.flush();
 				}
			} catch(GridException | IOException | IllegalArgumentException ge) {
				writer.println("NOK");
				writer.println(ge.getMessage());
				writer.flush();
			}
			System.out.println("Client notified about job submission.");
			return false;
		}
		else if( req instanceof UAShutdown ) {
			System.out.println("Shutting down user.");
			// shutdown embedded user and exit
			EmbeddedLiveUserAgent.shutdownUser(user);
			writer.println("OK");
			writer.flush();
			System.out.println("User closed.");
			return true;
		}
		else
			throw new GridException("Unknown request type " + req.getClass());
	}
	
	
	
	/**
	 * Just start the server; see the class description for the arguments.
	 */
	public static void main(String[] args) {
		if( args.length != 6 ) {
			System.out.println("Usage: LiveUserAgentServer port userHostName userPort userDir peerHostName peerPort");
			return;
		}
		
		int serverPort = Integer.parseInt(args[0]);
		String userHost = args[1];
		int userPort = Integer.parseInt(args[2]);
		String userDir = args[3];
		String peerHost = args[4];
		int peerPort = Integer.parseInt(args[5]);
		
		File dir = new File(userDir);
		if(! ( dir.exists() || dir.mkdirs()) ) {
			System.err.println("Could not create user log directory: " + userDir);
			System.exit(-1);
		}
		else
			try {
				LiveUserAgentServer server = new LiveUserAgentServer(serverPort, userHost, userPort, userDir, peerHost, peerPort);
				server.requestHandlingLoop();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
	}
	
}
