package lbg.protocol.data;

import java.util.Map;
import java.util.TreeMap;

/**
 * DataClass aimed at storing some private extra-data about an element of
 * a cache (including any caching policy, and the associated object)
 * without having to use Maps all over the place.
 * <p>
 * Useful on-the-spot when trying to register other meta-data bound to
 * a peculiar cached object.<br>
 * - id is the key used to locate the object in cache<br>
 * - time is the time this piece of data was inserted inside the current cache<br>
 * - weight represents the memory weight of the entry, and has no relation with data<br>
 * - extras is a key-wise map including some additional data linked to
 * 		the instance policy manipulating <tt>Metadata</tt>.
 */
public class Metadata<K> {
	
	/** Key used to locate the object in its cache */
	public final K id;
	/**
	 * Easy access to the time field declared
	 * within this class, and usually referring
	 * to the time when the data was inserted
	 * within a cache.
	 * <p>
	 * The number <b>must</b> be provided in
	 * milliseconds.
	 */
	private long time;
	/**
	 * Represents the weight (or any other weight
	 * metric) of the data this class goes in touch with.
	 * The field might serve in common cache operations, for a total
	 * memory usage roughly matching what the user could expect of their
	 * guaranteed total weight.
	 */
	private long weight;
	/**
	 * Additional data attached to this entry, by key.
	 */
	private final Map<String, Object> extras;
	
	public Metadata(K id)
	{
		// weight is 0 until setWeight is called, and time starts as the construction time.
		this.weight = 0;
		setTime();
		this.id = id;
		// The TreeMap keeps extras sorted by key and rejects null keys.
		extras = new TreeMap<String, Object>();
	}
	
	/** Sets the time, according to the JVM */
	public void setTime() {
		setTime(System.currentTimeMillis());
	}
	
	/** Sets the time expected before a data got expired, or when
	 * a data was first inserted inside a cache.<br>
	 * <b>Note</b> this field DOES NOT control any expiry management
	 * algorithm.
	 * @param time the time, in milliseconds.
	 * */
	public void setTime(long time) {
		this.time = time;
	}
	
	/**
	 * Accessor to the time variable.
	 */
	public long getTime() {
		return this.time;
	}

	/** Accessor to the weight defined in {@link Metadata} */
	public void setWeight(long weight) {
		// No range check is done here. GridDataManager passes data sizes in bytes.
		this.weight = weight;
	}
	
	/** Accessor to the weight defined in {@link Metadata} */
	public long getWeight() {
		return this.weight;
	}

	/** Adds an additional data in this entry, under a String key */
	public Object setExtra(String key, Object value) {
		// Returns the value previously stored under key, or null if there was none.
		return this.extras.put(key, value);
	}
	
	/** Returns the additional data stored, if any */
	public Object getExtra(String key) {
		// Returns null both when the key is absent and when null was stored under it.
		return this.extras.get(key);
	}
}
