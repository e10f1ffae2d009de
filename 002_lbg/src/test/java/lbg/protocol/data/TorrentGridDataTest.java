/*
 * Checks the BitTorrent handoff on loopback. A GridDataManager given a tracker host, port and
 * HOST_TORRENT_TRACK hosts 200000 random bytes. The entry it returns at SHARED_TORRENT goes
 * through Java serialization in memory. A second manager with no tracker then resolves the copy to
 * a local file whose bytes must match.
 */
package lbg.protocol.data;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The torrent path: a peer's manager tracks a file through EmbeddedBitTorrentServer, the
 * TorrentGridData crosses the wire serialized, and a resource's manager downloads it.
 */
public class TorrentGridDataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Binding port 0 lets the OS pick an unused port; the socket is closed at once and only the
	 * number is kept.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	@Test(timeout = 20000)
	public void resourceDownloadsFileTrackedByPeer() throws Exception {
		// Saved before any manager exists so the finally block can put it back.
		String home = System.getProperty("user.home");
		try {
			byte[] bytes = new byte[200000];
			// Seed 3 makes the payload identical on every run.
			new java.util.Random(3).nextBytes(bytes);
			GridDataManager peer = new GridDataManager("127.0.0.1", tmp.newFolder("peer").getPath(), freePort(), freePort(),
					"127.0.0.1", freePort(), GridDataManager.INFINITE_CAPACITY, GridDataManager.HOST_TORRENT_TRACK, null);
			GridDataManager resource = new GridDataManager("127.0.0.1", tmp.newFolder("res").getPath(), freePort(), freePort(),
					null, 0, GridDataManager.INFINITE_CAPACITY, 0, null);
			GridData[] hosted = peer.host(new InlineGridData("p.u.input.bin", bytes), true);

			ByteArrayOutputStream wire = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(wire)) {
				out.writeObject(hosted[GridDataManager.SHARED_TORRENT]);
			}
			GridData received;
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(wire.toByteArray()))) {
				received = (GridData) in.readObject();
			}
			// The resource manager never saw the bytes, so the file it returns must come from the
			// peer through the deserialized descriptor.
			File got = resource.getFile(received);
			assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
		}
		finally {
			// starting the BitTorrent service sets user.home for the whole JVM
			System.setProperty("user.home", home);
		}
	}
}
