package lbg.common.queueing.priority;

import lbg.common.exception.GridException;

/**
 * Doubly-linked list.
 * <p>
 * A doubly-linked list is a list whose nodes contain two pointers: one to the
 * next node and one to the previous node in the list.
 * 
 * @param &lt;E&gt;
 *        elements data type
 */
public class DoublyLinkedList<E> {
	/**
	 * Current size of the list.
	 */
	private int size;

	/**
	 * Head node of the list.
	 */
	private DoublyLinkedNode<E> head;

	/**
	 * Tail node of the list.
	 */
	private DoublyLinkedNode<E> tail;

	/**
	 * Get an empty doubly-linked list.
	 */
	public DoublyLinkedList() {
		super();
		size = 0;
		head = tail = null;
	} // DoublyLinkedList

	// generic object methods

	/**
	 * Get a String representation of this list.
	 * 
	 * @return String representation
	 */
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("[DoublyLinkedList]");
		sb.append(size);
		sb.append(" elements");
		DoublyLinkedNode<E> p = head;
		// The loop is bounded by size, not by a null next link, so size must match the chain
		// length.
		for (int i = 0; i < size; i++) {
			sb.append(p);
			p = p.getNext();
		}

		return sb.toString();
	} // toString

	// bookkeeping methods

	/**
	 * Get the size of this list.
	 * 
	 * @return size of this list
	 */
	public synchronized int size() {
		return size;
	} // size

	/**
	 * Get this list's head node.
	 * 
	 * @return this list's head node
	 */
	public synchronized DoublyLinkedNode<E> head() {
		return head;
	} // head

	/**
	 * Get this list's tail node.
	 * 
	 * @return this list's tail node
	 */
	public synchronized DoublyLinkedNode<E> tail() {
		return tail;
	} // tail

	// list modification methods

	/**
	 * Append an element to this list.
	 * 
	 * @param e
	 *        element to be appended
	 * @return the appended node
	 * @throws GridException input error
	 */
	public synchronized DoublyLinkedNode<E> append(E e)
	throws GridException {
		// These assertions run only when assertions are enabled, and they compare head and tail
		// only against size.
		assert (sanityCheck());

		if (e == null)
			throw new GridException("append(): illegal element");

		size++;
		// With the first element, head and tail are the same node.
		if (head == null)
			head = tail = new DoublyLinkedNode<E>(e);
		else {
			// The new node gets the old tail as prev at construction, then the old tail is linked
			// forward to it.
			DoublyLinkedNode<E> p = new DoublyLinkedNode<E>(e, tail);
			tail.setNext(p);
			tail = p;
		}

		assert (sanityCheck());

		return tail;
	} // append

	/**
	 * Append an element to this list and trim if necessary to a maximum number
	 * of elements.
	 * 
	 * @param e
	 *        element to be appended
	 * @param limit
	 *        current maximum number of elements to be kept in the list
	 * @return the appended node
	 * @throws GridException input error
	 */
	public synchronized DoublyLinkedNode<E> appendAndTrim(E e, int limit)
	throws GridException {
		assert (sanityCheck());

		// A limit of at least 1 guarantees that the element just appended survives the trim.
		if (limit < 1)
			throw new GridException("append(): illegal limit");

		append(e);
		// The oldest elements are dropped from the head. With limit 3 and size 4 after the append,
		// one head is removed.
		while (limit < size)
			removeHead();

		assert (sanityCheck());

		return tail;
	} // appendAndTrim

	/**
	 * Remove the head of this list.
	 * 
	 * @throws GridException input error
	 */
	public synchronized void removeHead()
	throws GridException {
		assert (sanityCheck());

		// Removing from an empty list does nothing.
		if (head != null) {
			DoublyLinkedNode<E> p = head;

			size--;
			head = head.getNext();
			// If the list became empty, tail is cleared too, so both ends stay null together.
			if (head != null)
				head.setPrev(null);
			else
				tail = null;
			// The detached node no longer points into the list.
			p.setNext(null);
		}

		assert (sanityCheck());
	} // removeHead

	// sanity check

	/**
	 * List sanity check.
	 * 
	 * @return <code>true</code> iff this list is not corrupted
	 */
	private boolean sanityCheck() {
		// Only checks that both ends are null exactly when size is 0; it does not count nodes.
		if (size == 0)
			return ((head == null) && (tail == null)) ? true : false;
		else
			return ((head != null) && (tail != null)) ? true : false;
	} // sanityCheck
} // DoublyLinkedList
