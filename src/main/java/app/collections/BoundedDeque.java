/*
 * Deque that keeps at most capacity elements by removing the head before appending at the tail
 * when full; add and addLast each lock the deque itself, so the size check, the removal and the
 * append happen as one step.
 */
package app.collections;

import java.util.concurrent.ConcurrentLinkedDeque;

public final class BoundedDeque<E> extends ConcurrentLinkedDeque<E> {
    public final int capacity;

    public BoundedDeque(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public final boolean add(E element) {
        synchronized (this) {
            // Drop the oldest element once the capacity is reached
            if (size() == capacity) {
                removeFirst();
            }
            return super.add(element);
        }
    }

    @Override
    public final void addLast(E element) {
        synchronized (this) {
            if (size() == capacity) {
                removeFirst();
            }
            super.addLast(element);
        }
    }
}
