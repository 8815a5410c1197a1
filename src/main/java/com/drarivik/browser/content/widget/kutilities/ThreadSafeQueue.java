package com.drarivik.browser.content.widget.kutilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/** A Java Collection that can be safely used by multiple threads concurrently.
  *
  * This class is similar to {@link java.util.concurrent.BlockingDeque}, but
  * uses a simple lock around an insertion-ordered set.
  */
public final class ThreadSafeQueue<V> {

    /**
     * A set, so an element appears at most once and re-adding keeps its original position.
     * Iteration follows insertion order, so the first element is the head.
     */
    private final LinkedHashSet<V> mImpl;
    private final int mCapacity;

    private ThreadSafeQueue(int capacity) {
        mImpl = new LinkedHashSet<V>();
        assert capacity > 0;
        mCapacity = capacity;
    }

    /** Create a thread-safe queue with no length limitation.
      *
      * <p>Calls to {@link #add(Object)} will never fail, unless the process
      * runs out of memory.
      */
    public static <V> ThreadSafeQueue<V> createUnbounded() {
        return new ThreadSafeQueue<V>(Integer.MAX_VALUE);
    }

    /** Create a thread-safe queue with a maximum length limitation.
      *
      * <p>The implementation guarantees that calls to {@link #add(Object)}
      * will <em>never</em> increase the <code>size()</code> of the queue past
      * <em>capacity</em>. The number of elements in the queue may become
      * lower than <em>capacity</em> however if {@link #poll()} or
      * {@link #remove(Object)} are called.
      */
    public static <V> ThreadSafeQueue<V> createWithCapacity(int capacity) {
        return new ThreadSafeQueue<V>(capacity);
    }

    /** If the queue is not full, append the element.
      *
      * <p>This method is a no-op when the queue is full rather than
      * throwing an exception.
      *
      * @return true If the element was added or was already present in the queue.
      */
    public boolean add(V object) {
        // Every method locks on this, and the lock is reentrant, so addAll, replaceAll and
        // removeAll can call other methods while holding it.
        synchronized (this) {
            if (object == null) {
                throw new NullPointerException();
            }
            // Below capacity, adding an existing element changes nothing but still returns true.
            // At capacity nothing is added, and the result only says whether the object was
            // already present.
            if (mImpl.size() < mCapacity) {
                mImpl.add(object);
                return true;
            } else {
                return mImpl.contains(object);
            }
        }
    }

    /** Iterate through an iterable, adding all its elements.
      *
      * <p>Equivalent to calling add(v) for each element v in values.
      *
      * @return the number of elements for which add(v) returned true. It
      * <em>may</em> be less than values.size() if the capacity of the queue
      * was reached (for a queue initialized with createWithCapacity()).
      */
    public int addAll(Iterable<? extends V> values) {
        synchronized (this) {
            int nAdded = 0;
            for (V v : values) {
                // Elements already present count as added.
                boolean added = add(v);
                if (added) {
                    nAdded += 1;
                }
            }
            return nAdded;
        }
    }

    /** Returns a copy of the underlying elements of the queue.
      *
      * <p>The returned list is a copy that is safe to access at any time, the
      * caller will not experience any concurrent modification exceptions.
      * The elements are returned in insertion order.
      */
    public List<V> copyAll() {
        synchronized (this) {
            ArrayList<V> result = new ArrayList<V>();
            result.addAll(mImpl);
            return result;
        }
    }

    /**
     * Returns the head without removing it, or null when empty.
     */
    public V peek() {
        synchronized (this) {
            Iterator<V> it = 	mImpl.iterator();
            V result = null;
            if (it.hasNext()) {
                result = it.next();
            }
            return result;
        }
    }

    /** Retrieve and removes the head of the queue.
      *
      * @return The head of the queue, or null if it is empty.
      */
    public V poll() {
        synchronized (this) {
            V result = null;
            final Iterator<V> it = mImpl.iterator();
            if (it.hasNext()) {
                result = it.next();
                it.remove();
            }
            return result;
        }
    }

    public boolean remove(V object) {
        synchronized (this) {
            if (object == null) {
                throw new NullPointerException();
            }
            return mImpl.remove(object);
        }
    }

    /**
     * Copy and clear under one lock so no element added in between is lost.
     */
    public List<V> removeAll() {
        synchronized (this) {
            final List<V> cp = copyAll();
            mImpl.clear();
            return cp;
        }
    }

    /**
     * Clear and refill happen under one lock. With a capacity, values past it are dropped.
     */
    public int replaceAll(Iterable<? extends V> values) {
        synchronized (this) {
            mImpl.clear();
            return addAll(values);
        }
    }
}
