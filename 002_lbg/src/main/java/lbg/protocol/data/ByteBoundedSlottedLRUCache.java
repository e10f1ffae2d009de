package lbg.protocol.data;

/**
 * Adds a byte budget to the slot limit of the superclass. Each entry costs its Metadata weight,
 * and byte_count holds the total weight of the entries currently added.
 */
public class ByteBoundedSlottedLRUCache<K extends Comparable<? extends K>> extends SlottedLRUCache<K> {

	private final long byte_limit;
	private long byte_count;
	
	/**
	 * Creates a new LRU cache with a given maximal number of slots. 
	 * 
	 * @param slot_limit the number of maximal slots the cache will have
	 * @param byte_limit the number of bytes the cache will have
	 * @throws IllegalArgumentException if the number of bytes is &lt; 1.
	 */
	public ByteBoundedSlottedLRUCache( final int slot_limit, final long byte_limit) {
		super( slot_limit ) ;
		// A limit of zero or less is rejected.
		if( byte_limit < 1 ) 
			throw new IllegalArgumentException( "ByteBoundedSlottedLRUCache(): illegal byte limit" ) ;
		this.byte_limit = byte_limit ;
		this.byte_count = 0L ;
	}
	
	/**
	 * Adds some data stored in a file to the cache.
	 * <p>This method is overriden from superclass
	 * 
	 * @param entry the unique key identifying the data
	 * @param meta the metadata of the entry
	 * @throws IllegalStateException if the cache is currently full
	 * @throws VetoException if the entry is on the veto list
	 */
	public Metadata<K> add( K entry, Metadata<K> meta)
		throws VetoException, IllegalStateException {
		
		assert checkByteLimitInvariant() ;
		// The count is updated only after super.add() returns. If it throws a veto or full
		// exception, byte_count is left unchanged.
		Metadata<K> retval = super.add(entry, meta ) ;
		byte_count += meta.getWeight() ;
		assert checkByteLimitInvariant() ;
		
		return retval ;
	}
	
	/**
	 * Tells if the cache has enough space to add an entire batch of entries.
	 * <p>This method is overriden from superclass
	 * 
	 * @param entries the metdata to be added, so that we can get the size of them
	 * @param remove_veto if <code>true</code>, tells the cache to consider that
	 * 				the entries that are on veto could be removed for adding the
	 * 				new entries
	 * @return <code>true</code> if the cache has enough space, <code>false</code>
     * 				otherwise
	 */
	public boolean canAdd( Metadata<K>[] entries, boolean remove_veto) {
		// The slot check from the superclass must also pass, alongside the byte check below.
		boolean retval = super.canAdd(entries, remove_veto) ;
		// check if the entries can fit under the byte limit
		long incoming_byte_count = 0 ;
		for( Metadata<K> entry : entries ) 
			incoming_byte_count += entry.getWeight() ;
		long veto_byte_count = 0 ;
		// Only vetoed keys that are actually in the cache contribute weight. Vetoed keys that are
		// absent add 0.
		for( K key : this.veto ) {
			Metadata<K> meta = null ;
			if( (meta = super.getMetadata(key)) != null )
				veto_byte_count += meta.getWeight() ;
		}
		
		// remove_veto selects which comparison applies. With it false, only the incoming total is
		// compared to the limit.
		return retval 
			&& ((!remove_veto && incoming_byte_count <= this.byte_limit)
			|| (remove_veto && veto_byte_count + incoming_byte_count <= this.byte_limit)) ;
	}
	
	/**
	 * Tell if the cache is full.
	 * This a re-implementation of superclass method
	 * 
	 * @return <code>true</code> if it is full, <code>false</code> otherwise
	 */
	public boolean isFull() {
		// Full means either every slot is taken or the byte total has reached or passed the limit.
		return super.isFull() || this.byte_count >= byte_limit ;
	}
	
	/**
	 * Removes an entry in the cache
	 * <p>This method is overriden from superclass 
	 * 
	 * @param entry the entry to remove
	 * @throws VetoException if the entry is on veto
	 * @return the metadata for this entry
	 */
	public Metadata<K> remove( K entry) throws VetoException {
		assert checkByteLimitInvariant() ;
		// As in add(), the byte total changes only once super.remove() has succeeded. A veto
		// exception leaves it intact.
		Metadata<K> ret = super.remove(entry) ;
		byte_count -= ret.getWeight() ;
		assert checkByteLimitInvariant() ;
		return ret ;
	}
	
	/**
	 * Checked only through assert, so it runs only when assertions are enabled.
	 */
	private boolean checkByteLimitInvariant() {
		return this.byte_count >= 0 && this.byte_count <= byte_limit ;
	}
	
}
