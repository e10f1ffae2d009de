/*
 * Stand-in for outside code that no registry serves: the Azureus core (a BitTorrent client and
 * tracker), written from the project's callers (EmbeddedBitTorrentServer, TorrentGridData,
 * AzureusListener, GridDataManager). Only the members they use, and no network: a torrent records
 * its file's path and hash, and a download copies that file's bytes on the same machine.
 */
package org.gudy.azureus2.core3.torrent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A torrent of one file: {"announce": url, "source": absolute path of the file it was made from,
 * "info": {"name", "length", "sha1" of the content}}. Its hash is the SHA-1 of the bencoded info.
 * Byte strings are byte[], integers Long, dictionaries Map.
 */
public class TOTorrent {

	private final Map<String, Object> root;

	TOTorrent(Map<String, Object> root) throws TOTorrentException {
		if (!(root.get("announce") instanceof byte[]) || !(root.get("source") instanceof byte[])
				|| !(root.get("info") instanceof Map))
			throw new TOTorrentException("not a torrent: " + root.keySet());
		Map<?, ?> info = (Map<?, ?>) root.get("info");
		if (!(info.get("name") instanceof byte[]) || !(info.get("length") instanceof Long)
				|| !(info.get("sha1") instanceof byte[]))
			throw new TOTorrentException("torrent info incomplete: " + info.keySet());
		this.root = root;
	}

	/** The SHA-1 of the bencoded info dictionary. */
	public byte[] getHash() throws TOTorrentException {
		try {
			return MessageDigest.getInstance("SHA-1").digest(encode(root.get("info")));
		}
		catch (NoSuchAlgorithmException e) {
			throw new TOTorrentException("no SHA-1", e);
		}
	}

	/** The file the torrent was made from. */
	public File getSourceFile() {
		return new File(new String((byte[]) root.get("source"), StandardCharsets.UTF_8));
	}

	public long getSize() {
		return (Long) info().get("length");
	}

	/** The SHA-1 of the file's content. */
	public byte[] getContentHash() {
		return (byte[]) info().get("sha1");
	}

	public String getAnnounceURL() {
		return new String((byte[]) root.get("announce"), StandardCharsets.UTF_8);
	}

	public void serialiseToBEncodedFile(File file) throws TOTorrentException {
		try {
			Files.write(file.toPath(), encode(root));
		}
		catch (IOException e) {
			throw new TOTorrentException("cannot write " + file, e);
		}
	}

	/** A copy of the torrent as nested maps. */
	public Map<String, Object> serialiseToMap() throws TOTorrentException {
		return copy(root);
	}

	static TOTorrent readBEncodedFile(File file) throws TOTorrentException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			Object value = decode(new PushbackInputStream(in));
			if (!(value instanceof Map))
				throw new TOTorrentException(file + " is not a bencoded dictionary");
			return new TOTorrent(copy((Map<?, ?>) value));
		}
		catch (IOException e) {
			throw new TOTorrentException("cannot read " + file, e);
		}
	}

	private Map<?, ?> info() {
		return (Map<?, ?>) root.get("info");
	}

	static Map<String, Object> copy(Map<?, ?> map) throws TOTorrentException {
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<?, ?> e : map.entrySet()) {
			Object value = e.getValue();
			if (value instanceof Map)
				value = copy((Map<?, ?>) value);
			else if (value instanceof byte[])
				value = ((byte[]) value).clone();
			else if (value instanceof Number)
				value = ((Number) value).longValue();
			else
				throw new TOTorrentException("unsupported torrent value for " + e.getKey());
			result.put(String.valueOf(e.getKey()), value);
		}
		return result;
	}

	private static byte[] encode(Object value) throws TOTorrentException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			encode(value, out);
		}
		catch (IOException e) {
			throw new TOTorrentException("cannot encode", e);
		}
		return out.toByteArray();
	}

	private static void encode(Object value, OutputStream out) throws IOException, TOTorrentException {
		if (value instanceof byte[]) {
			byte[] b = (byte[]) value;
			out.write((b.length + ":").getBytes(StandardCharsets.US_ASCII));
			out.write(b);
		}
		else if (value instanceof Long)
			out.write(("i" + value + "e").getBytes(StandardCharsets.US_ASCII));
		else if (value instanceof Map) {
			out.write('d');
			// keys in sorted order, so equal dictionaries encode alike
			for (Map.Entry<?, ?> e : new TreeMap<Object, Object>((Map<?, ?>) value).entrySet()) {
				encode(String.valueOf(e.getKey()).getBytes(StandardCharsets.UTF_8), out);
				encode(e.getValue(), out);
			}
			out.write('e');
		}
		else
			throw new TOTorrentException("cannot encode " + value);
	}

	private static Object decode(PushbackInputStream in) throws IOException, TOTorrentException {
		int c = in.read();
		if (c == 'i')
			return Long.parseLong(readUntil(in, 'e'));
		if (c == 'd') {
			Map<String, Object> map = new HashMap<String, Object>();
			while ((c = in.read()) != 'e') {
				if (c < 0)
					throw new TOTorrentException("truncated dictionary");
				in.unread(c);
				Object key = decode(in);
				if (!(key instanceof byte[]))
					throw new TOTorrentException("dictionary key is not a string");
				map.put(new String((byte[]) key, StandardCharsets.UTF_8), decode(in));
			}
			return map;
		}
		if (c >= '0' && c <= '9') {
			in.unread(c);
			int length = Integer.parseInt(readUntil(in, ':'));
			byte[] b = in.readNBytes(length);
			if (b.length != length)
				throw new TOTorrentException("truncated string");
			return b;
		}
		throw new TOTorrentException("unexpected bencode byte " + c);
	}

	private static String readUntil(InputStream in, char end) throws IOException, TOTorrentException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != end) {
			if (c < 0)
				throw new TOTorrentException("truncated bencode");
			sb.append((char) c);
		}
		return sb.toString();
	}
}
