/*
 * Appends each accepted object to a shared StringBuilder, laying items out in rows whose width
 * depends on kind. The shared AtomicInteger counts items across calls: every Nth item ends its
 * line with a newline, and the others get a spaced separator. Kind 6 instead numbers each entry on
 * its own line. Printers that share a builder and counter continue from the current counter value,
 * so the column position carries over between them.
 */
package location.flp;

import com.sec.location.nsflp2.manager.LocationLogEntry;
import com.sec.location.nsflp2.manager.GpsOperationRecord;
import gnss.motion.MotionEvent;
import location.state.DozeState;
import location.state.NamedFlagState;
import location.state.PermissionState;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class LinePrinter implements Consumer {

    public final int kind;
    public final StringBuilder out;
    public final AtomicInteger counter;

    public LinePrinter(StringBuilder out, AtomicInteger counter, int kind){
        this.kind = kind;
        this.out = out;
        this.counter = counter;
    }

    @Override
    public void accept(Object paObj) {
        // The kind selects both the expected element type and the row width: 1 gives four per
        // line, 0 and 4 two, 2 five, 3 three, and 5 or any unlisted kind six. An element of the
        // wrong type throws ClassCastException.
        switch(kind){
            case 1: {
                String po = (String) paObj;
                // With the counter at 3, the next string makes it 4, and 4 % 4 == 0 ends the row
                // with a newline.
                out.append(po).append((counter.incrementAndGet() % 4 == 0) ? "\n" : "    ");
            } break;
            case 0: {
                NamedFlagState po = (NamedFlagState) paObj;
                out.append(po.toString()).append((counter.incrementAndGet() % 2 == 0) ? "\n" : "    ");
            } break;
            case 2: {
                DozeState po = (DozeState) paObj;
                out.append(po).append((counter.incrementAndGet() % 5 == 0) ? "\n" : "   ");
            } break;
            case 3: {
                PermissionState po = (PermissionState) paObj;
                out.append(po.toString()).append((counter.incrementAndGet() % 3 == 0) ? "\n" : "   ");
            } break;
            case 4: {
                String po = (String) paObj;
                out.append(po).append((counter.incrementAndGet() % 2 == 0) ? "\n" : "    ");
            } break;
            case 5: {
                GpsOperationRecord po = (GpsOperationRecord) paObj;
                out.append(po).append((counter.incrementAndGet() % 6 == 0) ? "\n" : "  ");
            } break;
            case 6: {
                LocationLogEntry po = (LocationLogEntry) paObj;
                // Entries are numbered with the incremented counter, so a counter starting at 0
                // gives #1, #2 and so on.
                out.append(" #").append(Integer.toString(counter.incrementAndGet())).append(" ").append(po.toString()).append("\n");
            } break;
            default: {
                MotionEvent mot = (MotionEvent) paObj;
                out.append(mot).append((counter.incrementAndGet() % 6 == 0) ? "\n" : "  ");
            } break;
        }
    }
}
