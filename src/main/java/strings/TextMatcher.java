/*
 * Wraps String.contains; a null text or part throws NullPointerException.
 */
package strings;

/**
 * Substring test used for package names.
 */
public final class TextMatcher {
    private TextMatcher() {
    }

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }
}
