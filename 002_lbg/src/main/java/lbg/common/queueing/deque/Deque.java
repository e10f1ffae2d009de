package lbg.common.queueing.deque;

import java.util.Iterator;

import lbg.common.exception.GridException;

/**
 * The deque interface.
 * <p>
 * A deque is a double-ended queue that supports insertion and removal from
 * both the end points.
 * 
 * @param &lt;T&gt; the element type
 */
public interface Deque<T> {

    /**
     * Get the number of elements in the deque.
     * 
     * @return the number of elements in the deque
     */
    public int size();

    /**
     * Check whether the deque is empty.
     * 
     * @return true iff the deque contains no element
     */
    public boolean isEmpty();

    /**
     * Insert an element at the front of the deque.
     * 
     * @param e
     *            element to be inserted
     * @throws GridException
     *             input error
     */
    public void insertFirst(T e) throws GridException;

    /**
     * Insert an element at the end of the deque.
     * 
     * @param e
     *            element to be inserted
     * @throws GridException
     *             input error
     */
    public void insertLast(T e) throws GridException;

    /**
     * Remove the first element in the deque.
     * 
     * @return the removed element
     * @throws GridException
     *             the deque is in an invalid state
     */
    public T removeFirst() throws GridException;

    /**
     * Remove the last element in the deque.
     * 
     * @return the removed element
     * @throws GridException
     *             the deque is in an invalid state
     */
    public T removeLast() throws GridException;

    /**
     * Return the first element in the deque, without removing it.
     * 
     * @return the first element
     * @throws GridException
     *             input error
     */
    public T firstElement() throws GridException;

    /**
     * Return the last element in the deque, without removing it.
     * 
     * @return the last element
     * @throws GridException
     *             input error
     */
    public T lastElement() throws GridException;

    /**
     * Get an iterator on the elements in the deque, in a range between the first
     * and last element as defined by the insert methods.
     * 
     * @return an iterator object
     */
    public Iterator<T> iterator();

    /**
     * Get a descending iterator on the elements in the deque.
     * 
     * @return a descending iterator object
     */
    public Iterator<T> descendingIterator();
} // Deque
