/*
 * Handles proprietary GNSS sentences and keeps small histories, with target holding a different
 * object depending on how the handler was built. matches accepts only three known sentence ids
 * with the right field count, and onUpdate forwards their fields to a GnssEngineManager target.
 * record casts target to BoundedLinkedList and reset casts it to SessionHolder, so each fails with
 * ClassCastException on a handler built for another use.
 */
package app.control;

import android.support.v4.media.session.FlpLog;

import gnss.callback.GnssCallback;
import gnss.callback.SentenceListener;
import gnss.motion.history.SessionHolder;
import app.collections.BoundedLinkedList;
import app.brimevia.model.StateMapper;
import stats.SatelliteInfo;
import com.sec.location.nsflp2.manager.GnssEngineManager;

import java.util.Iterator;

public final class LsiMessageHandler implements GnssCallback {
    public Object target;

    /**
     * Kind 3 builds the SessionHolder that reset clears; any other kind builds the
     * BoundedLinkedList, constructed with 20, that record appends to.
     */
    public LsiMessageHandler(int kind) {
        switch (kind) {
            case 3:
                this.target = new SessionHolder();
                return;
            default:
                this.target = new BoundedLinkedList(20);
                return;
        }
    }

    public LsiMessageHandler(Object target) {
        this.target = target;
    }

    @Override
    public final boolean matches(String sentenceId, String sentence) {
        if ("$PSECSUPL".equals(sentenceId)) {
            // Splitting on both the comma and the asterisk counts the part after the asterisk as a
            // field, so "A,B*C" yields three parts; String.split also drops trailing empty parts,
            // which lowers the count.
            String[] parts = sentence.split("[,*]");
            if (parts.length != 9) {
                return false;
            }
            return true;
        } else if ("$PSECEE".equals(sentenceId)) {
            String[] parts = sentence.split("[,*]");
            if (parts.length != 5) {
                return false;
            }
            return true;
        } else if ("$PSECXO".equals(sentenceId)) {
            String[] parts = sentence.split("[,*]");
            if (parts.length != 3) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onUpdate(long timestamp, String[] sentence) {
        // Fields are read by fixed position without a length check (index 6 for SUPL), so the
        // array must be long enough. Field 6 is passed before field 5.
        boolean isSupl = "$PSECSUPL".equals(sentence[0]);
        SentenceListener listener = (SentenceListener) this.target;
        if (isSupl) {
            ((GnssEngineManager) listener).onSuplMessageUpdated(timestamp, sentence[6], sentence[5]);
        } else if ("$PSECEE".equals(sentence[0])) {
            ((GnssEngineManager) listener).onUpdateXtraStatus(timestamp, sentence);
        } else if ("$PSECXO".equals(sentence[0])) {
            try {
                // A temperature that cannot be parsed is logged and skipped, and sentence handling
                // carries on.
                float temperature = Float.parseFloat(sentence[2]);
                ((GnssEngineManager) listener).updateXoTemperature(temperature);
            } catch (NumberFormatException e) {
                FlpLog.warn("LsiMessageHandler_FLP", "Failed to convert xo temperature error" + e.toString());
            }
        }
    }

    /**
     * Drops repeats of the same package and mapped command within 3000 ms. Only the newest matching
     * entry is checked: one at 10000 blocks 12500 but not 13000.
     */
    public final void record(int command, String packageName, long timestamp) {
        final int code = StateMapper.indexOf(command);
        BoundedLinkedList history = (BoundedLinkedList) this.target;
        Iterator descending = history.descendingIterator();
        // The loop ends at the first matching entry or when the history runs out. Only a match at
        // least 3000 ms old, or no match at all, reaches the add below.
        do {
            if (descending.hasNext()) {
                final TimedEntry entry = (TimedEntry) descending.next();
                if (entry.packageName.equals(packageName) && entry.command == code) {
                    if (timestamp - entry.timestamp < 3000) {
                        return;
                    } else {
                        break;
                    }
                }
            } else {
                break;
            }
        } while (true);
        history.add(new TimedEntry(code, packageName, timestamp));
    }

    public final void reset() {
        SessionHolder holder = (SessionHolder) this.target;
        SatelliteInfo satelliteInfo = holder.satelliteInfo;
        // Zeroes the timestamp and every satellite count and average, then empties cn0Queue, so
        // nothing carries into later statistics.
        satelliteInfo.timestamp = 0;
        satelliteInfo.usedSv = 0;
        satelliteInfo.usedL5Sv = 0;
        satelliteInfo.usedGps = 0;
        satelliteInfo.usedGlo = 0;
        satelliteInfo.usedBds = 0;
        satelliteInfo.usedGal = 0;
        satelliteInfo.count25 = 0;
        satelliteInfo.count30 = 0;
        satelliteInfo.count35 = 0;
        satelliteInfo.visibleSv = 0;
        satelliteInfo.top6Avg = 0;
        satelliteInfo.top4Avg = 0;
        holder.cn0Queue.clear();
    }

    /**
     * Leaves target null, so onUpdate, record and reset fail until target is assigned.
     */
    public LsiMessageHandler() {}
}
