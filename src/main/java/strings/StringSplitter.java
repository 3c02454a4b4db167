/*
 * Scans left to right, trying the delimiters at each index in array order, and the first match
 * wins. With "," listed before ",,", the single comma always wins.
 */
package strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits text at every occurrence of any of the literal delimiters, keeping empty parts: "a,,b"
 * gives [a, , b].
 */
public final class StringSplitter {
    private StringSplitter() {
    }

    public static List<String> split(String text, String[] delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int i = 0;
        while (i < text.length()) {
            String found = null;
            for (String delimiter : delimiters) {
                // Empty delimiters are skipped, because they would match at every index and never
                // move i forward.
                if (!delimiter.isEmpty() && text.startsWith(delimiter, i)) {
                    found = delimiter;
                    break;
                }
            }
            if (found == null) {
                i++;
            } else {
                parts.add(text.substring(start, i));
                i += found.length();
                start = i;
            }
        }
        // The tail after the last delimiter is always added, so "a," gives [a, ] with a final
        // empty part.
        parts.add(text.substring(start));
        return parts;
    }
}
