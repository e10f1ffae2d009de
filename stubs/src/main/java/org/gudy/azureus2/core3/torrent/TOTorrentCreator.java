/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.torrent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes the torrent of one file: reads it whole for its length and SHA-1.
 */
public class TOTorrentCreator {

	private final File file;
	private final URL announce_url;

	TOTorrentCreator(File file, URL announce_url) {
		this.file = file;
		this.announce_url = announce_url;
	}

	public TOTorrent create() throws TOTorrentException {
		long length = 0;
		MessageDigest sha1;
		try (InputStream in = Files.newInputStream(file.toPath())) {
			sha1 = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) {
				sha1.update(buffer, 0, n);
				length += n;
			}
		}
		catch (IOException | NoSuchAlgorithmException e) {
			throw new TOTorrentException("cannot read " + file, e);
		}
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("name", file.getName().getBytes(StandardCharsets.UTF_8));
		info.put("length", length);
		info.put("sha1", sha1.digest());
		Map<String, Object> root = new HashMap<String, Object>();
		root.put("announce", String.valueOf(announce_url).getBytes(StandardCharsets.UTF_8));
		root.put("source", file.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
		root.put("info", info);
		return new TOTorrent(root);
	}
}
