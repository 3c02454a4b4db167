/*
 * Immutable timestamped record of a tagged boolean with extra text, printed as time, tag and flag.
 */
package location.state;

import androidx.annotation.NonNull;

public final class NamedFlagState {
    public final long timestamp;
    public final String tag;
    public final boolean flag;
    public final String extra;

    public NamedFlagState(long timestamp, String tag, String extra, boolean flag){
        this.timestamp = timestamp;
        this.tag = tag;
        this.flag = flag;
        this.extra = extra;
    }

    @NonNull public String toString(){
        StringBuilder out = new StringBuilder();
        out.append('[');
        app.log.CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", timestamp, out, "] ");
        // The extra text is appended only when the flag is true, so a false record prints as
        // [time] tag,false.
        out.append(tag).append(",").append(flag).append(flag ? "," + extra : "");
        return out.toString();
    }
}
