/*
 * Adds four dotted keys, where e is also a prefix of e.f, reads values back with get, and checks
 * that enumerate prints an entry as "key = value".
 */
package lbg.simulator.tools.aggregator;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The trie keeps a value per dotted key, prefixes included.
 */
public class LogPropertiesTrieTest {

	@Test
	public void storesAndEnumeratesDottedKeys() throws Exception {
		LogPropertiesTrie t = new LogPropertiesTrie();
		t.add("a.b.c", "1");
		t.add("a.b.d", "2");
		t.add("e", "3");
		t.add("e.f", "4");
		assertEquals("1", t.get("a.b.c"));
		assertEquals("3", t.get("e"));
		assertEquals("4", t.get("e.f"));
		String all = t.enumerate();
		assertTrue(all.contains("a.b.d = 2"));
	}

}
