package lbg.searchengine.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.peer.service.ExternalPeerHandle;
import lbg.protocol.rpc.HandleDownloader;
import lbg.searchengine.LiveSearchEngineServer;
import lbg.searchengine.SearchEngineResponse;

/**
 * A live search engine reached through its downloaded handle on loopback: it indexes live peers,
 * drops dead ones, and answers getHandles(since) with the newer entries only.
 */
public class LiveSearchEngineServiceTest {

	/** ids of the peers whose isAlive() answers false */
	static final Set<String> dead = Collections.synchronizedSet(new HashSet<String>());

	/** A peer handle that only knows its id; it travels through the RPC like a real one. */
	static class FakePeer implements InvocationHandler, Serializable {
		static final long serialVersionUID = 1L;
		final String id;
		FakePeer(String id) { this.id = id; }
		public Object invoke(Object proxy, Method m, Object[] args) {
			switch (m.getName()) {
				case "id": return id;
				case "isAlive": return ! dead.contains(id);
				case "hashCode": return id.hashCode();
				case "equals": return args[0] == proxy;
				case "toString": return "[FakePeer " + id + "]";
				default: throw new UnsupportedOperationException(m.getName());
			}
		}
	}

	static ExternalPeerHandle peer(String id) {
		return (ExternalPeerHandle) Proxy.newProxyInstance(ExternalPeerHandle.class.getClassLoader(),
				new Class<?>[] {ExternalPeerHandle.class}, new FakePeer(id));
	}

	static String[] ids(SearchEngineResponse r) {
		String[] ids = new String[r.handles.length];
		for (int i = 0; i < ids.length; i++) ids[i] = r.handles[i].id();
		Arrays.sort(ids);
		return ids;
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/** Polls the engine (add is fire-and-forget) until it lists exactly the expected ids. */
	static void awaitHandles(SearchEngineHandle se, String... expected) throws Exception {
		String[] got = null;
		for (int i = 0; i < 50; i++) {
			got = ids(se.getHandles());
			if (Arrays.equals(got, expected)) return;
			Thread.sleep(100);
		}
		assertArrayEquals(expected, got);
	}

	@BeforeClass
	public static void liveMode() throws Exception {
		LightweightBarteringGrid.setMode(VirtualizationLevel.LIVE_MODE);
	}

	@Test
	public void addsLivePeersAndDropsDeadOnes() throws Exception {
		int port = freePort();
		new LiveSearchEngineServer("se-a", "127.0.0.1", port, 1).startService();
		SearchEngineHandle se = HandleDownloader.downloadSearchEngineHandle("127.0.0.1", port);
		assertEquals("se-a", se.id());

		dead.add("gone");
		se.add(peer("gone"));
		se.add(peer("alive"));
		se.add(peer("dies-later"));
		awaitHandles(se, "alive", "dies-later");

		// the periodic sweep (every second here) drops a peer that stopped answering
		dead.add("dies-later");
		awaitHandles(se, "alive");
	}

	@Test
	public void getHandlesSinceReturnsOnlyNewerHandles() throws Exception {
		int port = freePort();
		new LiveSearchEngineServer("se-b", "127.0.0.1", port, 30).startService();
		SearchEngineHandle se = HandleDownloader.downloadSearchEngineHandle("127.0.0.1", port);

		se.add(peer("old"));
		awaitHandles(se, "old");
		// the engine's clock counts seconds: let it tick past the old entry
		long before = se.getHandles().timestamp;
		while (se.getHandles().timestamp == before) Thread.sleep(50);
		long since = se.getHandles().timestamp;

		se.add(peer("new"));
		awaitHandles(se, "new", "old");
		assertArrayEquals(new String[] {"new"}, ids(se.getHandles(since)));
		assertArrayEquals(new String[] {"new", "old"}, ids(se.getHandles(before)));
	}
}
