/*
 * Immutable record of one motion-monitoring start or stop, holding its time and reason code, and
 * printed as a bracketed timestamp followed by the flag and reason.
 */
package gnss.motion;

import app.log.CodeNames;

public final class MotionEvent {
   public final boolean started;
   public final int reason;
   public final long timestamp;

   public MotionEvent(long timestamp, int reason, boolean started) {
      this.timestamp = timestamp;
      this.started = started;
      this.reason = reason;
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder("[");
      CodeNames.appendTime("MM-dd.HH:mm:ss.SSS", this.timestamp, sb, "] {");
      // started prints as 1 or 0, followed by the name CodeNames gives the reason code.
      sb = sb.append(started ? 1 : 0).append(",").append(CodeNames.eventName(this.reason));
      return sb.append("}").toString();
   }
}
