/*
 * Static lookup helpers for location requests. They turn provider names and request priorities
 * into short codes and readable names, and name GNSS position modes. The class also holds several
 * sets of opaque encoded strings, filled once in the static initializer. The sets overlap: one
 * string is in both the secondary and quaternary sets, and the extended primary set is the primary
 * set plus a string from the secondary set. All static sets and flags here are non-final and
 * shared across the process.
 */
package app.brimevia.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class LocationPolicy {

    /**
     * Mode values 0, 1 and 2 in the order modeName describes them.
     */
    public static final int[] PRIORITY_ORDER = new int[]{0, 1, 2};

    /**
     * The first count GNSS position mode values, in code order.
     */
    public static int[] modeValues(int count) {
        // count 3 gives {0, 1, 2} and count 0 gives an empty array; a negative count throws
        // NegativeArraySizeException.
        int[] modes = new int[count];
        for (int i = 0; i < count; i++) {
            modes[i] = i;
        }
        return modes;
    }

    /**
     * GNSS position mode names: 0 STANDALONE, 1 MS_BASED, 2 MS_ASSISTED.
     */
    public static String modeName(int mode) {
        // Any value outside 0 to 2 is named "UNKNOWN", not rejected.
        switch (mode) {
            case 0:
                return "STANDALONE";
            case 1:
                return "MS_BASED";
            case 2:
                return "MS_ASSISTED";
            default:
                return "UNKNOWN";
        }
    }
    /**
     * Not final, so any caller can change this value for the whole process.
     */
    public static long MIN_INTERVAL_MS = 11000L;
    public static boolean sInitialized;
    public static boolean sPrimaryBuildDebugging;
    public static Set primaryEncodedSet;
    public static Set secondaryEncodedSet;
    public static Set tertiaryEncodedSet;
    public static Set quaternaryEncodedSet;
    public static Set extendedPrimarySet;
    /**
     * values() returns a new array on each call; caching it once avoids repeating that copy.
     */
    public static final SessionEvent[] SESSION_EVENTS = SessionEvent.values();

    /**
     * Only the two fused providers add a priority suffix; the others ignore priority. Examples:
     * ("fused", 100) gives "FUSHI", ("GMS_FUSED", 104) gives "GMSLOW", ("gps", 104) gives "GPS",
     * and an unlisted provider gives "UK". A null provider throws NullPointerException from the
     * string switch.
     */
    public static String providerToCode(String provider, int priority) {
        String prio;
        String str;
        switch (provider) {
            case "fused": {
                prio = priorityCode(priority);
                str = "FUS" + prio;
                break;
            }
            case "GMS_FUSED": {
                prio = priorityCode(priority);
                str = "GMS" + prio;
                break;
            }
            case "gps":
                str = "GPS";
                break;
            case "network":
                str = "NLP";
                break;
            case "measurement":
                str = "MCNM";
                break;
            case "slocation":
                str = "LPSL";
                break;
            default:
                str = "UK";
                break;
        }
        return str;
    }

    /**
     * Two numbering families share names: 100/203 are high accuracy, 104/201 low power, and
     * 105/200 no power. 102 has no 2xx equivalent, and any other value gives "UNKNOWN_PRIORITY".
     */
    public static String priorityName(int priority) {
        switch (priority) {
            case 100:
                return "PRIORITY_HIGH_ACCURACY";
            case 102:
                return "PRIORITY_BALANCED_POWER_ACCURACY";
            case 104:
                return "PRIORITY_LOW_POWER";
            case 105:
                return "PRIORITY_NO_POWER";
            case 200:
                return "PRIORITY_NO_POWER";
            case 201:
                return "PRIORITY_LOW_POWER";
            case 203:
                return "PRIORITY_HIGH_ACCURACY";
            default:
                return "UNKNOWN_PRIORITY";
        }
    }

    /**
     * Uses the same grouping as priorityName, shortened. An unlisted priority gives "UK", so
     * ("fused", 999) gives "FUSUK" in providerToCode.
     */
    public static String priorityCode(int priority) {
        switch (priority) {
            case 100:
            case 203:
                return "HI";
            case 102:
                return "BAL";
            case 104:
            case 201:
                return "LOW";
            case 105:
            case 200:
                return "NO";
        }
        return "UK";
    }

    static {
        // Entries are kept exactly as written and compared as strings; nothing here decodes them.
        String[] primaryCodes = new String[]{
                "Y29tLm5obi5hbmRyb2lkLm5tYXA=",
                "Y29tLmdvb2dsZS5hbmRyb2lkLmFwcHMubWFwcw==",
                "cnUuZHVibGdpcy5kZ2lzbW9iaWxl",
                "Y29tLmF1dG9uYXZpLm1pbmltYXA=",
                "Y29tLmJhaWR1LkJhaWR1TWFw",
                "Y29tLnRlbmNlbnQubWFw",
                "Y29tLm1hcGJhci5hbmRyb2lkLm1hcGJhcm1hcA==",
                "Y29tLnNvZ291Lm1hcC5hbmRyb2lkLm1hcHM=",
                "Y2xkLm5hdmkubWFpbmZyYW1l",
                "Y29tLnNkdS5kaWRpLnBzbmdlcg==",
                "Y29tLmdvamVrLmFwcA==",
                "Y29tLmdyYWJ0YXhpLnBhc3Nlbmdlcg==",
                "Y29tLnNrdC50bWFwLmt1",
                "Y29tLnNrdC5za2FmLmwwMDFtdG0wOTE=",
                "Y29tLnRtYXBmb3JraWEuYW5kcm9pZA==",
                "Y29tLnNrcGxhbmV0LnRtYXB0YXhpLmFuZHJvaWQucGFzc2VuZ2Vy",
                "Y29tLnNrcGxhbmV0LnRtYXB0YXhpLmFuZHJvaWQuZHJpdmVy",
                "Y29tLnViZXJjYWI=",
                "Y29tLnViZXJjYWIuZHJpdmVy",
                "Y29tLndhemU=",
                "cnUueWFuZGV4LnlhbmRleG5hdmk=",
                "cnUueWFuZGV4LnRheGk=",
                "cnUueWFuZGV4LnlhbmRleG1hcHM=",
                "bmV0LmRhdW0uYW5kcm9pZC5tYXA=",
                "a3QubmF2aQ==",
                "Y29tLmxndXBsdXMubmF2aQ==",
                "Y29tLmtha2FvLnRheGk=",
                "Y29tLmtha2FvLnRheGkuZHJpdmVy",
                "Y29tLmtha2FvLnRheGkubHV4dXJ5",
                "Y29tLmtha2FvLndoZWVs",
                "Y29tLmtha2FvLndoZWVsLmRyaXZlcg==",
                "Y29tLmxvY25hbGwuS2ltR2lTYQ==",
                "a3IubWFwcGVycy5BdGxhblNtYXJ0",
                "Y29tLm1uc29mdC5tYXBweW9ibg==",
                "Y29tLmNpdHltYXBwZXIuYXBwLnJlbGVhc2U=",
                "aW8ubXZsY2hhaW4udGFkYQ==",
                "aW8ubXZsY2hhaW4udGFkYS50YXhp",
                "aW8ubXZsY2hhaW4udGFkYS5kcml2ZXI=",
                "a3IuY28udmNuYy50YWRh",
                "c29jYXIuU29jYXI=",
                "Y29tLmRuLmRyaXZlbm93",
                "Y29tLmhhcHB5Y29uei5ibGFja2JveA==",
                "Y29tLmdvb2dsZS5hbmRyb2lkLnByb2plY3Rpb24uZ2VhcmhlYWQ=",
                "a3IuY28udG9uZW1vYmlsaXR5cGFzc2VuZ2Vy",
                "a3IuY28uVG9uZU1vYmlsaXR5RHJpdmVy",
                "Y29tLmtha2Fkcml2ZS5jYWxs",
                "a3IuYXBwLmRyaXZlbS5jaGF1ZmZldXI=",
                "a3IuYXBwLnR3aW5zMi5jaGF1ZmZldXI=",
                "Y29tLnl3bW9iaWxlLmFwcC5ieXVsZGFlcmk=",
                "a3IuZTc3Ny5kYWVyaXlhLkRhZXJpMTg5OQ==",
                "a3IuZTc3Ny5kYWVyaXlhLmphbmcxMzQ0",
                "YW5kcm9pZC5Mb2dpc29mdC5wcm9jZXNz",
                "Y29tLmxvZ2lzb2Z0LkxvZ2k0",
                "Y29tLmxvZ2lzb2Z0LkxvZ2k1",
                "Y29tLmxvZ2lzb2Z0LlF1aWNrNA==",
                "Y29tLmxvZ2lzb2Z0LkxvZ2k2",
                "Y29tLmxvZ2lzb2Z0LkxvZ2lIZWxwVjI=",
                "Y29tLmxvZ2lzb2Z0LnNtYXJ0Y2FsbF9nZW5lcmFsXzEwMzAw",
                "Y29tLmxvZ2lzb2Z0LnNtYXJ0Y2FsbF9nZW5lcmFsXzE3ODYw",
                "Y29tLmxvZ2lzb2Z0LmxvZ2lhcHAuc21hcnRjYWxsXzEwNDc1",
                "Y29tLmxvZ2lzb2Z0LmxvZ2lhcHAuc21hcnRjYWxsXzM2MDAw",
                "Y29tLmxvZ2lzb2Z0LmxvZ2lhcHAuc21hcnRjYWxsXzEyMTEx"
        };
        // Duplicate strings would collapse into one set element.
        primaryEncodedSet = new HashSet(Arrays.asList(primaryCodes));
        String[] secondaryCodes = new String[]{
                "Y29tLmxpZmUzNjAuYW5kcm9pZC5zYWZldHltYXBk",
                "Y29tLmlzaGFyaW5nLmlzaGFyaW5n",
                "YXBwLnplbmx5LmxvY2F0b3I=",
                "Y29tLmZzcC5hbmRyb2lkLmZyaWVuZGxvY2F0b3I=",
                "Y29tLmZzcC5hbmRyb2lkLnBob25ldHJhY2tlcg==",
                "Y29tLmx5bXBvLmx5bXBvcnVu",
                "Y29tLmVuZG9tb25kby5hbmRyb2lk",
                "Y29tLnNlYy5hbmRyb2lkLmFwcC5zaGVhbHRo",
                "Y29tLmdvb2dsZS5hcHBzLmZpdG5lc3M=",
                "Y29tLm5pa2UucGx1c2dwcw==",
                "Y29tLm1hcG15cnVuLmFuZHJvaWQy",
                "Y29tLm1hcG15aGlrZS5hbmRyb2lkMg==",
                "Y29tLm1hcG15Zml0bmVzcy5hbmRyb2lkMg==",
                "Y29tLm1hcG15cmlkZS5hbmRyb2lkMg==",
                "Y29tLm1hcG15d2Fsay5hbmRyb2lkMg==",
                "Y29tLm5pYW50aWNsYWJzLnBva2Vtb25nbw==",
                "Y29tLmFuZHJvaWQuYW5ncnlHcHM=",
                "Y29tLmd5b2tvdnNvbHV0aW9ucy5nbmV0dHJhY2tsaXRl"
        };
        secondaryEncodedSet = new HashSet<>(Arrays.asList(secondaryCodes));
        String[] tertiaryCodes = new String[]{
                "Y29tLm1vYmlrZS5tb2Jpa2VhcHA=",
                "Y29tLnN0cmF2YQ==",
                "a3IuY28ub3Blbml0Lm9wZW5yaWRlcg=="
        };
        tertiaryEncodedSet = new HashSet<>(Arrays.asList(tertiaryCodes));
        String[] quaternaryCodes = new String[]{
                "Y29tLmFuZHJvaWQuYW5ncnlHcHM=",
                "anAuY28ubnR0ZG9jb21vLmxjc2FwcA==",
                "Y29tLmxndXBsdXMubGd1Z3Bzbndwcw==",
                "Y29tLnNrdC5ocHMyMGNsaWVudA==",
                "Y29tLmt0LnNlcnZpY2VhZ2VudA=="
        };
        quaternaryEncodedSet = new HashSet<>(Arrays.asList(quaternaryCodes));
        // Builds a new set rather than adding to primaryEncodedSet, so the primary set itself
        // stays unchanged.
        extendedPrimarySet = (Set) Stream.concat(primaryEncodedSet.stream(), Stream.of("Y29tLnNlYy5hbmRyb2lkLmFwcC5zaGVhbHRo")).collect(
                Collectors.toCollection(new HashSetSupplier())
        );
    }
}
