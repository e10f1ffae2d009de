package lbg.simulator.tools.aggregator;

import java.util.StringTokenizer;
import java.util.TreeMap;

import lbg.common.exception.GridException;

public class LogPropertiesTrie {

	/**
	 * root node of the grid peer log properties structure (the key to get to
	 * this tree is theoretically "null" so no need to actually store one).
	 */
	private LogPropertiesTrieNode root;

	/**
	 * Constructs a log properties trie.
	 * 
	 * @throws GridException upon any error
	 */
	public LogPropertiesTrie() throws GridException {

		/*
		 * bootstrap the trie by creating the root empty node.
		 */
		root = new LogPropertiesTrieNode();
	}

	/*
	 * Pretty printing
	 */
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[LogPropertiesTrie]");
		try {
			sb.append("\n");
			sb.append(enumerate());
		} catch (GridException e) {
			sb.append("  -->  warning: could not enumerate !");
		}
		return sb.toString();
	}

	/**
	 * Builds the nodes in the tree representing the subkeys, with value as the
	 * value of the leaf node.
	 * 
	 * @param subkeys the string delimited with the dot character (".")
	 * @param value the string to store in the trie leaf
	 * @throws GridException upon any error (already existing key for example)
	 */
	public synchronized void add(String subkeys, String value)
			throws GridException {

		if (subkeys == null) {
			throw new GridException("add(): illegal subkeys");
		}
		if (value == null) {
			throw new GridException("add(): illegal value");
		}
		// StringTokenizer treats runs of dots as one separator and ignores leading and trailing
		// dots, so "a..b" and ".a.b." reach the same node as "a.b". A key of "" or "..." gives no
		// tokens and stores the value on the root itself.
		StringTokenizer st_subkeys = new StringTokenizer(subkeys, ".");
		// A key can be added only once; a second add for the same path throws from setValue. An
		// empty value is rejected only at the final node, after any missing intermediate nodes
		// were created. Those nodes stay without a value, so enumerate skips them and get returns
		// null for them.
		root.add(st_subkeys, value);
	}

	/**
	 * Returns a String containing all subkeys and their associated values
	 * (delimited by dots).
	 * 
	 * @return a String key-value pairs present in the trie
	 * @throws GridException upon any error (it should never happen)
	 */
	public synchronized String enumerate() throws GridException {

		StringBuilder log_sb = new StringBuilder();
		// The root starts with an empty prefix. Children are visited in TreeMap key order, so
		// entries come out sorted, each parent before its children.
		root.enumerate(log_sb, new StringBuilder());
		return log_sb.toString();
	}

	/**
	 * retrieves the value associated with the subkeys List subkeys, or null if
	 * no such entry was found.
	 * 
	 * @param subkeys the key (delimited by ".") to search in the trie
	 * @return either the associated key or null if not found
	 * @throws GridException upon any error
	 */
	public synchronized String get(String subkeys) throws GridException {

		if (subkeys == null) {
			throw new GridException("get(): illegal subkeys");
		}
		StringTokenizer st_subkeys = new StringTokenizer(subkeys, ".");
		// Returns null both for an unknown path and for a path that ends on a node holding no
		// value.
		return root.get(st_subkeys);
	}

	/**
	 * testing only.
	 * 
	 * @param args parameter for testing
	 */
	public static void main(String[] args) {

		// Expected listing: a.b.c = val1, a.b.d = val2, e = val4, e.f = val3. Adding "e" after
		// "e.f" works because node "e" already exists and has no value yet.
		try {
			LogPropertiesTrie lpt = new LogPropertiesTrie();
			lpt.add("a.b.c", "val1");
			lpt.add("a.b.d", "val2");
			lpt.add("e.f", "val3");
			lpt.add("e", "val4");
			System.out.println(lpt);
			System.out.println(lpt.get("e"));
			System.out.println(lpt.get("a.b.d"));
			System.out.println(lpt.get("a.b.c"));
			System.out.println(lpt.get("e.f"));
		} catch (GridException e) {
			e.printStackTrace();
		} finally {
			/*
			 * terminate JVM.
			 */
			System.exit(0);
		}
	}

	/**
	 * A node holds a value, children, or both; "leaf" here means "has a value", so "e" and "e.f"
	 * can both hold values.
	 */
	class LogPropertiesTrieNode {

		/**
		 * the value associated with a leaf (null if not a leaf).
		 */
		private String value;

		/**
		 * all children of the node (map of subkey -> child node pairs, empty
		 * if no subkeys exist).
		 */
		private TreeMap<String, LogPropertiesTrieNode> next;

		/**
		 * pretty-prints the node.
		 */
		@Override
		public synchronized String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[LogPropertiesTrieNode]");
			return sb.toString();
		}

		/**
		 * Builds an empty LogPropertiesTrie node without value or children.
		 * 
		 * @throws GridException upon any error
		 */
		public LogPropertiesTrieNode() throws GridException {

			this.value = null;
			this.next = new TreeMap<String, LogPropertiesTrieNode>();
		}

		/**
		 * Updates the (leaf) node's value.
		 * 
		 * @throws GridException upon any error
		 */
		public synchronized void setValue(String value) throws GridException {

			// Write-once: a value is never overwritten, and empty strings are refused.
			if (this.value != null) {
				throw new GridException("setValue(): value already set");
			}
			if ((value == null) || (value.length() < 1)) {
				throw new GridException("setValue(): illegal value");
			}
			this.value = value;
		}

		/**
		 * Adds a value to the leaf to be pointed to by subkeys.
		 * 
		 * @throws GridException upon any error
		 */
		public synchronized void add(StringTokenizer subkeys, String value)
				throws GridException {

			if (subkeys == null) {
				throw new GridException("add(): illegal subkeys");
			}
			if (value == null) {
				throw new GridException("add(): illegal value");
			}
			// The same tokenizer is passed down the recursion and each level consumes one token.
			// Zero remaining tokens means this node is the target.
			int count = subkeys.countTokens();
			if (count == 0) {
				setValue(value);
			} else {
				addNode(subkeys, value);
			}
		}

		/**
		 * Returns a String containing all subkeys and their associated values
		 * (delimited by dots).
		 * 
		 * @param log_sb log-related output (the concatenation of all associated
		 *            logs in the leaf nodes ".key = val" pairs)
		 * @param recursion_sb variable to store key names in recursive call
		 * @throws GridException upon any error (it should never happen)
		 */
		public synchronized void enumerate(StringBuilder log_sb,
				StringBuilder recursion_sb) throws GridException {

			if (log_sb == null) {
				throw new GridException(
						"enumerate(): illegal log StringBuilder");
			}
			if (recursion_sb == null) {
				throw new GridException(
						"enumerate(): illegal recursion StringBuilder");
			}
			// The node's own entry is written before its children, so "e" precedes "e.f".
			if (isLeaf()) {
				log_sb.append("  ->  ").append(recursion_sb.toString())
						.append(" = ").append(value).append("\n");
			}
			for (String subkey : next.keySet()) {
				// Each child gets its own copy of the prefix, so one sibling's suffix never leaks
				// into the next.
				StringBuilder new_sb = new StringBuilder(recursion_sb);
				// The dot is added only between parts, so top-level keys have no leading dot.
				if (new_sb.length() > 0) {
					new_sb.append(".");
				}
				new_sb.append(subkey);
				LogPropertiesTrieNode lptn = next.get(subkey);
				lptn.enumerate(log_sb, new_sb);
			}
		}

		/**
		 * retrieves the value associated with the subkeys List subkeys, or null
		 * if no such entry was found.
		 * 
		 * @return either the associated key or null if not found
		 * @throws GridException upon any error
		 */
		public synchronized String get(StringTokenizer subkeys)
				throws GridException {

			if (subkeys == null) {
				throw new GridException("get(): illegal subkeys");
			}
			if (subkeys.countTokens() == 0) {
				// An intermediate node reached by the full path yields null, not an error.
				return isLeaf() ? value : null;
			}
			return getNode(subkeys);
		}

		/**
		 * checks if this node is a leaf.
		 * 
		 * @return true if the node is leaf
		 */
		private synchronized boolean isLeaf() {

			return (value != null);
		}

		/**
		 * adds a child node pointed to by subkeys.
		 * 
		 * @throws GridException upon any empty subkey
		 */
		private synchronized void addNode(StringTokenizer subkeys, String value)
				throws GridException {

			if (subkeys == null) {
				throw new GridException("addNode(): illegal subkeys");
			}
			if (value == null) {
				throw new GridException("addNode(): illegal value");
			}
			String key = subkeys.nextToken();
			if (key == null) {
				throw new GridException("addNode(): illegal subkey");
			}
			LogPropertiesTrieNode lptn = next.get(key);
			if (lptn == null) {
				/*
				 * add new child.
				 */
				lptn = new LogPropertiesTrieNode();
				next.put(key, lptn);
			}
			/*
			 * recursive call.
			 */
			lptn.add(subkeys, value);
		}

		/**
		 * extracts recursively the value by calling the appropriate child.
		 * 
		 * @throws GridException upon any error
		 */
		private synchronized String getNode(StringTokenizer subkeys)
				throws GridException {

			if (subkeys == null) {
				throw new GridException("getNode(): illegal subkeys");
			}
			String key = subkeys.nextToken();
			if (key == null) {
				throw new GridException("getNode(): illegal subkey");
			}
			LogPropertiesTrieNode lptn = next.get(key);
			if (lptn == null) {
				// A missing child ends the lookup with null instead of an exception.
				return null;
			}
			return lptn.get(subkeys);
		}
	}
}
