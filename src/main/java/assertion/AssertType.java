/*
 * Assertion sources, each carrying a one-letter code used as its logging category.
 */
package assertion;

public enum AssertType {
    GNSS("G"),
    NSFLP("F"),
    CAUGHT("A");

    public final String code;

    AssertType(String code) {
        this.code = code;
    }
}
