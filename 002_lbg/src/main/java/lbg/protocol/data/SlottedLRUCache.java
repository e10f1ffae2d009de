package lbg.protocol.data;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A cache providing the following guarantees:<br>
 * {@link #add(Comparable, Metadata)} will evict the least
 * recently used element that is not {@link #veto}ed when the cache is full,
 * unless adding an already inserted element.
 * 
 * @param <K> must be {@link Comparable}
 */
public class SlottedLRUCache<K extends Comparable<? extends K>> extends Cache<K> {

	/**
	 * The number of slots available.
	 */
	private final int capacity;

	/**
	 * The order in which cached nodes where added or read.
	 */
	private final LinkedBlockingQueue<K> usage;

	/**
	 * @param cache_slots the number of slots available
	 */
	public SlottedLRUCache(int cache_slots) {

		this.capacity = cache_slots;
		// The queue is bounded by the slot count, so add evicts before offering.
		// LinkedBlockingQueue also rejects a capacity of zero or less.
		usage = new LinkedBlockingQueue<K>(cache_slots);
	}

	@Override
	public Metadata<K> add(K entry, Metadata<K> meta)
			throws VetoException, IllegalStateException {

		if (entry == null)
			throw new NullPointerException("null entry");

		if (meta == null)
			throw new NullPointerException("null metadata");

		Metadata<K> removedMeta = null;

		// Only a new key triggers eviction. If every entry is vetoed, selectForRemoval throws
		// before anything changes.
		if (isFull() && !entries.containsKey(entry)) {
			K removedEntry = selectForRemoval();
			removedMeta = getMetadata(removedEntry);
			remove(removedEntry);
		}

		assert !isFull() || entries.containsKey(entry);

		if (entries.containsKey(entry)) {
			// maintain LRU policy, but neither overwrite metadata, nor
			// change size
			boolean popped = usage.remove(entry);
			assert popped;
		} else {
			entries.put(entry, meta);
		}

		// The tail of usage is the most recently used entry, the head the least.
		boolean inserted = usage.offer(entry); // add MRU elt
		assert inserted;

		return removedMeta;
	}

	@Override
	public boolean canAdd(Metadata<K>[] entries, boolean mindVeto) {

		// With mindVeto, vetoed slots are unavailable: capacity 5 with 2 vetoed admits at most 3
		// entries.
		if (mindVeto)
			return capacity - veto.size() >= entries.length;
		else
			return capacity >= entries.length;
	}

	@Override
	public boolean isFull() {
		// Fullness is measured on usage, which add and remove keep in step with entries.
		return usage.size() == capacity;
	}

	@Override
	public Metadata<K> remove(K entry)
			throws VetoException {

		Metadata<K> ret = super.remove(entry);
		boolean changed = usage.remove(entry);
		assert ret == null || ret != null && changed :
			"If entry was known, usage should have been changed";
		return ret;
	}

	@Override
	public K selectForRemoval()
		throws VetoException {

		if (isEmpty())
			return null;

		K remove = null; // least recently used entry that is not vetoed
		// Iteration runs head to tail, so the first key without a veto is the least recently used
		// one.
		for (K key : usage) {
			if (!veto.contains(key)) {
				remove = key;
				break;
			}
		}

		if (remove == null)
			throw new VetoException("All data is veto'ed, cannot select one for removal");

		return remove;
	}

	@Override
	public String toString() {

		return "Slotted LRU cache (" + size() + "/" + capacity + " slots used)";
	}

	public String toStringDetailed() {

		StringBuilder builder = new StringBuilder(toString());
		builder.append("\n\tcached: ").append(usage.toString());
		builder.append("\n\tvetoed: ").append(veto.toString());
		return builder.toString();
	}
}
