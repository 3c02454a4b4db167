/*
 * Yields an arithmetic progression and stops exactly on finalElement, so last must be a value the
 * steps reach. For first 1, last 7 and step 3 it gives 1, 4, 7.
 */
package range;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates first, first + step, ... up to last (already moved onto the last reached value by
 * IntProgression).
 */
public final class IntProgressionIterator implements Iterator<Integer> {
    public final int step;
    public final int finalElement;
    public boolean hasNext;
    public int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        // A progression that is empty in the direction of step starts with hasNext false; first 5,
        // last 1, step 1 is one example.
        this.hasNext = step > 0 ? first <= last : first >= last;
        this.next = hasNext ? first : last;
    }

    @Override
    public final boolean hasNext() {
        return hasNext;
    }

    @Override
    public final Integer next() {
        int value = next;
        if (value == finalElement) {
            // An empty progression reaches this point with next already set to last. A finished
            // one also leaves next on last, so any further call throws here.
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            // On the final value hasNext is cleared instead of stepping, so next is never pushed
            // past last; that avoids overflow when last is near an int limit.
            hasNext = false;
        } else {
            next += step;
        }
        return value;
    }
}
