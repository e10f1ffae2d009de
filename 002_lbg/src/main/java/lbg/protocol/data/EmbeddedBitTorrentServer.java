package lbg.protocol.data;

import com.aelitis.azureus.core.AzureusCore;
import com.aelitis.azureus.core.AzureusCoreFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import lbg.common.ThreadPool;
import lbg.common.exception.GridException;
import lbg.common.math.CommonMath;
import lbg.common.net.CommonNetHandling;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.core3.download.DownloadManagerFactory;
import org.gudy.azureus2.core3.global.GlobalManagerDownloadRemovalVetoException;
import org.gudy.azureus2.core3.torrent.TOTorrent;
import org.gudy.azureus2.core3.torrent.TOTorrentCreator;
import org.gudy.azureus2.core3.torrent.TOTorrentException;
import org.gudy.azureus2.core3.torrent.TOTorrentFactory;
import org.gudy.azureus2.core3.tracker.host.TRHost;
import org.gudy.azureus2.core3.tracker.host.TRHostException;
import org.gudy.azureus2.core3.tracker.host.TRHostFactory;
import org.gudy.azureus2.core3.tracker.host.TRHostTorrentRemovalVetoException;
import org.gudy.azureus2.core3.tracker.host.impl.TRHostTorrentPublishImpl;

/**
 * Class that wraps the BitTorrent service that runs in the framework for calculation
 * distribution purposes. 
 */
public class EmbeddedBitTorrentServer {
	
	// meta data key for the .torrent file
	private static final String MEK_AZ_TORRENT = "azureus.torrent" ;
	
	// Azureus internals for managing BT data
	private static AzureusCore core ;
	// the Azureus announce URL
	private static URL announceURL ;
	// the IP for the tracker
	private static String trackerHost ;
	// the port for the tracker
	private static int trackerPort ;
	// the port for accepting data
	private static int dataPort ;
	/**
	 * The only per-instance state. Everything else is static and shared by every instance in the
	 * JVM.
	 */
	private String cacheDirectory ;
	
	static {
		core = null ;
		announceURL = null ;
		// the tracker stays unset until setTrackerHost() and
		// setTrackerPort() are called
		trackerHost = null ;
		trackerPort = 0 ;
		dataPort = 0 ;
	}
	
	/*
	 * Calculates the Azureus-related URL from the trackerHost and trackerPort 
	 */
	private static void setAnnounceURL() throws GridException {
		// Once the core is running, this setter and the ones below silently ignore new values. The
		// first started configuration wins.
		if( core != null )
			return ;
		if( trackerHost == null || trackerPort == 0 )
			throw new GridException( "Tracker host and port have to be set " +
					"before calling setAnnounceURL()") ;
		// This local shadows the static field. The field is assigned only after the URL parses, so
		// a failure leaves the previous value in place.
		URL announceURL = null ;
		try { 
			announceURL = new URL("http://" + trackerHost + ':' + trackerPort + "/announce" ) ; 
		}
		catch( MalformedURLException e ) { throw new GridException( "Not a " +
				"valid host : http://" + trackerHost + ':' + trackerPort + "/announce", e ) ; }
		EmbeddedBitTorrentServer.announceURL = announceURL ;
	}
	
	/*
	 * Sets the Azureus tracker host
	 */
	private static void setTrackerHost( String host ) {
		// A null host fails the assert only when assertions are enabled. An empty host is always
		// rejected.
		if( core != null )
			return ;
		assert host != null ;
		if( host.length() == 0 ) {
			throw new IllegalArgumentException( "Invalid tracker host" ) ;
		}
		EmbeddedBitTorrentServer.trackerHost = host ; 
	}
	
	/*
	 * Sets the Azureus tracker port
	 */
	private static void setTrackerPort( int port) {
		if( core != null )
			return ;
		if( !CommonNetHandling.isValidPort( port ) ) 
			throw new IllegalArgumentException( "Invalid tracker port" ) ;
		EmbeddedBitTorrentServer.trackerPort = port ; 
	}
	
	/*
	 * Sets the Azureus port for accepting data
	 */
	private static void setDataPort( int port ) {
		if( core != null )
			return ;
		if( !CommonNetHandling.isValidPort( port ) ) 
			throw new IllegalArgumentException( "Invalid data port" ) ;
		EmbeddedBitTorrentServer.dataPort = port ;
	}
	
	/*
	 * Launches the (static) Azureus engine
	 */
	private static synchronized void prepareAzureus( String cacheDirectory ) {
		
		// if Azureus was already set-up, ignore
		if( core != null ) 
			return ;
		
		// set Azureus' home directory
		System.setProperty( "user.home", cacheDirectory ) ;		
		
		// Init Azureu's config space
		COConfigurationManager.initialise() ;

		// activate the tracker
		if( trackerHost != null ) {
			// user.home was changed above for the whole JVM, not just Azureus. These settings are
			// written between initialise() and core creation, so the new core starts with them.
			COConfigurationManager.setParameter( "Tracker IP", EmbeddedBitTorrentServer.trackerHost ) ;
			COConfigurationManager.setParameter( "Tracker Port Enable", true ) ;
			COConfigurationManager.setParameter( "Tracker Port"       , EmbeddedBitTorrentServer.trackerPort ) ;
		}

		// launch the BT service
		COConfigurationManager.setParameter("TCP.Listen.Port", EmbeddedBitTorrentServer.dataPort);
		// One port serves TCP, UDP data and UDP non-data traffic.
		COConfigurationManager.setParameter("UDP.Listen.Port", EmbeddedBitTorrentServer.dataPort);
		COConfigurationManager.setParameter("UDP.NonData.Listen.Port", EmbeddedBitTorrentServer.dataPort);

		COConfigurationManager.setParameter("Tracker Public Enable", true);				
				
		// create Azureus core
		EmbeddedBitTorrentServer.core = AzureusCoreFactory.create() ;

		// launch Azureus
		core.start() ;

		GridDataManager.DATALOGGER.info( "Azureus service started" 
				+ (trackerHost == null ? "" 
						: ", tracker running on " + trackerHost + ":" + trackerPort)
				) ;
	}
	
	/**
	 * 
	 * @param cacheDirectory the directory where the BT service will cache its 
	 * 			files
	 * @param trackerHost the tracker host, or <code>null</code> for no tracker
	 * @param trackerPort the tracker port
	 * @param btDataPort the port to be opened for accepting data-out connections
	 * @throws GridException if any problem occurs
	 */
	public EmbeddedBitTorrentServer( 
			String cacheDirectory, String trackerHost, int trackerPort, int btDataPort ) 
		throws GridException {
		
		// The cache directory is needed only once start() runs. It is stored unvalidated apart
		// from the null check.
		if( cacheDirectory == null ) throw new NullPointerException( "null cache directory" ) ;
		this.cacheDirectory = cacheDirectory ;
		// validate the host and port
		if( trackerHost != null ) {
			// The tracker port is validated only when a host is given. Building the announce URL
			// here makes a bad host fail at construction instead of in track().
			setTrackerHost( trackerHost ) ;
			setTrackerPort( trackerPort ) ;
			// enable the BT-is-torrenting features
			setAnnounceURL() ;
		}
		// The data port is always validated, even without a tracker.
		setDataPort( btDataPort ) ;
	}
	
	/**
	 * Idempotent, because prepareAzureus() returns at once when a core already exists.
	 */
	public void start() {
		prepareAzureus( this.cacheDirectory ) ;
	}
	
	/**
	 * Does nothing, so the static core keeps running after stop().
	 */
	public void stop() {
	}
	
	/**
	 * Puts some data onto the Bittorrent net and gets the torrenting characteristics of that 
	 * data, such as an Azureus-specific torrent structure. 
	 * 
	 * @param meta the metadata of the data to be tracked
	 * @return the torrent data describing the tracked data
	 * @throws GridException if any problem occurs
	 */
	public synchronized TorrentGridData track( Metadata<String> meta ) 
		throws GridException {
		
		// get and check file
		if( meta == null ) throw new GridException( 
				"GridDataManager: cannot track null data" ) ; 
		
		// Tracking needs a tracker host given to some constructor. Without one, no announce URL
		// exists.
		if( trackerHost == null ) throw new GridException(
				"GridDataManager was not initialised for tracking" ) ;
		
		// launch the BitTorrent service
		start() ;
		
		// Cannot host the torrent file if we already host some other data with that
		// key
		GridData previous = (GridData)meta.getExtra( "hosted.torrent" ) ;
		// Re-tracking the same id is allowed only when the checksum matches the data already
		// hosted.
		if( previous != null && !GridDataManager.equalHashes( previous.getChecksum(), 
				(byte[])meta.getExtra( "checksum" ) ) )
			// not same hash
			throw new GridException( "Tracking inconsistent: tracker already knows data '" +
					meta.id + "' but with a different hash") ;			

		// The file must already be stored locally, because the torrent is computed from its
		// contents.
		File file = (File)meta.getExtra( "stored_file" ) ;

		// Azureus stuff for creating torrent file
		TRHost host = TRHostFactory.getSingleton() ;
		TOTorrentCreator creator = null ;
		try {
			creator = TOTorrentFactory.createFromFileOrDirWithComputedPieceLength(
			        file, announceURL ) ;
		}
		catch( TOTorrentException e ) { throw new GridException( "Unable to announce" +
				" the torrent for " + meta.id, e ) ; }

		// create torrent
		TOTorrent torrent = null ;
		try {
			torrent = creator.create() ;
			assert !(host.getHostTorrent(torrent) instanceof TRHostTorrentPublishImpl) ;
		}
		catch( TOTorrentException e ) { throw new GridException( "Unable to create" +
				" the torrent for " + meta.id, e ) ; }
		
		
		// publish torrent
		try { host.hostTorrent( torrent, true, false) ; }
		catch( TRHostException e ) { throw new GridException( 
				"Unable to publish torrent for " + meta.id, e ) ; }				
		// BT make the torrent to actually START
		host.getHostTorrent(torrent).start() ;
					
		
		// save the torrent to disk so that the download manager can read it back
		File torrentFile = new File( file.getAbsolutePath() + 
				"_" + (CommonMath.sampleUniformDist())
				+ ".torrent"
				) ;
		// ensure the torrent file will be removed at the end
		torrentFile.deleteOnExit() ;
		
		// really check that we don't have it
		if( torrentFile.exists() )
			throw new GridException( "Could not save torrent file before sharing "
					+ meta.id ) ;
		// The random suffix keeps repeated tracking of one file from reusing a name. If the file
		// still exists, the call fails instead of overwriting it.
		try{ torrent.serialiseToBEncodedFile( torrentFile ) ; }
		catch( TOTorrentException e ) {
			throw new GridException( "Could not save torrent file before sharing "
					+ meta.id, e ) ;
		}
		
		// get Azureus' download manager
		DownloadManager dManager = DownloadManagerFactory.create(
				core.getGlobalManager(), 
				null,  // hash, don't care about that
				torrentFile.getAbsolutePath(), // the torrent
				file.getAbsolutePath() ,  // the file
				0,  
				false, 
				false, 
				null, 
				null 
		) ;
		
		// The download manager points at the existing file, so once it is ready it seeds that file
		// rather than downloading it.
		dManager.initialize() ;
		int state = 0 ;
		// wait until the download manager is ready (state 40), failing on error (state 100)
		while( (state = dManager.getState() ) != 40 ) {
			// Polls every 100 ms with no timeout. Any state other than error keeps waiting, so a
			// manager that never becomes ready blocks this synchronized method.
			if( state == 100 )
				throw new GridException( "Torrenting error : " + dManager.getErrorDetails() ) ;
			ThreadPool.nap( 100 ) ;
		}
		dManager.startDownload() ;

		// create the new torrent data to be returned to the client
		TorrentGridData tgd = null ;
		try {
			 // The torrent is also stored in meta under MEK_AZ_TORRENT below, which is what
			 // removeFromBitTorrent() uses to find the seeder and tracker entry.
			 tgd = new TorrentGridData( meta.id, meta.getWeight(), torrent.serialiseToMap(), 
						(byte[])meta.getExtra( "checksum" ), dManager ) ; 
		}
		catch( TOTorrentException e ) {
			throw new GridException( "Could not serialise torrent to create a TorrentGridData", e ) ;
		}
		// save the torrent in the metadata
		meta.setExtra( MEK_AZ_TORRENT, torrent ) ;
		
		return tgd ;
	}
	
	// Removes a data from Bittorrent, if that data was tracked in the first place.
	/**
	 * Removes some existing reference to some torrent data. The metadata returned by
	 * <code>meta.getExtra( "original_data" ) and meta.getExtra( "azureus.torrent" )</code>
	 * are used to perform the removal. 
	 * 
	 * @param meta the metadata of the data to be removed from the Bittorrent service
	 * @throws GridException if the removal fails
	 */
	public synchronized void removeFromBitTorrent( Metadata<String> meta ) 
		throws GridException {
		
		if( meta == null ) throw new GridException( 
			"Cannot remove null entry from BitTorrent" ) ;
		
		// Data that was not torrented is ignored without error.
		GridData gd = (GridData)meta.getExtra( "original_data" ) ;
		
		// remove the data downloader
		if( !(gd instanceof TorrentGridData) ) return ;
		
		// The downloader is stopped before it is removed. The seeder and tracker entry are torn
		// down afterwards, and only if the torrent was recorded in meta.
		DownloadManager dm = ((TorrentGridData)gd).getDownloadManager() ;
		dm.stopIt( DownloadManager.STATE_STOPPED, true, false) ;
		try { 
			core.getGlobalManager().removeDownloadManager(dm) ;
		}
		catch( GlobalManagerDownloadRemovalVetoException e ) { 
			throw new GridException( "Failed to remove data downloader" ) ; 
		}
		
		// remove the tracker's data seeder
		TOTorrent torrent = (TOTorrent)meta.getExtra( MEK_AZ_TORRENT ) ;
		if( torrent != null ) {
			dm = core.getGlobalManager().getDownloadManager(torrent) ;
			dm.stopIt( DownloadManager.STATE_STOPPED, true, false) ;
			try { 
				core.getGlobalManager().removeDownloadManager(dm) ;
			}
			catch( GlobalManagerDownloadRemovalVetoException e ) { 
				throw new GridException( "Failed to remove data seeder" ) ; 
			}						

			// remove the tracker
			TRHost host = TRHostFactory.getSingleton() ;
			// The torrent is stopped before remove(). A removal veto surfaces as a GridException.
			host.getHostTorrent( torrent).stop() ;
			try {
				host.getHostTorrent( torrent).remove() ;
			} catch (TRHostTorrentRemovalVetoException e) {
				throw new GridException( "Failed to remove data from tracker") ;
			}
		}
	}

	public String toString() {
		// Reports the static state shared by all instances, not anything specific to this one.
		return new StringBuilder( "BitTorrent Server (Azureus-based) [" )
			.append( " announce:" ).append( EmbeddedBitTorrentServer.announceURL )
			.append( " , tracker host:" ).append( EmbeddedBitTorrentServer.trackerHost )
			.append( " , tracker port:" ).append( EmbeddedBitTorrentServer.trackerPort )
			.append( " , data port:" ).append( EmbeddedBitTorrentServer.dataPort )
			.append( " , tracking active:" ).append( EmbeddedBitTorrentServer.core != null )
			.append( " ]" )
			.toString() ;
	}
}
