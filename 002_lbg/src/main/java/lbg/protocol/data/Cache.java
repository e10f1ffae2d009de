package lbg.protocol.data;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * <p>A Cache over arbitrary objects with metadata associated to each entry.
 * The main methods are {@link #add(Object, Metadata)} for adding 
 * entries to the cache and {@link #selectForRemoval()} that lets it to 
 * concrete classes to choose the entries to remove from the cache if
 * it is full. 
 * <p>This class also offers a veto API to it presented to prevent some objects to be 
 * removed from the cache. 
 * <p>It is upon the user to call the {@link #add(Object, Metadata)} and 
 * {@link #remove(Object)} APIs to add or remove entries from the cache.
 * 
 * @param <K> the type of the entries ID.
 */
public abstract class Cache<K extends Comparable<? extends K>> {
	
	/**
	 * Keys that remove() refuses to drop. They need not be present in entries.
	 */
	protected Set<K> veto ;
	/**
	 * A TreeMap, so keys must be mutually comparable and a null key cannot be looked up.
	 */
	protected Map<K,Metadata<K>> entries ;
	
	public Cache() {
		this.veto = new HashSet<K>() ;
		// Entries are kept sorted by key, so iteration order is key order, not insertion order.
		this.entries = new TreeMap<K,Metadata<K>>() ;
	}
	
	/**
	 * Interface method that is specific to the actual Cache implementation
	 * 
	 * @param entry the key the to be added
	 * @param meta the metadata of the entry
	 * @return a previous entry that maybe has been put to the cache. 
	 * @throws VetoException if the entry is on the veto list
	 */
	public abstract Metadata<K> add( K entry, Metadata<K> meta) throws VetoException ;
	
	/**
	 * Interface method that is specific to the actual Cache implementation
	 * 
	 * @param meta the metadata to add
	 * @param remove_veto if <code>true</code> specifies to also consider entries that could
	 * 			be removed if they are on the veto list
	 * @return <code>true</code> if the cache can add these entries
	 */ 
	public abstract boolean canAdd( Metadata<K>[] meta, boolean remove_veto ) ;
	
	/**
	 * Removes an entry in the cache
	 * 
	 * @param entry the entry to remove
	 * @throws VetoException if the entry is on veto
	 * @return the metadata for this entry
	 */
	public Metadata<K> remove( K entry) throws VetoException {
		// Rejected explicitly, because the veto lookup below would otherwise accept null.
		if( entry == null ) 
			throw new NullPointerException( "null entry to remove") ;
		if( this.veto.contains(entry) ) 
			throw new VetoException( "Cannot remove veto'ed entry " + entry) ;
		// Returns null if the key was not cached.
		return entries.remove(entry ) ;
	}
	
	/**
	 * Method that needs to be implemented by the different specialisations
	 * of the {@link Cache} object. This method returns the entry that the 
	 * cache should remove.
	 * 
	 * @return the removed object's key
	 * @throws VetoException if no value is removable from the Cache
	 */
	public abstract K selectForRemoval() throws VetoException ;
	
	/**
	 * Tell if the cache is full.
	 * 
	 * @return <code>true</code> if it is full, <code>false</code> otherwise
	 */
	public abstract boolean isFull() ;
	
	/**
	 * Tells if the cache is empty or not
	 * 
	 * @return <code>true</code> if it is empty, <code>false</code> otherwise
	 */
	public final boolean isEmpty() { return this.entries.size() == 0 ; }
	
	/**
	 * Tests if an object is in cache. 
	 * 
	 * @param entry the key of the entry to test for
	 * @return <code>true</code> if the object is in cache, <code>false</code>
	 * 			otherwise
	 */
	public final boolean has( final K entry) { return this.entries.containsKey( entry ) ; }
	
	/**
	 * Gets the metadata associated to a cache entry
	 * 
	 * @param entry the key of the entry for which to get the metadata
	 * @return the metadata of the entry associated to that key
	 */
	public final Metadata<K> getMetadata( K entry ) { return this.entries.get( entry ) ; }
	
	/**
	 * Returns the quotient of the cardinality of data in cache over the
	 * cardinality of an input list of data. 
	 * 
	 * @param entries a given list of data
	 * @return the percentage of data in cache
	 */
	public final float getCacheHit(  K[] entries ) {
		// An empty request counts as a full hit, so callers never divide by zero.
		if( entries.length == 0 ) return 1.0f ;
		float already = 0.0f ;
		for( K entry : entries ) {
			if( this.entries.containsKey( entry ) )
				already++ ;
		}
		// The parameter shadows the field, which is why the map is reached through this.entries.
		// For example, 3 of 4 keys cached gives 0.75. Duplicate keys in the array are counted each
		// time.
		return  already / entries.length ;
	}
	
	/**
	 * Returns the number of entries in the cache
	 * 
	 * @return the size of the cache in number of entries
	 */
	public final int size() { return this.entries.size() ; }
	
	/**
	 * Returns the number of entries on the veto list
	 * 
	 * @return the number of entries on the veto list
	 */
	public final int vetoSize() { return this.veto.size() ; }
	
	/**
	 * Returns the entries veto'ed from this cache
	 * 
	 * @param array the array prototype used to returned the list
	 * @return the list of entries that cannot be removed from the cache
	 */
	public final K[] getVeto( K[] array ) { return this.veto.toArray(array) ; }
	
	/**
	 * Sets the array of keys that cannot be removed from the cache.
	 * 
	 * @param veto the list of keys that the cache will never remove
	 */
	public final void setVeto( K[] veto ) { 
		// Replaces the whole veto list instead of merging into it. Passing null leaves no vetoes.
		this.veto.clear() ;
		if( veto != null ) 
			for( K e : veto ) 
				this.veto.add( e ) ;
	}
	
	/**
	 * Tells if the list of objects to be removed contains a given entry.
	 * 
	 * @param entry the entry to test for
	 * @return <code>true</code> if this object is veto'ed, <code>false</code>
	 * 			otherwise 
	 */
	public final boolean hasVetoOn(K entry) { return this.veto.contains(entry) ; }
}
