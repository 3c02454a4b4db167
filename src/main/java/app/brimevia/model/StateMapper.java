/*
 * Stateless conversions between 1-based codes and 0-based indexes, plus a lookup from log mode to
 * a name.
 */
package app.brimevia.model;

/**
 * Maps the 1-based state, reason and status codes to 0-based indexes, and the chipset log mode
 * to its vendor name.
 */
public final class StateMapper {

    private StateMapper() {
    }

    /** A 1-based code as its 0-based index: 1 gives 0, 2 gives 1. */
    public static int indexOf(int code) {
        // There is no range check: a code of 0 gives -1, so callers must pass codes starting at 1.
        return code - 1;
    }

    /** Table of size codes: index i holds the 1-based code i + 1, the inverse of indexOf. */
    public static int[] getTable(int size) {
        // A size of 3 gives {1, 2, 3}, so indexOf(table[i]) == i. A size of 0 gives an empty
        // array, and a negative size throws NegativeArraySizeException.
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            table[i] = i + 1;
        }
        return table;
    }

    /** Vendor name of the log mode DeviceManager sets from the chipset. */
    public static String vendorName(int logMode) {
        switch (logMode) {
            case 2:
                return "Qualcomm";
            case 3:
                return "Broadcom";
            case 4:
                return "S.LSI";
            case 5:
                return "MTK";
            default:
                // Modes 0 and 1, and anything above 5, land here.
                return "Unknown";
        }
    }
}
