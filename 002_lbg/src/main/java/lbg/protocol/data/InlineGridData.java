package lbg.protocol.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lbg.common.exception.GridException;

/**
 * GridData subclass carrying the data itself in memory.
 * @see FTPGridData
 * @see TorrentGridData
 */
public class InlineGridData extends GridData {
	
	static final long serialVersionUID = -1220620537770888733L;

	private byte[] data;
	private byte[] checksum;
	
	public InlineGridData(String id, byte[] data) throws GridException {
		// A null array throws NullPointerException here.
		super(id, data.length);
		this.data = data;
		this.checksum = null;
	}
	
	/**
	 * Converts data as contained in memory into a file on disk.
	 * @throws GridException if the output file was null,
	 * already exists, or write operations on the file failed.
	 */
	@Override
	public void toFile(File file) throws GridException {
		if (file == null)
			throw new GridException("FTPGridData: null output file");
		// An existing file is never overwritten. store deletes a leftover 0-byte file before
		// calling this method.
		if (file.exists())
			throw new GridException("File already exists");
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException fnfe) {
			throw new GridException("Could not create output stream for " +
				file.getAbsolutePath(), fnfe);
		}
		try {
			fos.write(data);
		} catch (IOException e) {
			throw new GridException("Could not write to " +
					file.getAbsolutePath(), e);
		} finally {
			try {
				fos.close();
			} catch (IOException e) {}
		}
	}
	
	@Override
	public byte[] getChecksum() throws GridException {
		if (this.checksum != null) return this.checksum;
		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException nsa) {
			throw new GridException("Cannot hash data " + this.id, nsa);
		}
		// SHA-256 over the whole array matches GridDataManager.hash, so store can compare it with
		// a file on disk. The digest is cached, and the array is kept by reference.
		this.checksum = md.digest(this.data);
		return this.checksum;
	}
	
	/**
	 * {@inheritDoc}
	 * return a stream reading from the real
	 * byte[] data representing this file.
	 */
	@Override
	public InputStream getInputStream() {
		// Each call returns a new stream starting at the first byte.
		return new ByteArrayInputStream(this.data);
	}
}
