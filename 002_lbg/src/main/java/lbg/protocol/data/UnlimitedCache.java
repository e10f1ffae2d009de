package lbg.protocol.data;

/**
 * Cache without capacity limit: it is never full and never selects an
 * entry for removal.
 * 
 * @param <K> must retain the {@link Comparable} contract
 * 
 * @see Comparable#compareTo(Object)
 */
public class UnlimitedCache<K extends Comparable<? extends K>> extends Cache<K> {

	@Override
	public Metadata<K> add(K entry, Metadata<K> meta) {
		if (entry == null)
			throw new NullPointerException("null entry");
		if (meta == null)
			throw new NullPointerException("null metadata");
		// A duplicate key keeps its first metadata. Null is returned because nothing is ever
		// evicted.
		if (!entries.containsKey(entry))
			entries.put(entry, meta);
		return null;
	}

	@Override
	public boolean canAdd(Metadata<K>[] entries, boolean mindVeto) {
		// True for any batch size; vetoes are ignored.
		return true;
	}

	@Override
	public boolean isFull() {
		return false;
	}

	@Override
	public K selectForRemoval() {
		return null;
	}

	@Override
	public String toString() {
		return "Unlimited cache (" + size() + " entries known)";
	}
}
