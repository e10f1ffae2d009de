package lbg.protocol.data;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import lbg.common.exception.GridException;
import lbg.common.net.CommonNetHandling;

/**
 *  FTP Grid data - client implementation 
 */
public class FTPGridData extends GridData {
	
	static final long serialVersionUID = 7037970282268736283l ;

	/**
	 * FTP transfer progress is logged at FINER, and failures at WARNING.
	 */
	private static final Logger LOGGER = Logger.getLogger( "lbg.data.ftp" ) ;

	private String server_host ;
	private String path ;
	private String user ;
	private String password ;
	private String local_host ;
	private int server_port ;
	private int local_port ;

	/**
	 * Compared by the tracker against hosted data. It is stored as given and never computed from
	 * the downloaded file.
	 */
	private byte[] checksum ;
	// local disk copy of the data, after retrieval
	private File disk_file = null ;	 
	
	/**
	 * Instantiates remote access to some FTP data
	 * 
	 * @param id the unique ID for the data
	 * @param size the size of the data
	 * @param host the FTP host
	 * @param port the FTP port
	 * @param path the data's path on a FTP server
	 * @param user the user for authentication
	 * @param password the password for authentication
	 * @param checksum the checksum of the data
	 * @throws GridException if any problem occurs
	 */
	public FTPGridData( 
			String id, long size, String host, int port, String path, 
			String user, String password, byte[] checksum ) 
		throws GridException {
		// The superclass rejects a null or empty id before the FTP fields are checked.
		super( id, size ) ;
		// do some safety tests
		if( host == null || host.equals("")) 
			throw new GridException( "FTPGridData: invalid host") ;
		if( !CommonNetHandling.isValidPort(port) )
			throw new GridException( "FTPGridData: invalid port:" + port) ;
		if( path == null || path.equals("") ) 
			throw new GridException( "FTPGridData: invalid path") ;
		if( user == null || user.equals("") ) 
			throw new GridException( "FTPGridData: invalid user") ;
		// An empty password is accepted, but null is not.
		if( password == null ) 
			throw new GridException( "FTPGridData: invalid password") ;
		if( checksum == null )
			throw new GridException( "FTPGridData: invalid checksum") ;
		// here we go, data is good
		this.server_host = host;
		this.server_port = port;
		this.path = path;
		this.user = user;
		this.password = password;
		this.checksum = checksum ;
	}
	
	/**
	 * Lets the local copy be attached without downloading, so getInputStream() works on it
	 * directly.
	 */
	void setLocalFileCopy( File file ) {
		disk_file = file ;
	}
	
	/**
	 * Used to set ftp-specific parameters, so that FTP can function in the
	 * <i>active</i> mode. 
	 * 
	 * @param host the local host
	 * @param port the local port
	 * @throws GridException if some parameter is invalid
	 */
	public void setLocalParameters( String host, int port ) throws GridException {
		// toFile() uses these values for active mode, so this must be called first.
		if( host == null || host.length() == 0 || !CommonNetHandling.isValidPort(port) )
			throw new GridException( "FTPGridData: invalid active parameters") ;
		this.local_host = host ;
		this.local_port = port ;
	}

	public void toFile( File file) throws GridException {
		if( file == null ) throw new GridException( "FTPGridData: null output file") ;
		// Refuses to overwrite, so every download needs a new target file.
		if( file.exists() ) 
			throw new GridException( "FTPGridData: output file already exists") ;
		FTPClient client = null;
		try {
			client = new FTPClient();
			client.setRemoteHost(server_host);
			client.setRemotePort(server_port);
			client.setConnectMode(FTPConnectMode.ACTIVE);
			client.connect();
			client.login(user, password);
			// InetAddress.toString() gives "name/address", so the text after '/' is the literal IP
			// handed to the server.
			String inet = InetAddress.getByName(this.local_host).toString() ;
			client.setActiveIPAddress( inet.substring(inet.indexOf('/')+1)
			);
			// A single-port range, so only local_port has to be reachable for data connections.
			client.setActivePortRange(this.local_port, this.local_port) ;
			// Binary transfer is forced for every file, instead of letting the client guess from
			// the name.
			client.setDetectTransferMode( false ) ;
			client.setType(FTPTransferType.BINARY);
			LOGGER.finer(new StringBuilder()
				.append("Started downloading ").append(id).append(" from ftp://")
				.append( this.server_host ).append(":").append( this.server_port ).append( "/ " )
				.append(" with local info ").append(this.local_host).append(":").append(this.local_port)
				.toString()
			);
			FileOutputStream fos = new FileOutputStream(file);
			try { client.get( fos, path); } finally { fos.close(); }
			LOGGER.finer( "Finished downloading " + id + " from FTP") ;
			client.quit();
		} catch (Exception e) {
			if( client != null ) {
				try { client.quit(); } catch (Exception qe) { /* already closed or never opened */ }
			}
			// Any failure, including login and connection errors, is wrapped. disk_file then stays
			// unset.
			LOGGER.log( Level.WARNING, "Failed to get file " + id, e ) ;
			throw new GridException( "FTPGridData: could not get file at ftp://" 
					+ this.server_host + ":" 
					+ this.server_port + "/" + this.path, e ) ;
		}
		// assume file was created 
		this.disk_file = file ;		
	}
	
	public byte[] getChecksum() throws GridException { return checksum ; }
	
	public InputStream getInputStream() throws GridException { 
		// Only data saved by toFile() or attached by setLocalFileCopy() can be streamed.
		if( disk_file == null ) 
			throw new GridException( "FTPGridData: File " + id + " was not retrieved" ) ;
		InputStream is = null ;
		try { is = new FileInputStream( disk_file ) ;}
		catch (FileNotFoundException e) {
			throw new GridException( "Could not find file " + id, e ) ; 
		}
		return is ;
	}
		
}
