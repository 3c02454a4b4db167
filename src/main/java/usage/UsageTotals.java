package usage;

import java.util.HashMap;

/**
 * Usage time in ms per provider name ("gps", "network").
 */
public final class UsageTotals extends HashMap<String, Long> {
}
