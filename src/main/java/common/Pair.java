/*
 * Immutable holder for two nullable values with value-based equality: two pairs are equal when
 * both components match through LocationHelper.equalsNullable, and the hash combines both
 * components so equal pairs hash alike.
 */
package common;

import java.io.Serializable;

import locationhelper.LocationHelper;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair other = (Pair) o;
        if (!LocationHelper.equalsNullable(first, other.first)) {
            return false;
        }
        if (!LocationHelper.equalsNullable(second, other.second)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null component contributes 0; for example components hashing to 2 and 5 give 2*31+5 =
        // 67.
        int result = (first == null ? 0 : first.hashCode()) * 31;
        return result + (second != null ? second.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "(" + first + ", " + second + ")";
    }
}
