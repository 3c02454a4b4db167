/*
 * Renders the first count entries of items as a bracketed, comma-separated string.
 */
package app.collections;

public final class StringArrayPrinter {
    public final int count;
    public final String[] items;

    public StringArrayPrinter(int count, String[] items) {
        this.count = count;
        this.items = items;
    }

    @Override
    public final String toString() {
        int n = this.count;
        // A zero count yields an empty string, not "[]".
        if (n == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder("[");
        int i = 0;
        // count must not exceed items.length; for count 2 and items {"a","b","c"} the loop gives
        // "[a, b]".
        while (i < n) {
            sb.append(this.items[i]);
            if (i < n - 1) {
                sb.append(", ");
            }
            i++;
        }
        sb.append(']');
        return sb.toString();
    }
}
