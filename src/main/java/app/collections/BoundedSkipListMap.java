package app.collections;

import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Sorted map capped at capacity entries; put routes through putBounded, which evicts the smallest
 * key when a new key comes to a full map.
 */
public final class BoundedSkipListMap<K, V> extends ConcurrentSkipListMap<K, V> {
    public final int capacity;

    public BoundedSkipListMap(int capacity) {
        this.capacity = capacity;
    }

    public BoundedSkipListMap() {
        // Default cap of 1000 entries.
        this.capacity = 1000;
    }

    @SuppressWarnings("unchecked")
    public final V putBounded(Long key, V value) {
        synchronized (this) {
            // Drop the entry with the lowest key once the capacity is reached by a new key
            if (size() == capacity && !containsKey(key)) {
                remove(firstKey());
            }
            return super.put((K) key, value);
        }
    }

    @Override
    public final boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public final V put(K key, V value) {
        // Keys must be Long; any other key type throws ClassCastException here.
        return putBounded((Long) key, value);
    }
}
