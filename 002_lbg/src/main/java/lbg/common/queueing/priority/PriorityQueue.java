package lbg.common.queueing.priority;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import lbg.common.exception.GridException;

/**
 * Priority queue.
 * <p>
 * A priority queue is a queue whose elements are drawn in order of priority,
 * according to the <code>Comparable&lt;E&gt;</code> interface; the lowest
 * element in this ordering has the highest priority.
 * The order of insertion is kept by a doubly-linked list
 * with constant time growing and shrinking.
 * 
 * @param &lt;E&gt;
 *        elements data type; the data type must implement the
 *        <code>Comparable&lt;E&gt;</code> interface
 */
public class PriorityQueue<E> implements Iterable<E> {
	/**
	 * TreeMap used to impose priority.
	 */
	private TreeMap<E, DoublyLinkedNode<E>> tm;

	/**
	 * First element.
	 */
	private DoublyLinkedNode<E> ptr_first;

	/**
	 * Last element.
	 */
	private DoublyLinkedNode<E> ptr_last;

	/**
	 * Get an empty PriorityQueue.
	 */
	public PriorityQueue() {
		super();

		// Keys are compared with compareTo, so E must be Comparable. Two elements that compare
		// equal count as one, and elements must keep their ordering while stored.
		tm = new TreeMap<E, DoublyLinkedNode<E>>();
		ptr_first = ptr_last = null;
	} // PriorityQueue

	// generic object methods

	/**
	 * Get a String representation of this priority queue.
	 * 
	 * @return String representation
	 */
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("[PriorityQueue]");

		return sb.toString();
	} // toString

	// bookkeeping methods

	/**
	 * Get the number of elements in this priority queue.
	 * 
	 * @return the number of elements in this priority queue
	 */
	public synchronized int size() {
		// The map and the list always hold the same elements, so the map size is the queue size.
		return tm.size();
	} // size

	/**
	 * Get an iterator on the elements of this queue, in insertion order.
	 * 
	 * @return an iterator on the elements of this queue
	 */
	public synchronized Iterator<E> iterator() {
		// Iteration follows insertion order, not priority. It reads the live links rather than a
		// snapshot.
		return new PriorityQueueIterator<E>(ptr_first);
	} // iterator

	/**
	 * Check whether an element belongs to this priority queue.
	 * 
	 * @param e
	 *        element
	 * @return <code>true</code> iff this priority queue has such element
	 */
	public synchronized boolean hasElement(E e) {
		if (e == null)
			throw new NullPointerException("hasElement(): null element");

		// Membership is decided by compareTo equality, not by equals.
		return (tm.get(e) != null);
	} // hasElement

	/**
	 * Extract and remove the element with highest priority in this priority
	 * queue.
	 * 
	 * @return the element with highest priority in this priority queue, or
	 *         <code>null</code> if the queue is empty
	 * @throws GridException
	 *         input error
	 */
	public synchronized E extractHighestPriorityElement()
	throws GridException {
		assert (sanityCheck());

		// An empty queue returns null instead of throwing.
		if (tm.size() == 0)
			return null;

		// The lowest key has the highest priority. The map yields its list node directly, so
		// unlinking needs no list search.
		DoublyLinkedNode<E> ptr_node = tm.remove(tm.firstKey());
		if (ptr_node == null)
			throw new GridException(
			    "extractHighestPriorityElement(): corrupted data");

		DoublyLinkedNode<E> ptr_prev = ptr_node.getPrev();
		DoublyLinkedNode<E> ptr_next = ptr_node.getNext();

		// A node without prev was the first, so ptr_first moves on. The same holds for ptr_last
		// below. The removed node keeps its own links.
		if (ptr_prev != null)
			ptr_prev.setNext(ptr_next);
		else
			ptr_first = ptr_next;

		if (ptr_next != null)
			ptr_next.setPrev(ptr_prev);
		else
			ptr_last = ptr_prev;

		assert (sanityCheck());

		return ptr_node.info();
	} // extractHighestPriorityElement

	/**
	 * Add an element to this priority queue.
	 * 
	 * @param e
	 *        element
	 * @return <code>true</code> iff this priority queue's state was changed
	 * @throws GridException
	 *         input error
	 * @throws NullPointerException
	 *         null input element
	 */
	public synchronized boolean add(E e)
	throws GridException, NullPointerException {
		if (e == null)
			throw new NullPointerException("add(): null element");

		assert (sanityCheck());

		// Duplicates are rejected before a node is built, so the insertion list stays unchanged. A
		// non-null put below would mean the map and this check disagree.
		if (tm.get(e) != null)
			return false;

		// The new node's prev is the current last, possibly null for an empty queue.
		DoublyLinkedNode<E> ptr_node = new DoublyLinkedNode<E>(e, ptr_last);
		if (tm.put(e, ptr_node) != null)
			throw new GridException("add(): corrupted data");

		// For the first element, the node becomes both first and last.
		if (ptr_first == null) {
			assert (ptr_last == null);

			ptr_first = ptr_node;
		}

		// The old last is linked forward before ptr_last moves to the new node.
		if (ptr_last != null)
			ptr_last.setNext(ptr_node);

		ptr_last = ptr_node;

		assert (sanityCheck());

		return true;
	} // add

	/**
	 * Remove an element from this priority queue.
	 * 
	 * @param e
	 *        element
	 * @return <code>true</code> iff this priority queue's state was changed
	 * @throws NullPointerException
	 *         null input element
	 */
	public synchronized boolean remove(E e)
	throws NullPointerException {
		if (e == null)
			throw new NullPointerException("remove(): null element");

		assert (sanityCheck());

		// Removal matches any stored element that compares equal to e.
		DoublyLinkedNode<E> ptr_node = tm.remove(e);
		if (ptr_node == null)
			return false;

		DoublyLinkedNode<E> ptr_prev = ptr_node.getPrev();
		DoublyLinkedNode<E> ptr_next = ptr_node.getNext();

		if (ptr_prev != null)
			ptr_prev.setNext(ptr_next);
		else
			ptr_first = ptr_next;

		if (ptr_next != null)
			ptr_next.setPrev(ptr_prev);
		else
			ptr_last = ptr_prev;

		assert (sanityCheck());

		return true;
	} // remove

	// sanity check

	/**
	 * Sanity check for this priority queue
	 * 
	 * @return <code>true</code> iff this queue is not corrupted
	 */
	private synchronized boolean sanityCheck() {
		if (tm.size() == 0)
			return (ptr_first == null && ptr_last == null) ? true : false;
		else
			return (ptr_first != null && ptr_last != null) ? true : false;
	} // sanityCheck

	/**
	 * Priority queue iterator class.
	 * 
	 * @param &lt;PQI_E&gt; the list element data type
	 */
	private class PriorityQueueIterator<PQI_E> implements Iterator<PQI_E> {
		/**
		 * Pointer to the node to be returned by the <code>next()</code> method.
		 */
		private DoublyLinkedNode<PQI_E> ptr_current;

		/**
		 * Get a priority queue iterator object to step forward on a
		 * priority queue.
		 * 
		 * @param ptr_first
		 *        priority queue initial element
		 */
		public PriorityQueueIterator(DoublyLinkedNode<PQI_E> ptr_first) {
			super();

			ptr_current = ptr_first;
		} // PriorityQueueIterator

		// generic object methods

		/**
		 * Get a String representation of this priority queue iterator.
		 * 
		 * @return String representation
		 */
		public synchronized String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("[PriorityQueueIterator]");
			if (ptr_current != null) {
				sb.append("\n  ->  prev=");
				sb.append(ptr_current.getPrev());
				sb.append("\n  ->  next=");
				sb.append(ptr_current.getNext());
			}

			return sb.toString();
		} // toString

		// iterator methods

		/**
		 * Method hasNext() from java.util.Iterator interface.
		 * 
		 * @return <code>true</code> iff this priority queue has next node
		 */
		public synchronized boolean hasNext() {
			return ptr_current != null;
		} // hasNext

		/**
		 * Method next() from java.util.Iterator interface.
		 * 
		 * @return the next element in the iteration
		 * @throws NoSuchElementException
		 *         run-time error
		 */
		public synchronized PQI_E next() {
			if (ptr_current == null)
				throw new NoSuchElementException("next(): no more elements");

			PQI_E retval = ptr_current.info();
			// Advancing before returning lets hasNext test the following node.
			ptr_current = ptr_current.getNext();

			return retval;
		} // next

		/**
		 * Method remove() from java.util.Iterator interface.
		 * 
		 * @throws UnsupportedOperationException illegal operation
		 */
		public synchronized void remove() {
			// Elements can only be removed through the queue's own methods.
			throw new UnsupportedOperationException("remove(): illegal operation");
		} // remove
	} // PriorityQueueIterator
} // PriorityQueue
