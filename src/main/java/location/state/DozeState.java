/*
 * Mutable doze and stationary flags with a timestamp. The copy constructor takes both flags from
 * another state but uses a new timestamp, and toString prints each flag as 0 or 1.
 */
package location.state;

import androidx.annotation.NonNull;

@SuppressWarnings("unused")
public final class DozeState {
    public long timestamp;
    public boolean doze;
    public boolean stationary;

    public DozeState(){}
    public DozeState(long timestamp, DozeState other){
        this.timestamp = timestamp;
        this.doze = other.doze;
        this.stationary = other.stationary;
    }

    @NonNull
    public String toString(){
        StringBuilder sb = new StringBuilder().append('[');
        app.log.CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", timestamp, sb, "] {");
        sb.append("doze=").append(doze ? 1 : 0);
        sb.append(",sta=").append(stationary ? 1 : 0);
        sb.append("}");
        return sb.toString();
    }
}
