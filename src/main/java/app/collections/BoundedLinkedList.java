/*
 * List capped at capacity elements: add locks the list, removes the first element when the size
 * equals capacity, then appends, so the oldest entry gives way to the newest.
 */
package app.collections;

import java.util.LinkedList;

public final class BoundedLinkedList<E> extends LinkedList<E> {
    public final int capacity;

    public BoundedLinkedList(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public final boolean add(E element) {
        synchronized (this) {
            if (size() == capacity) {
                removeFirst();
            }
            return super.add(element);
        }
    }
}
