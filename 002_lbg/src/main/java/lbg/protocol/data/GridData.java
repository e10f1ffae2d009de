package lbg.protocol.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;

/**
 * Abstract class that is inherited for the actual representation of data 
 * either as a file, as a FTP server URL or through some BitTorrent interface.  
 */
    
public abstract class GridData implements Comparable<GridData>, Serializable {
	
	/**
	 * Also used as the file name under the temp directory and as the sort key.
	 */
	public final String id ; 
	public final long size ;
	
	protected String client_hostname = null ;
	
	/**
	 * The name of the digest algorithm that checksums are meant to use.
	 */
	public static final String HASHING_ALGORITHM = "SHA-256" ;
	
	/**
	 * Standard constructor used to construct object and set global data.
	 * 
	 * @param id the unique ID for the data
	 * @param size the size of the data
	 * @throws GridException if the id is null or empty
	 */
	
	protected GridData( String id, long size ) throws GridException {
		// The size is not checked, so a negative value is kept as given.
		if( id == null || id.equals("") ) throw new GridException( "Invalid file ID") ;
		this.id = id ;
		this.size = size ;
	}
	
	/**
	 * Ordering is case-sensitive on id, unlike DecreasingSizeMetaGridDataComparator.
	 */
	public final int compareTo( GridData gd) {
		return this.id.compareTo(gd.id);
	}
	
	/**
	 * This is the default method that builds a local copy of some data, fetching 
	 * it from the remote host. 
	 * 
	 * @return a handle to the file on the local filesystem
	 * @throws GridException if any problem occurs
	 */
	final File toFile() throws GridException { 
		// The copy is named after the id inside java.io.tmpdir. Because toFile(File) refuses
		// existing files, a second fetch of the same id fails.
		final String tmpdir = System.getProperty( "java.io.tmpdir" ) ;
		final File f = new File( tmpdir + CommonFileHandling.FILE_SEP + this.id ) ;
		// Checked before any data is fetched. An id such as "../x" resolves outside tmpdir and is
		// rejected.
		checkInsideDirectory( new File( tmpdir ), f ) ;
		toFile( f ) ;
		return f ;
	}
	
	private void checkInsideDirectory( File base, File f ) throws GridException {
		try {
			String basePath = base.getCanonicalPath() ;
			// The trailing separator stops "/tmp" from matching a sibling such as "/tmpfoo/x".
			if( !basePath.endsWith( File.separator ) )
				basePath = basePath + File.separator ;
			if( !f.getCanonicalPath().startsWith( basePath ) )
				throw new GridException( "Invalid file ID " + this.id ) ;
		}
		catch( IOException e ) {
			throw new GridException( "Invalid file ID " + this.id, e ) ;
		}
	}
	
	/**
	 * Save the GridData to a <tt>File</tt>, possibly requiring data from 
	 * a remote location. 
	 * 
	 * @param f the file that will be populated with the data
	 * @throws GridException if any problem occurs
	 */
	public abstract void toFile( File f) throws GridException ;
	
	/**
	 * Subclasses that keep a local copy override this. By default the file is ignored.
	 */
	void setLocalFileCopy( File f ) {
		// not needed for everyone
	}
	
	/**
	 * Returns the checksum for the data represented by this GridData object 
	 * @return the checksum of the data
	 * @throws GridException if any problem occurs
	 */
	public abstract byte[] getChecksum() throws GridException ;
	
	
	/**
	 * Returns an input stream that reads from the data represented by this 
	 * GridData object.
	 *   
	 * @return an input stream for the data
	 * @throws GridException if any problem occurs
	 */
	public abstract InputStream getInputStream() throws GridException ;
}
