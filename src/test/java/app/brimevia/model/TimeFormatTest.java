/*
 * Checks TimeFormat.format against a decoder written in the test. Each code is an optional minus,
 * then lowercase base-26 digits, then one capital that is the final digit and ends the code.
 * Because of that capital, codes joined without separators split back unambiguously.
 */
package app.brimevia.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The compact number encoder of the raw blocks: self-delimiting codes, so joined codes decode. */
public class TimeFormatTest {
    @Test
    public void codesEndAtTheirCapitalAndJoinedCodesDecode() {
        assertEquals("A", TimeFormat.format(0));
        assertEquals("Z", TimeFormat.format(25));
        assertEquals("bA", TimeFormat.format(26));
        assertEquals("bB", TimeFormat.format(27));
        assertEquals("-B", TimeFormat.format(-1));
        assertEquals("baA", TimeFormat.format(26 * 26));
        // The values include both sides of each length change (25/26, 675/676), a negative value
        // and Long.MAX_VALUE, the largest magnitude.
        long[] values = {0, 25, 26, -1, 675, 676, 86_400_000L, -90_000_000L, Long.MAX_VALUE};
        StringBuilder joined = new StringBuilder();
        for (long value : values) {
            joined.append(TimeFormat.format(value));
        }
        List<Long> decoded = new ArrayList<>();
        // Each match is one code. The start and end checks ensure that no text is skipped between
        // codes or left over after the last.
        Matcher code = Pattern.compile("(-?)([a-z]*)([A-Z])").matcher(joined);
        int end = 0;
        while (code.find()) {
            assertEquals(end, code.start());
            long value = 0;
            // The capital is lowered and read as the last digit: "bB" gives 1 * 26 + 1 = 27.
            for (char c : (code.group(2) + Character.toLowerCase(code.group(3).charAt(0))).toCharArray()) {
                value = value * 26 + (c - 'a');
            }
            decoded.add(code.group(1).isEmpty() ? value : -value);
            end = code.end();
        }
        assertEquals(joined.length(), end);
        List<Long> expected = new ArrayList<>();
        for (long value : values) {
            expected.add(value);
        }
        assertEquals(expected, decoded);
    }
}
