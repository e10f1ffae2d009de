package lbg.protocol.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;
import lbg.common.math.Measurement;
import lbg.common.math.MeasurementFactory;
import lbg.common.math.MeasurementSaver;
import lbg.common.net.CommonNetHandling;

/**
 * The GridDataManager provides a unified file handling interface to the
 * LBG Protocol. It &quot;takes GridData objects in&quot; and &quot;provides
 * File objects out&quot;.
 * <br> It bundles the functionalities of several different elements, from the
 * LBG Protocol, notably :
 * <ul>
 *   <li> the {@link ThreadedDownloader}
 *   <li> the {@link Cache} for supplying data
 *   <li> the {@link EmbeddedFTPServer} and {@link EmbeddedBitTorrentServer}
 *   <li> the {@link Cache} being used of local data
 *   <li> the directory files are created in on disk
 * </ul>
 * Methods defined here can be thought of in 3 categories :
 * <br> 1) Cache/ Working Set Manipulation
 * <ul>
 *   <li> {@link #setWorkingSet(GridData[][])} and {@link #setWorkingSet(GridData[])} which allow setting a new working set
 *   <li> {@link #waitFor(GridData[])}
 *   <li> {@link #extract(GridData[][])} and {@link #extract(GridData[])} to go from many options to one unique grid data
 * </ul>
 * 2) File Serving
 * <br> {@link #host(GridData,boolean)} and {@link #host(GridData,boolean,int)}
 *      allow hosting some local data through the LBG Protocol.
 *      <br> {@link #store(GridData,boolean)} allows placing a file on disk
 *      without hosting the file.
 * <br> 3) File Retrieval
 * <br> {@link #getFile(GridData)} and {@link #getFile(GridData[])} return a File
 *      object hosting the provided data. If it isn't stored on disk yet, the
 *      manager will proceed to storage, but will not <i>serve</i> the file.
 *
 */
// synchronized (explicit locks) zones synchronize on GDM object
// synchronized (cacheLock)      zones synchronize on the working cache
public class GridDataManager {
	
	static final Logger DATALOGGER = Logger.getLogger("lbg.data");

	/** Special value used as capacity for unlimited capacity */
	public static final int INFINITE_CAPACITY = -1;
	
	/** Size in bytes of the buffer used to read in files for instance */
	private static final int READ_BUFFER_SIZE = 1024;
	
	// #################################################################################
	// MetaData extra key names
	// #################################################################################
	
	/**
	 * Key which maps to the {@link TorrentGridData} generated
	 * when the data was hosted through BitTorrent.
	 */
	static final String MEK_HOSTED_TORRENT 	= "hosted.torrent";
	/**
	 * Key which maps to the {@link FTPGridData} generated
	 * when the data was hosted through FTP.
	 */
	static final String MEK_HOSTED_FTP		= "hosted.ftp";
	/**
	 * Key which maps to the {@link GridData} used to download
	 * the associated data. It should be non-<tt>null</tt> only
	 * in the case of remote data, although keeping track of where
	 * local data comes from is possible through this key.
	 */
	static final String MEK_ORIGINAL_GD		= "original_data";
	/**
	 * Maps to the byte[] hash of the data, even when the file is store in
	 * a generated location and the File is not particularly meaningful
	 * (e.g. when hosting data on BitTorrent).
	 */
	static final String MEK_CHECKSUM = "checksum";
	/** Maps to the File used to store the file */
	static final String MEK_LOCAL_FILE = "stored_file";
	
	// #################################################################################
	// File providing policies
	// #################################################################################
	
	/** Option specifying that when asked for <i>this</i> file,
	 * the manager should start seeding it, and provide the
	 * corresponding {@link TorrentGridData} back
	 */
	public static final int HOST_TORRENT_SEED	= 1;
	/**
	 * Option specifying that when asked for <i>this</i> file,
	 * the manager should tell the tracker about it and start
	 * seeding it, returning the corresponding tracking
	 * {@link TorrentGridData} back.
	 */
	public static final int HOST_TORRENT_TRACK	= 3;
	/**
	 * Option specifying that when asked for <i>this</i> file,
	 * the manager should use the embedded FTP server to make
	 * it available to the outside, starting the FTP server if
	 * necessary, and returning the corresponding {@link FTPGridData}
	 */
	public static final int HOST_FTP			= 4;
	
	/**
	 * This index is where the torrent policy should be stored
	 * when constructing a new Working Set.
	 */
	public static final int SHARED_TORRENT	= 0;
	/**
	 * This index is where the FTP policy should be stored
	 * when constructing a new Working Set.
	 */
	public static final int SHARED_FTP			= 1;
	/**
	 * This index is where the Inline policy should be stored
	 * when constructing a new Working Set.
	 */
	public static final int SHARED_INLINE			= 2;
	/**
	 * A policy, represented by a single int, can take up to
	 * this many options when hosting. It matches the default
	 * preferences order.
	 */
	public static final int NUM_SHARE_OPTIONS		= 3;
	
	private final Measurement measurement;
	
	/** Compares two hashes byte by byte; neither may be <tt>null</tt> */
	static boolean equalHashes(byte[] hash1, byte[] hash2)
	{
		// Digests of different lengths are never equal. A null argument throws
		// NullPointerException.
		if (hash1.length != hash2.length) return false;
		
		for (int i = 0; i < hash1.length; i++)
		if (hash1[i] != hash2[i])
		return false;
		
		return true;
	}
	
	/**
	 * Hashes a given file with SHA-256.
	 * @param file the file to hash, which must match understandable by Java
	 * (i.e. must be accessible on the current filesystem).
	 * @return the digest of the file's content.
	 * @throws GridException wrapped the hash algorithm not available, or
	 * the file's access throwing an exception.
	 */
	public static byte[] hash(File file) throws GridException
	{
		// This is the same algorithm InlineGridData.getChecksum uses, so store can compare disk
		// files with inline data.
		return hash(file, "SHA-256");
	}
	
	/**
	 * Hashes a given file.
	 * @param file the file to hash, which must match understandable by Java
	 * (i.e. must be accessible on the current filesystem).
	 * @param algorithm which hash algorithm to use to perform hashing, e.g. "SHA-256".
	 * Has no impact on the size of the digest being return (always depends exclusively
	 * on the function).
	 * @return the digest of the file's content, which is {@link #hashToString(byte[]) printable}
	 * @throws GridException wrapped the hash algorithm not available, or
	 * the file's access throwing an exception.
	 */
	public static byte[] hash(File file, String algorithm) throws GridException
	{
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException nsa) {
			throw new GridException("File '" + file.getName() +
					"' already exists and hash cannot be checked", nsa);
		}
		
		try {
			InputStream is = new FileInputStream(file);
			try {
			byte[] buffer = new byte[READ_BUFFER_SIZE];
			// Reads at most READ_BUFFER_SIZE bytes per call until end of stream. An empty file
			// yields the digest of no input.
			int read = is.read(buffer, 0, READ_BUFFER_SIZE);
			while (read != -1)
			{
				md.update(buffer, 0, read);
				read = is.read(buffer, 0, READ_BUFFER_SIZE);
			}
			} finally {
				is.close();
			}
		}
		catch (IOException ioe) {
			throw new GridException("Could not hash " + file.getName());
		}
		
		return md.digest();
	}
	
	/**
	 * Produces a hexadecimal-rendition of a digest. The output will have
	 * an even numbers of printable characters, and can safely replace the
	 * argument to map to the exact same hash.
	 * @param hash the input byte array to print.
	 * @return the hexadecimal string, two characters per byte.
	 */
	public static String hashToString(byte[] hash)
	{
		StringBuilder out = new StringBuilder();
			
		// Each byte prints its high nibble then its low nibble, and the masks keep negative bytes
		// right: 0x0A gives "0a", -1 gives "ff".
		for (byte b : hash)
		out.append(String.format("%x%x", (b>>4) & 0xF, b & 0xF));
		
		return out.toString();
	}
	
	private ThreadedDownloader wsDownloader = null;
	
	private final EmbeddedFTPServer ftpServer;
	private final EmbeddedBitTorrentServer btServer;
	private final String hostname;
	private final int ftpDataPort;
	private int sharePreferences;
	
	/** Specified the download order, as INLINE, FTP, TORRENT*/
	private final int[] downloadPreferences = {SHARED_INLINE, SHARED_FTP, SHARED_TORRENT};
	
	/**
	 * Refers to the directory on disk which is to store all the cached data. If a relative
	 * path is given, it should be relative to the working directory being used when launching
	 * the GDM.
	 */
	private final String cacheDirectory;
	/**
	 * The local cache manages data that is <i>hosted</i> here and is unlimited in
	 * its capacity; the supplying cache holds data received from elsewhere.
	 */
	private final Cache<String> localCache, supplyingCache;
	
	private final Object cacheLock = new Object();
	
	/**
	 * Constructor for the GridDataManager class.
	 * @param hostname the hostname this GDM uses to declare itself to others
	 * @param cacheDir the path to a writtable directory on this GDM's
	 * 	file system.
	 * @param btDataPort the port which is to be used to transfer data
	 * 	through the BitTorrent protocol.
	 * @param ftpDataPort the port which is to be used to transfer data
	 * 	through FTP.
	 * @param trackerHost the hostname of a {@link TrackingServer}, which
	 * 	optionally can be null.
	 * @param trackerPort the port dedicated to data sharing on <tt>trackerHost</tt>.
	 * @param capacity the capacity of the cache dedicated to shared data, or
	 * 	{@link #INFINITE_CAPACITY}.
	 * @param sharePref the type of sharing preferred, as a combination of
	 * 		{@link GridDataManager#HOST_TORRENT_SEED}, {@link GridDataManager#HOST_TORRENT_TRACK}
	 * 		or {@link GridDataManager#HOST_FTP}. Read carefully
	 * 		the API documentation for {@link GridDataManager#host(GridData, boolean, int)}
	 * @param statsDirectory path to the directory in which stats are to be saved whenever
	 * 	the JVM shuts down. If <tt>null</tt>, stats won't be kept.
	 * @throws GridException if one of the preconditions listed above is violated.
	 */
	public GridDataManager(String hostname, String cacheDir,
			int btDataPort,
			int ftpDataPort,
			String trackerHost,
			int trackerPort,
			int capacity,
			int sharePref,
			String statsDirectory) throws GridException
	{
		// check not-null and valid ports
		if (hostname == null || hostname.equals(""))
			throw new GridException("GridDataManager: invalid hostname");
		if (cacheDir == null)
			throw new GridException("GridDataManager: null cache directory");
		if (!CommonNetHandling.isValidPort(ftpDataPort))
			throw new GridException("GridDataManager: invalid FTP data port: " + ftpDataPort);
		// capacity must be INFINITE_CAPACITY (-1) or at least 1. Zero and other negative values
		// are refused.
		if (capacity < 1 && capacity != INFINITE_CAPACITY)
			throw new GridException("GridDataManager: Capacity for supplying cache must be strictly positive");
		
		this.hostname = hostname;
		this.cacheDirectory = cacheDir;
		this.ftpServer = new EmbeddedFTPServer(hostname, cacheDir);
		this.btServer = new EmbeddedBitTorrentServer(cacheDirectory,
				trackerHost, trackerPort, btDataPort);
		
		// The directory is created before its writability is checked, so a directory that cannot
		// be created fails the canWrite test.
		CommonFileHandling.createDirectory(cacheDir);
		try {
			File dir = new File(cacheDir);
			if (!dir.canWrite()) throw new IOException(cacheDir + " is not writable");
		} catch (IOException e) {
			throw new GridException("Cache directory " + cacheDir + " is not valid", e);
		}
		
		this.ftpDataPort = ftpDataPort;
		this.sharePreferences = sharePref;
		
		// set-up the caches
		// local cache is never too big
		this.localCache = new UnlimitedCache<String>();
		// The supplying cache is bounded unless capacity is INFINITE_CAPACITY.
		if (capacity != INFINITE_CAPACITY)
			this.supplyingCache = new SlottedLRUCache<String>(capacity);
		else
			this.supplyingCache = new UnlimitedCache<String>();
		
		if (statsDirectory != null) {
			measurement = MeasurementFactory.createSummarizedMeasurement(this.hostname + ".cache_hit");
			Runtime.getRuntime().addShutdownHook(new Thread(new MeasurementSaver(measurement, statsDirectory)));
		}
		else
			measurement = null;
			
		// This hook is registered for every instance, whether or not the servers were ever
		// started.
		Runtime.getRuntime().addShutdownHook(new Thread(
			new Runnable() {
				public void run()
				{
					ftpServer.stop();
					btServer.stop();
				}}));
	}
	
	/** Pretty-printing function that displays most useful fields */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[GridDataManager]");
		sb.append("\n  ->  Cache directory=").append(cacheDirectory);
		sb.append("\n  ->  local cache=")	.append(localCache);
		sb.append("\n  ->  supplying cache=").append(supplyingCache);
		sb.append("\n  ->  BT.sharing=")	.append(btServer);
		sb.append("\n  ->  FTP.sharing=")	.append(ftpServer);
		sb.append("\n  ->  FTP.data port=")	.append(ftpDataPort);
		sb.append("\n  ->  Download preferences=");
		for (int pref : downloadPreferences)
		{
			switch (pref) {
				case SHARED_FTP:
					sb.append(" FTP");
					break;
				case SHARED_INLINE:
					sb.append(" INLINE");
					break;
				case SHARED_TORRENT:
					sb.append(" TORRENT");
					break;
				default:
					sb.append("*UNKNOWN*");
			}
		}
		sb.append("\n  ->  Sharing preferences=");
		if ((sharePreferences & HOST_FTP) != 0)
			sb.append(" FTP");
		if ((sharePreferences & (HOST_TORRENT_SEED | HOST_TORRENT_TRACK)) != 0)
			sb.append(" TORRENT");
		
		return sb.toString();
	}

	/**
	 * The data ID becomes the file name inside the cache directory, the same name hostOnFTP gives
	 * as the remote path.
	 */
	private File getDiskFile(String dataID)
	{
		return new File(cacheDirectory + File.separatorChar + dataID);
	}
	
	/** Ensures the given file lies within the cache directory, and returns it */
	private File checkInCacheDirectory(File file) throws GridException
	{
		try {
			File base = new File(cacheDirectory + File.separatorChar).getCanonicalFile();
			// Both paths are made canonical, so ".." and symbolic links are resolved before the
			// comparison. The walk starts at the parent, so the cache directory itself never
			// matches. The non-canonical file is returned.
			for (File parent = file.getCanonicalFile().getParentFile(); parent != null; parent = parent.getParentFile())
				if (parent.equals(base))
					return file;
		} catch (IOException e) {
			throw new GridException("Cannot resolve path of " + file.getPath(), e);
		}
		throw new GridException("Data file " + file.getPath() + " is outside of the cache directory");
	}
	
	/** Whether this manager has a default sharing policy */
	public boolean hasDefaultPolicy()
	{
		return sharePreferences != 0;
	}
	
	/** Whether the proposed data <tt>id</tt> is in this manager's local cache
	 * or supplying cache. When performing real operation, the other methods
	 * of this class should be used inside a <i>synchronized</i> block, otherwise
	 * race conditions can ruin the program.
	 * @param id the ID, as a String, defined by a GridData.
	 * @return whether the data is currently in local or supplying cache.
	 * @see #host(GridData, boolean, int)
	 * @see #store(GridData, boolean)
	 * @see Cache#has(Object) */
	protected boolean isCached(String id)
	{
		synchronized(cacheLock)
		{
			return this.localCache.has(id) || this.supplyingCache.has(id);
		}
	}
	
	/** Interaction with the underlying caches must be done in a synchronized way */
	protected Metadata<String> getMetadata(String id)
	{
		Metadata<String> meta = null;
		
		synchronized(cacheLock)
		{
			// The local cache is checked first, so an ID present in both caches reports its local
			// metadata.
			if ((meta = this.localCache.getMetadata(id)) == null)
				meta = this.supplyingCache.getMetadata(id);
		}
		
		return meta;
	}
	
	public synchronized boolean checkWorkingSet(GridData[] workingSet)
	{
		// This metadata carries only the id and size. Capacity is tested without adding anything
		// to the cache.
		Metadata<String>[] metas = new Metadata[workingSet.length];
		for (int i = 0; i < workingSet.length; i++) {
			metas[i] = new Metadata<String>(workingSet[i].id);
			metas[i].setWeight(workingSet[i].size);
		}

		return this.supplyingCache.canAdd(metas, false);
	}
	
	/**
	 * Sets a new working set, using for each data the preferred
	 * download option, and queues its download.
	 * @param workingSet the download options of each data
	 * @return whether the working set was accepted and queued
	 */
	public synchronized boolean setWorkingSet(GridData[][] workingSet)
	{
		return setWorkingSet(extract(workingSet));
	}
	
	public synchronized boolean setWorkingSet(GridData[] workingSet)
	{
		// A set that would not fit in the supplying cache is refused before the veto changes. null
		// lifts the veto and returns true without touching the downloader.
		if (workingSet != null && !checkWorkingSet(workingSet))
			return false;
		
		if (workingSet == null) {
			this.supplyingCache.setVeto(null);
			return true;
		}
		
		String[] veto = new String[workingSet.length];
		for (int i = 0; i < veto.length; i++) {
			assert workingSet[i] != null: "null element in working set";
			veto[i] = workingSet[i].id;
		}
		
		// The veto is set before queuing, so the supplying cache cannot pop working-set data while
		// it downloads.
		this.supplyingCache.setVeto(veto);
		
		if (this.wsDownloader == null)
			this.wsDownloader = new ThreadedDownloader(this);
		
		try {
			this.wsDownloader.setDownloadQueue(workingSet);
			return true;
		} catch (GridException e) {
			DATALOGGER.log(Level.WARNING, "Failed to download Working Set", e);
			return false;
		}
	}
	
	/**
	 * Blocks until every requirement is in a cache, then sets its local file copy. Every
	 * requirement must be in the current working set. An empty array returns at once and null
	 * throws.
	 */
	public synchronized void waitFor(GridData[] requirements) throws GridException {
		if (requirements == null)
			throw new GridException("waitFor: null requirements");
		if (requirements.length == 0)
			return;

		// In this class a non-empty veto is only set by setWorkingSet, which also creates
		// wsDownloader, so wsDownloader is non-null below.
		if (this.supplyingCache.vetoSize() <= 0)
			throw new GridException("Cannot wait for data in empty WS");
		
		// Hits are counted before any waiting. For example, 3 of 4 requirements already cached
		// gives 0.75, which is recorded only when stats are kept.
		int cache_hit_num = 0;
		
		for (GridData gd : requirements)
		{
			if (!this.supplyingCache.hasVetoOn(gd.id))
				throw new GridException("Cannot wait for data " + gd.id + ": it's not in the working set");
			
			if (this.isCached(gd.id))
				cache_hit_num++;
		}
		
		float cache_hit_ratio = (float)cache_hit_num/requirements.length;
		
		for (GridData gd : requirements)
		{
			boolean stored = this.isCached(gd.id);
			GridException e = this.wsDownloader.getException();
			
			// handle fatal errors
			if (e != null) throw e;
			while (!stored)
			{
				try {
					// wait() releases this object's monitor, letting store and the other
					// synchronized methods run. store notifies after every attempt, whether it
					// succeeds or fails.
					wait();
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					throw new GridException("Interrupted while waiting for data", e1);
				}
				
				// don't wait for a notify on a cause out of this method
				e = this.wsDownloader.getException();
				if (e != null) throw e;
				stored = this.isCached(gd.id);
			}
			
			// it is in, from now on (unless bug), it shouldn't get deleted
			// 		that tolerates the isCached() predicate value
			
			// preserve on who this has a veto, so that we get the proper self-generated metadata
			Cache<String> source = this.localCache;
			if (this.supplyingCache.has(gd.id))
				source = this.supplyingCache;
			
			gd.setLocalFileCopy((File)source.getMetadata(gd.id).getExtra(MEK_LOCAL_FILE));
		}
		
		if (measurement != null)
			measurement.addObservation(cache_hit_ratio);
	}
	
	public GridData[] extract(GridData[][] datas)
	{
		// A slot stays null when all of its options are null.
		GridData[] extracted = new GridData[datas.length];
		for (int i = 0; i < extracted.length; i++)
			extracted[i] = extract(datas[i]);
		return extracted;
	}
	
	/**
	 * Extracts one GridData from a set, by preference order
	 * @param data list of GridData referencing the same ID
	 * and file size, but with various download options
	 * @return <i>null</i> if nothing qualifies, the
	 * favorite option (as specified by this instance's
	 * policy) otherwise
	 */
	public GridData extract(GridData[] data)
	{
		// data is indexed by the SHARED_* constants, so it needs at least three slots. Preference
		// order is inline, then FTP, then torrent: {torrent, ftp, null} yields the FTP entry, and
		// all nulls yield null.
		GridData extracted = null;
		for (int j = 0; j < this.downloadPreferences.length; ++j)
			if (data[this.downloadPreferences[j]] != null) {
				extracted = data[this.downloadPreferences[j]];
				break;
			}
		
		return extracted;
	}
	
	/**
	 * Puts a file in this GridDataManager's cache, and
	 * activates file providing to tell the world you've got something!
	 * An instance's sharing policy will be used
	 * by calling {@link #host(GridData, boolean, int)}.
	 * 
	 * @param data the data to host, as could be generated here
	 * or downloaded from another location
	 * @param isLocal whether the provided data is a local file.
	 * 	If <tt>true</tt>, data is put in the local cache
	 * 	(thus it is moved from supplying cache if it is present there).
	 * 	If this data is not local yet (e.g. it was received),
	 * 	set <i>isLocal</i> to <tt>false</tt>.
	 * @throws GridException if anything went wrong in the process
	 * 	of hosting the file, or this GDM doesn't have a default policy
	 * 	setting.
	 * @see #store(GridData, boolean)
	 */
	public synchronized GridData[] host(GridData data, boolean isLocal) throws GridException
	{
		if (this.sharePreferences == 0)
			throw new GridException("Manager doesn't have a default policy");
		
		return host(data, isLocal, this.sharePreferences);
	}
	
	/**
	 * Hosts the provided data with a given policy, as specified by
	 * {@link #HOST_TORRENT_SEED}, {@link #HOST_TORRENT_TRACK} or {@link #HOST_FTP}.<br>
	 * @param data the data to host, as could be generated here
	 * or downloaded from another location
	 * @param isLocal whether the provided data is a local file.
	 * 	If <tt>true</tt>, data is put in the local cache
	 * 	(thus it is moved from supplying cache if it is present there).
	 * 	Otherwise, data is stored in the supplying cache.
	 * @param pref a combination of the hosting options
	 * described in the class documentation.
	 * @return a {@link #NUM_SHARE_OPTIONS}-sized array of GridData,
	 * such that grid_data[i] is the i-th hosting mode's GridData.
	 * For instance, hosting through BitTorrent could only happen
	 * if <tt>grid_data[0]</tt> is not <tt>null</tt> (using either
	 * SEED or TRACK options).
	 * @throws GridException if anything went wrong in the process
	 * 	of hosting the file, or when <i>pref</i> was left as 0
	 * 	since hosting <tt>data</tt> under no policy at all makes
	 * 	really no sense.
	 * @see #store(GridData, boolean)
	 */
	public GridData[] host(GridData data, boolean isLocal, int pref) throws GridException
	{
		if (data == null) throw new NullPointerException("Cannot host null data");
		if (pref == 0)
			throw new GridException("Cannot host without a proper sharing policy");
		
		// The inline slot is never filled by this method.
		GridData[] hosted = new GridData[NUM_SHARE_OPTIONS];
		for (int i = 0; i < hosted.length; hosted[i++] = null) ; // clean array
		
		// Hosting needs the file on disk and its metadata, so store runs first, and its exceptions
		// propagate.
		Metadata<String> meta = store(data, isLocal);
		
		// HOST_TORRENT_TRACK is 3 and so includes the SEED bit; this mask tests the two low bits.
		// pref 7 hosts on both torrent and FTP, and pref 4 hosts on FTP only.
		if ((pref & (HOST_TORRENT_SEED | HOST_TORRENT_TRACK)) != 0)
		{
			// Hosted forms are created once and kept in the metadata, so hosting the same data
			// again returns the same GridData objects.
			if (meta.getExtra(MEK_HOSTED_TORRENT) == null)
				meta.setExtra(MEK_HOSTED_TORRENT, this.btServer.track(meta));
			
			hosted[SHARED_TORRENT] = (GridData)meta.getExtra(MEK_HOSTED_TORRENT);
		}
		
		if ((pref & HOST_FTP) != 0)
		{
			if (meta.getExtra(MEK_HOSTED_FTP) == null)
				meta.setExtra(MEK_HOSTED_FTP, this.hostOnFTP(meta));
			
			hosted[SHARED_FTP] = (GridData)meta.getExtra(MEK_HOSTED_FTP);
		}
		
		return hosted;
	}
	
	/**
	 * Stores a data in cache without hosting it. In essence, this method :
	 * <ul>
	 *   <li> saves the file associated with <i>data</i> in the
	 *   	cache directory
	 *   <li> creates a {@link Metadata} object describing the data
	 *      <i>data</i>, and where is it stored locally
	 *   <li> records the metadata within its active cache,
	 *   	to permit {@link ThreadedDownloader} to be aware of this data's
	 *   	presence on disk
	 * </ul>
	 * To have another node get a copy of this file, a hosting
	 * method will have to be called by the sending host.
	 * <ul>
	 *   <li> {@link #host(GridData, boolean)} shares data according to
	 *   	the default policy of the manager
	 *   <li> {@link #host(GridData, boolean, int)} shares the
	 *      data under the policy parameterized by the caller
	 * </ul>
	 * 
	 * @param data the file description to store.
	 * @param isLocal according to the contract when calling one of
	 * the {@link #host(GridData, boolean) host} one of the overloaded
	 * hosting methods. If <tt>true</tt>, the data is recorded in the
	 * local cache, otherwise in the supplying cache.
	 * @return a metadata object bound to the provided data.
	 * @throws GridException if data with the same id is already
	 * recorded or on disk with a different hash, or storing failed.
	 */
	Metadata<String> store(GridData data, boolean isLocal) throws GridException {

		try {
			if (data == null)
				throw new GridException("GridDataManager: cannot store null data");
	
			if (data instanceof TorrentGridData)
				this.btServer.start();
			
			Cache<String> destination =	isLocal ? this.localCache : this.supplyingCache;
			Metadata<String> meta = null;
			
			// Every cache lookup and change happens under cacheLock. Data already in the local
			// cache stays there even when isLocal is false, so it is refreshed in place rather
			// than copied into the supplying cache.
			synchronized(cacheLock)
			{
				// moving supply --> local
				// we can NEVER put in local with no meta data
				if (isLocal && this.supplyingCache.has(data.id)) {
					meta = this.supplyingCache.remove(data.id);
					assert meta != null;
					Metadata<String> safety = this.localCache.add(data.id, meta);
					assert safety == null : "Local cache should be unlimited";
				}
				// remove / refresh if needed (same data as in local cache or we've not given out its location yet
				else
					if (this.localCache.has(data.id)) {
						meta = this.localCache.getMetadata(data.id);
						destination = this.localCache;
					}
					else
						meta = this.supplyingCache.getMetadata(data.id);
			}
			
			// Don't store again if already in cache (with correct hash)
			byte[] checksum = data.getChecksum();
			// An ID that is already recorded is reused only when the checksums match; any other
			// checksum is refused, so one ID never maps to two contents. A match re-adds the entry
			// to its own cache to refresh it.
			if (meta != null) {// the file is already there
				// end of story, only issue is if we have another file with the same ID stored
				
				if (equalHashes(checksum, (byte[]) meta.getExtra(MEK_CHECKSUM)))
				{
					data.setLocalFileCopy((File) meta.getExtra(MEK_LOCAL_FILE));
					Metadata<String> safety = destination.add(data.id, meta);
					assert safety == null : "A refresh shouldn't pop anything";
					// Wakes threads in waitFor, which wait on this object's monitor and recheck
					// the caches on every wake-up.
					synchronized (this)	{	notifyAll();	}
					return meta;
				}
				else
					throw new GridException("Data for '" + data.id +
							"' already recorded with a different hash");
			}
			
			// #########################################
			// from now on the file is either not there, or a difference has been detected
			
			File diskFile = checkInCacheDirectory(getDiskFile(data.id));
			// storing none would be saved as a (0-byte) file, which must be erased before trying again
			if (diskFile.exists() && diskFile.length() == 0 && !diskFile.delete())
				DATALOGGER.warning("Failed to delete empty file " + data.id);
			
			// A non-empty file already on disk is adopted without any transfer, but only when its
			// SHA-256 digest equals the data's checksum. Otherwise storing fails and the file is
			// left in place.
			if (diskFile.exists()) {
				byte[] diskChecksum = hash(diskFile);
				if (equalHashes(checksum, diskChecksum))
					data.setLocalFileCopy(diskFile);
				else
					// an existing file is only reused if it matches the hash of the data
					throw new GridException("File '" + data.id + "' already exists " +
							"with a different hash (existing file is " + diskFile.length() + "B long)" +
							"\n\tdisk hash: " + hashToString(diskChecksum) +
							"\n\texp. hash: " + hashToString(checksum));
			}
			else {// the file is NOT on disk local directory yet, just host it here
				if (data instanceof FTPGridData)
					((FTPGridData)data).setLocalParameters(hostname, this.ftpDataPort);
				if (data instanceof TorrentGridData)
					((TorrentGridData)data).getDownloadManager();
				
				data.toFile(diskFile);
				
				if (data instanceof TorrentGridData)
					((TorrentGridData)data).getDownloadManager();
			}
			
			// Metadata++
			meta = new Metadata<String>(data.id);
			meta.setExtra(MEK_LOCAL_FILE, diskFile);
			meta.setWeight	   (data.size);
			meta.setExtra(MEK_CHECKSUM,		checksum);
			
			// if some refresh has been needed, they have already been done
			if (!(data instanceof InlineGridData) && (meta.getExtra(MEK_ORIGINAL_GD) == null))
				meta.setExtra(MEK_ORIGINAL_GD, data);
			
			// move data around
			// The manager's monitor is taken before cacheLock, in the order waitFor and getFile
			// take them, since deleteEntry needs it.
			try {
				synchronized (this) {
					synchronized(cacheLock) {
						// Adding to the bounded supplying cache may evict another entry. The evicted
						// entry's torrent and disk file are removed at once. A VetoException means
						// every eviction candidate is in the working set.
						Metadata<String> removed = destination.add(data.id, meta);
						// current policy : any non-null return value should mean previous file should be deleted
						if (removed != null) deleteEntry(removed);
					}
				}
			}
			catch (VetoException ex) {
				throw new GridException("Storing data " + data.id +
					" failed: couldn't find another data to pop that is not in active working set.", ex);
			}
			
			synchronized (this)	{	notifyAll();	}
					
			return meta;
		}
		catch (VetoException ve) {
			synchronized (this)	{	notifyAll();	}
			throw new GridException("Went against a veto while refreshing the cache", ve);
		}
		catch (GridException ge) {
			synchronized (this)	{	notifyAll();	}
			throw ge;
		}
	}
	
	/** 
	 * Seeds already stored data through BitTorrent, which
	 * will permit transferring data to other workers.<br>
	 * Only data stored on disk can be seeded.
	 * 
	 * @param datasOptions many options to redistribute, from many workers.
	 * Those with a torrent option <i>must</i> be known to the GridDataManager
	 * (i.e. previously found in store).
	 * 
	 * @throws GridException if a provided data doesn't correspond to an
	 * existing entry in cache.
	 */
	public synchronized void seed(GridData[][] datasOptions) throws GridException
	{
		// adds automatically to seed tracker
		this.btServer.start();
		
		// Each options array is indexed by the SHARED_* constants and needs at least three slots
		// for extract. selected is used only for the log line.
		for (GridData[] options : datasOptions)
		{
			if (options[SHARED_TORRENT] != null)
			{
				GridData selected = extract(options);
				DATALOGGER.finest("Re-seeding " + selected.id + ", first transferred as " + selected.getClass().getSimpleName());
				File f = checkInCacheDirectory(getDiskFile(options[SHARED_TORRENT].id));
				assert f.exists(): "We can only seed existing files";
				Metadata<String> meta = getMetadata(options[SHARED_TORRENT].id);
				if (meta == null)
					throw new GridException("Data " + options[SHARED_TORRENT].id + " is not known by the cache. " +
							"Only already downloaded data can be seeded.");
				// Data first received through a torrent already has one as its origin and is
				// skipped.
				if (meta.getExtra(MEK_ORIGINAL_GD) instanceof TorrentGridData)
					// we're already seeding this
					continue;
				
				// The torrent form is written onto the existing file and becomes the recorded
				// origin, which getSeedCount then reads.
				options[SHARED_TORRENT].toFile(f);
				meta.setExtra(MEK_ORIGINAL_GD, options[SHARED_TORRENT]);
			}
		}
		
		DATALOGGER.finer("Done sending data for seeding");
	}
	
	/**
	 * Counts how many other clients are seeding the requested data.
	 * While seeding counts are obviously not 100% accurate, they
	 * permit warning users about a data disappearance, or a
	 * too small number of seeds currently available.
	 * @param dataID the ID of the data to look up.
	 * @param countPeers whether to include peers in the count.
	 * @return the seed count given by the BitTorrent tracker, plus
	 * the peers if <tt>countPeers</tt> is set; <tt>0</tt> when the
	 * data is unknown or not associated with a torrent.
	 */
	public int getSeedCount(String dataID, boolean countPeers)
	{
		Metadata<String> data;
		synchronized (cacheLock)
		{
			if ((data = this.getMetadata(dataID)) == null)
				return 0;
		}
		
		TorrentGridData tgd;
		// A torrent created by hosting here takes precedence over the torrent the data came from.
		// Data with neither counts 0.
		if ((tgd = (TorrentGridData) data.getExtra(MEK_HOSTED_TORRENT)) == null)
		{
			GridData gd;
			if (!((gd = (GridData) data.getExtra(MEK_ORIGINAL_GD)) instanceof TorrentGridData))
				return  0;
			tgd = (TorrentGridData) gd;
		}
		
		assert tgd != null: "TorrentGridData should be non-null";
		assert tgd.getDownloadManager() != null:
			"Download manager was used for download and shouldn't be null";
	
		int seeds = tgd.getDownloadManager().getTrackerScrapeResponse().getSeeds();
		if (countPeers) seeds += tgd.getDownloadManager().getTrackerScrapeResponse().getPeers();
		return seeds;
	}
	
	/**
	 * Removes the entry from BitTorrent and deletes its file
	 * on disk. Failures are logged, not thrown.
	 * @param toDelete the entry to delete, as extracted from a cache
	 * or previously recorded cache entry.
	 */
	private synchronized void deleteEntry(Metadata<String> toDelete)
	{
		// delete has to be uninterrupted
		
		try {
			// A failed torrent removal is only logged, and the file is still deleted. This method
			// never throws GridException.
			this.btServer.removeFromBitTorrent(toDelete);
		} catch (GridException e) {
			DATALOGGER.log(Level.WARNING, "Torrent data " + toDelete.id + " wasn't properly removed", e);
		}
		
		File toDeleteFile = (File)toDelete.getExtra(MEK_LOCAL_FILE);
		assert toDeleteFile != null: "File was stored but we lost 'where'";
		
		if (toDeleteFile.delete())
			DATALOGGER.fine("Data "+ toDelete.id + " expired, it was" +
							" removed from cache " + "(was: " +
							toDeleteFile.getAbsolutePath() + ")");
		else
			DATALOGGER.warning("Data "+ toDelete.id + " expired but could" +
							" not be physically deleted from cache. It should be" +
							" safe to delete it manually (left in: " +
							toDeleteFile.getAbsolutePath() + ")");
	}
	
	/** Returns a File in which the provided file is stored,
	 * downloading and writing to disk the data if needed.
	 */
	public synchronized File getFile(GridData data) throws GridException
	{
		// New data goes to the supplying cache and may later be evicted. Data that is already
		// local stays local.
		return (File) this.store(data, false).getExtra(MEK_LOCAL_FILE);
	}
	
	/** Returns a File in which the provided file is stored,
	 * downloading and writing to disk the data if needed.
	 */
	public synchronized File getFile(GridData[] data) throws GridException
	{
		// When extract finds no option, store receives null and throws GridException.
		return (File) this.store(this.extract(data), false).getExtra(MEK_LOCAL_FILE);
	}
	
	/**
	 * Closes and restarts the FTP server, shutting down
	 * previous server before.
	 * @throws GridException if either shutting down the
	 * current server or restarting one failed.
	 */
	public synchronized void restartFTPServer() throws GridException {
		ftpServer.stop();
		this.ftpServer.start();
	}
	
	/** Sets the port of the embedded FTP server.
	 * @return	<tt>this</tt>.
	 */
	public GridDataManager setFTPConfig(int port) throws GridException
	{
		this.ftpServer.setConfig(port);
		return this;
	}
	
	/** Sets the port and credentials of the embedded FTP server.
	 * @return	<tt>this</tt>.
	 */
	public GridDataManager setFTPConfig(int port, String user, String password) throws GridException
	{
		this.ftpServer.setConfig(port, user, password);
		return this;
	}
	
	/**
	 * Hosts a file on this manager's FTP server. If the server
	 * hadn't been started (default), start it first.<br>
	 * However, if the server is restarted by another thread
	 * during the time this method synchronizes, an exception
	 * might also arise.
	 * @param meta a metadata entry describing which file to host,
	 * as stored on disk.
	 * @return an FTPGridData pointing to that file.
	 * @throws GridException if the FTP server
	 * 		wasn't started and couldn't be started now.
	 */
	private FTPGridData hostOnFTP(Metadata<String> meta) throws GridException
	{
		ftpServer.start();

		// The remote path is the data ID, which matches getDiskFile's naming under the directory
		// the FTP server was built with.
		return new FTPGridData(meta.id, meta.getWeight(), this.hostname, ftpServer.getPort(), meta.id, ftpServer.getUser(), ftpServer.getPassword(), (byte[]) meta.getExtra(MEK_CHECKSUM));
	}
}
