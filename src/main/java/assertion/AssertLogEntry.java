/*
 * Immutable record of one assertion, printed as a comma-separated line of formatted time,
 * category, module, detail and, when non-empty, extra.
 */
package assertion;

import app.brimevia.model.TimeFormat;

public final class AssertLogEntry {
    public final long time;
    public final String category;
    public final String module;
    public final String detail;
    public final String extra;

    public AssertLogEntry(long time, String category, String module, String detail, String extra) {
        this.time = time;
        this.category = category;
        this.module = module;
        this.detail = detail;
        this.extra = extra;
    }

    @Override
    public final String toString() {
        String formattedTime = TimeFormat.format(this.time, "MM-dd.HH:mm:ss.SSS");
        String extraStr;
        // A null or empty extra adds no trailing comma, so the line ends at detail.
        if (this.extra == null || this.extra.length() == 0) {
            extraStr = "";
        } else {
            extraStr = "," + this.extra;
        }
        return formattedTime + "," + this.category + "," + this.module + "," + this.detail + extraStr;
    }
}
