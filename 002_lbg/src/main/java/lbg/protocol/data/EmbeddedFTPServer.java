package lbg.protocol.data;

import java.io.File;
import java.security.SecureRandom;

import lbg.common.exception.GridException;
import lbg.common.net.CommonNetHandling;

import org.apache.ftpserver.FtpConfig;

/**
 * Class that wraps the FTP service that hosts cached data for other nodes: a
 * {@link RestrictedFtpServer} serving the cache directory read-only to a single user.
 * Nothing is bound before {@link #start()}; configuration changes apply at the next start.
 */
public class EmbeddedFTPServer {

	// port and user until setConfig is called
	private static final int DEFAULT_PORT = 2121 ;
	private static final String DEFAULT_USER = "lbg" ;

	private final String hostname ;
	private final String cache_dir ;
	private int port ;
	private String user ;
	private String password ;
	// the running server, or null when stopped
	private RestrictedFtpServer server ;

	/**
	 * @param hostname the host name or address the server listens on
	 * @param cache_dir the directory whose files are served
	 * @throws GridException if a parameter is invalid
	 */
	public EmbeddedFTPServer( String hostname, String cache_dir ) throws GridException {
		if( hostname == null || hostname.length() == 0 )
			throw new GridException( "EmbeddedFTPServer: invalid hostname" ) ;
		if( cache_dir == null )
			throw new GridException( "EmbeddedFTPServer: null cache directory" ) ;
		this.hostname = hostname ;
		this.cache_dir = cache_dir ;
		this.port = DEFAULT_PORT ;
		this.user = DEFAULT_USER ;
		// a random password, kept for the life of this object
		byte[] bytes = new byte[ 12 ] ;
		new SecureRandom().nextBytes( bytes ) ;
		StringBuilder sb = new StringBuilder() ;
		for( byte b : bytes )
			sb.append( String.format( "%02x", b ) ) ;
		this.password = sb.toString() ;
	}

	/**
	 * Sets the port, keeping the credentials.
	 * @throws GridException if the port is invalid
	 */
	public synchronized void setConfig( int port ) throws GridException {
		setConfig( port, this.user, this.password ) ;
	}

	/**
	 * Sets the port and the only user's credentials.
	 * @throws GridException if a parameter is invalid
	 */
	public synchronized void setConfig( int port, String user, String password )
		throws GridException {
		if( !CommonNetHandling.isValidPort( port ) )
			throw new GridException( "EmbeddedFTPServer: invalid port: " + port ) ;
		if( user == null || user.length() == 0 )
			throw new GridException( "EmbeddedFTPServer: invalid user" ) ;
		if( password == null )
			throw new GridException( "EmbeddedFTPServer: invalid password" ) ;
		this.port = port ;
		this.user = user ;
		this.password = password ;
	}

	/**
	 * Starts serving, unless already started.
	 * @throws GridException if the server cannot be started
	 */
	public synchronized void start() throws GridException {
		if( server != null )
			return ;
		RestrictedFtpServer new_server = new RestrictedFtpServer(
				new FtpConfig( hostname, port, user, password, new File( cache_dir ) ) ) ;
		try {
			new_server.start() ;
		}
		catch( Exception e ) {
			throw new GridException( "Could not start the FTP server on " + hostname + ":" + port, e ) ;
		}
		server = new_server ;
		GridDataManager.DATALOGGER.info( "FTP service started on " + hostname + ":" + port ) ;
	}

	/**
	 * Stops serving, closing the listening socket and open sessions; does nothing when stopped.
	 */
	public synchronized void stop() {
		if( server == null )
			return ;
		server.stop() ;
		server = null ;
		GridDataManager.DATALOGGER.info( "FTP service on " + hostname + ":" + port + " stopped" ) ;
	}

	public synchronized int getPort() {
		return port ;
	}

	public synchronized String getUser() {
		return user ;
	}

	public synchronized String getPassword() {
		return password ;
	}

	public synchronized String toString() {
		return new StringBuilder( "FTP Server [" )
			.append( " host:" ).append( hostname )
			.append( " , port:" ).append( port )
			.append( " , user:" ).append( user )
			.append( " , directory:" ).append( cache_dir )
			.append( " , running:" ).append( server != null )
			.append( " ]" )
			.toString() ;
	}
}
