/*
 * Exercises the embedded FTP server over loopback. A peer's GridDataManager hosts 300000 random
 * bytes over FTP, and a resource's manager fetches them byte for byte. Fetching a name the server
 * lacks throws GridException. A raw socket session shows commands refused before login and STOR
 * and DELE refused after it. Every test has a 20 s timeout, and the After method stops any server
 * a test started.
 */
package lbg.protocol.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import lbg.common.exception.GridException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FTP path on loopback: a peer's manager hosts a file on its embedded server and a
 * resource's manager fetches it with FTPGridData; a missing file fails; the restricted
 * handler refuses what its list leaves out.
 */
public class EmbeddedFTPServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EmbeddedFTPServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	static int freePort() throws Exception {
		// Port 0 lets the OS choose; the socket is closed on return so the port can be handed on.
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	@Test(timeout = 20000)
	public void resourceFetchesFileHostedOnPeerFtp() throws Exception {
		byte[] bytes = new byte[300000];
		// The fixed seed yields the same bytes on every run.
		new java.util.Random(7).nextBytes(bytes);
		// Only the peer manager hosts over FTP, on its own configured port; the resource manager
		// passes 0 hosting flags and only downloads.
		GridDataManager peer = new GridDataManager("127.0.0.1", tmp.newFolder("peer").getPath(), freePort(), freePort(),
				null, 0, GridDataManager.INFINITE_CAPACITY, GridDataManager.HOST_FTP, null).setFTPConfig(freePort());
		GridDataManager resource = new GridDataManager("127.0.0.1", tmp.newFolder("res").getPath(), freePort(), freePort(),
				null, 0, GridDataManager.INFINITE_CAPACITY, 0, null);
		GridData[] hosted = peer.host(new InlineGridData("p.u.input.bin", bytes), true);
		// SHARED_FTP picks the FTP-shared descriptor from the array host returned.
		File got = resource.getFile(hosted[GridDataManager.SHARED_FTP]);
		assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
	}

	@Test(timeout = 20000)
	public void missingFileFailsWithError() throws Exception {
		server = new EmbeddedFTPServer("127.0.0.1", tmp.newFolder("cache").getPath());
		server.setConfig(freePort(), "u", "p");
		server.start();
		FTPGridData data = new FTPGridData("absent", 10, "127.0.0.1", server.getPort(), "absent", "u", "p", new byte[32]);
		data.setLocalParameters("127.0.0.1", freePort());
		File target = new File(tmp.getRoot(), "absent");
		try {
			data.toFile(target);
			fail("download of a file the server lacks succeeded");
		}
		catch (GridException expected) {
		}
	}

	@Test(timeout = 20000)
	public void restrictedHandlerRefusesCommandsOutsideItsList() throws Exception {
		File cache = tmp.newFolder("cache");
		server = new EmbeddedFTPServer("127.0.0.1", cache.getPath());
		server.setConfig(freePort(), "u", "p");
		server.start();
		try (Socket s = new Socket("127.0.0.1", server.getPort())) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
			OutputStream out = s.getOutputStream();
			// Replies: greeting 220, RETR before login 530, user accepted 331, logged in 230, STOR
			// and DELE refused 530, goodbye 221.
			assertEquals("220", in.readLine().substring(0, 3));
			assertEquals("530", send(out, in, "RETR x").substring(0, 3));
			assertEquals("331", send(out, in, "USER u").substring(0, 3));
			assertEquals("230", send(out, in, "PASS p").substring(0, 3));
			assertEquals("530", send(out, in, "STOR x").substring(0, 3));
			assertEquals("530", send(out, in, "DELE x").substring(0, 3));
			assertEquals("221", send(out, in, "QUIT").substring(0, 3));
		}
		// The refused STOR created nothing in the cache folder.
		assertFalse(new File(cache, "x").exists());
	}

	private static String send(OutputStream out, BufferedReader in, String line) throws Exception {
		// FTP commands are ASCII lines ended by CRLF; only one reply line is read, so each reply
		// must be single-line.
		out.write((line + "\r\n").getBytes("US-ASCII"));
		out.flush();
		return in.readLine();
	}
}
