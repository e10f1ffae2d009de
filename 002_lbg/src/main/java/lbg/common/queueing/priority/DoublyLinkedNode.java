package lbg.common.queueing.priority;

/**
 * Node of a doubly-linked list.
 * <p>
 * A doubly-linked list is a list whose nodes contain two pointers: one to the
 * next node and one to the previous node in the list. The nodes in this list
 * hold an E element (info) and pointers to the previous and next nodes.
 */
public class DoublyLinkedNode<E> {
	/**
	 * Node info.
	 */
	private E info;

	/**
	 * References to the previous and next doubly-linked nodes.
	 */
	private DoublyLinkedNode<E> prev, next;

	/**
	 * Get a doubly-linked list node.
	 * 
	 * @param info
	 *        node's E element
	 * @param prev
	 *        node's prev pointer
	 * @param next
	 *        node's next pointer
	 */
	public DoublyLinkedNode(E info, DoublyLinkedNode<E> prev,
	    DoublyLinkedNode<E> next) {
		super();

		// Every node must carry a non-null element.
		if (info == null)
			throw new NullPointerException("DoublyLinkedListNode(): null info");

		// The same non-null node on both sides is rejected. Two null links give a standalone node.
		if (((prev == next) && (prev != null)))
			throw new UnsupportedOperationException(
			    "DoublyLinkedListNode(): circular references");

		this.info = info;
		this.prev = prev;
		this.next = next;
	} // DoublyLinkedNode

	/**
	 * Get a doubly-linked list node.
	 * 
	 * @param info
	 *        node's info
	 * @param prev
	 *        node's prev pointer
	 */
	public DoublyLinkedNode(E info, DoublyLinkedNode<E> prev) {
		this(info, prev, null);
	} // DoublyLinkedNode

	/**
	 * Get a doubly-linked list node.
	 * 
	 * @param info
	 *        node's info
	 */
	public DoublyLinkedNode(E info) {
		this(info, null, null);
	} // DoublyLinkedNode

	// generic object methods

	/**
	 * Get a String representation of this list node.
	 * 
	 * @return String representation
	 */
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("[DoublyLinkedNode] info=");
		sb.append(info);
		sb.append(" prev=");
		// Only the neighbours' info is printed. Printing the neighbour nodes themselves would
		// recurse back and forth between them through toString.
		if (prev != null)
			sb.append(prev.info());
		sb.append(" next=");
		if (next != null)
			sb.append(next.info());

		return sb.toString();
	} // toString

	// basic operations

	/**
	 * Get this list node's info.
	 * 
	 * @return this list node's info
	 */
	public synchronized E info() {
		return info;
	} // info

	/**
	 * Get this list node's previous node.
	 * 
	 * @return this list node's previous node
	 */
	public synchronized DoublyLinkedNode<E> getPrev() {
		return prev;
	} // getPrev

	/**
	 * Get this list node's next node.
	 * 
	 * @return this list node's next node
	 */
	public synchronized DoublyLinkedNode<E> getNext() {
		return next;
	} // getNext

	/**
	 * Set this list node's prev node.
	 * 
	 * @param prev
	 *        new prev node
	 */
	public synchronized void setPrev(DoublyLinkedNode<E> prev) {
		// A null prev is always accepted. Otherwise prev may not be this node or the current next,
		// so the caller must relink in an order that never sets both links to one node.
		if (prev == this)
			throw new UnsupportedOperationException(
			    "setPrev(): self-referencing next reference");

		if (prev == next && prev != null)
			throw new UnsupportedOperationException(
			    "setPrev(): circular references");

		this.prev = prev;
	} // setPrev

	/**
	 * Set this list node's next node.
	 * 
	 * @param next
	 *        new next node
	 */
	public synchronized void setNext(DoublyLinkedNode<E> next) {
		// Mirrors setPrev: this node or the current prev cannot become next, but null always can.
		if (next == this)
			throw new UnsupportedOperationException(
			    "setNext(): self-referencing next reference");

		if (next == prev && next != null)
			throw new UnsupportedOperationException(
			    "setNext(): circular references");

		this.next = next;
	} // setNext
} // DoublyLinkedNode
