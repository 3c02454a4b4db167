/*
 * Plain mutable record of GNSS statistics, filled in by outside code through its public fields and
 * rendered as a multi-line text report by toString. The report opens with a [GNSS] line of the
 * session count and runtimes, each passed through TimeFormat.formatDuration. Top foreground and
 * background package lines and a GPS fix line come next, then a [SETTING] line. A [NAVI] line
 * follows only while LocationHelper.foldable is set.
 */
package gnss2;

import app.brimevia.model.TimeFormat;
import locationhelper.LocationHelper;

public final class GnssStats {
    public long totalRuntime, motionStopTime, naviTotalRuntime, naviClosedRuntime, jammerRuntime, screenOffRuntime, indoorScreenOffSession, indoorScreenOffDuration;
    public long indoorRuntime, gpsFixDuration, intervalRuntime, trackingRuntime, longSessionRuntime, jammerSessionCount;
    public Integer wifiCount, cellCount, gmsCount;
    public int sessions, recentLocationCount;
    public String indoorScreenOffTopPackage, topNlpPackage, topPkgFg, topPkgBg;
    public long topPkgFgSeconds, topPkgBgSeconds;
    public long gpsSetting, nlpSetting;

    @Override
    public final String toString() {

        StringBuilder b = new StringBuilder("[GNSS]\nSession=");
        b.append(sessions);

        b.append(" / TotalRuntime=");
        b.append(TimeFormat.formatDuration(totalRuntime));

        b.append(" / IndoorRuntime=");
        b.append(TimeFormat.formatDuration(indoorRuntime));

        b.append(" / ScreenOffRuntime=");
        b.append(TimeFormat.formatDuration(screenOffRuntime));

        b.append(" / MotionStopTime=");
        b.append(TimeFormat.formatDuration(motionStopTime));

        b.append(" / JammerRuntime=");
        b.append(TimeFormat.formatDuration(jammerRuntime));

        // The three indoor screen-off items are printed only when a positive session count was
        // recorded; at zero or below, the whole group is left out, including the top package name.
        if (indoorScreenOffSession > 0L) {
            b.append(" / IndoorScreenOffSession=");
            b.append(indoorScreenOffSession);
            b.append(" / IndoorScreenOffDuration=");
            b.append(TimeFormat.formatDuration(indoorScreenOffDuration));
            b.append(" / IndoorScreenOffTopPackage=");
            b.append(indoorScreenOffTopPackage);
        }

        // Package names go through StringBuilder.append, so a package that was never set prints as
        // the text null.
        b.append("\nTopPkgFg=");
        b.append(topPkgFg);
        b.append(" (");
        b.append(TimeFormat.formatDuration(topPkgFgSeconds));

        b.append(" seconds) / TopPkgBg=");
        b.append(topPkgBg);
        b.append(" (");
        b.append(TimeFormat.formatDuration(topPkgBgSeconds));

        // The Car entry shows recentLocationCount as a plain number, and the two setting values
        // below are also printed as raw numbers, not formatted durations.
        b.append(" seconds)\nGpsFixDuration=");
        b.append(TimeFormat.formatDuration(gpsFixDuration));
        b.append(" / Car=");
        b.append(recentLocationCount);

        b.append("\n[SETTING] GPS=");
        b.append(gpsSetting);
        b.append(" / NLP=");
        b.append(nlpSetting);
        b.append("\n");

        // This reads global static state, so the same object prints differently depending on
        // LocationHelper.foldable. The NAVI runtimes are printed raw, unlike the runtimes
        // above.
        if (LocationHelper.foldable) {
            b.append("[NAVI] TotalRuntime=");
            b.append(naviTotalRuntime);
            b.append(" / ClosedRuntime=");
            b.append(naviClosedRuntime);
            b.append("\n");
        }

        return b.toString();
    }
}
