/*
 * Routes crash and assertion reports to one of three detectors kept in a map keyed by AssertType,
 * and tracks silent-reset context for GNSS reports. The GpsStateListener callbacks record when
 * navigation started and when a silent reset happened. onCpCrashReported later passes that reset
 * time, session duration and package to the GNSS detector. handleCrash reports a local crash,
 * terminates the manager and kills the process. buildAssertSummary renders the GNSS detector's
 * recent records as text.
 */
package com.sec.location.nsflp2.manager;

import android.support.v4.media.session.FlpLog;

import android.content.Context;
import android.location.INSLocationCallback;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

import assertion.AssertDetector;
import assertion.AssertEventListener;
import assertion.AssertRecord;
import assertion.AssertInfoCreator;
import assertion.AssertLogEntry;
import assertion.AssertType;
import assertion.GnssAssertDetector;
import app.brimevia.bigdata.BigdataLogger;
import gps.utlog.LocationManagerController;
import app.filter.LongExtractor;
import listener.GpsStateListener;
import locationhelper.LocationHelper;
import app.brimevia.model.BigdataSink;
import session.GpsSession;

public final class AssertManager extends ManagerBase implements AssertEventListener, GpsStateListener {

    public final BigdataSink bigdataOutput;

    public final LocationManagerController callbackController;

    public long lastCpCrashTime;

    /**
     * All three AssertType keys are filled in the constructor, which is why each lookup below can
     * insist on a non-null detector.
     */
    public final HashMap handlers = new HashMap<>();

    /**
     * Stays -1 until a detected silent reset stores its time; later resets overwrite it.
     */
    public long silentResetTime = -1L;

    /**
     * Time from navigation start to the silent reset, or -1 when no navigation was active at
     * reset. Example: navigation started at 1000 and the reset came at 4500, giving 3500.
     */
    public long sessionDuration = -1L;

    /**
     * Reset to -1 whenever position mode 3 is reported; any other mode stores the time of that
     * change.
     */
    public long lastNavigationStart = -1L;

    public String resetPackage = "UNKNOWN";

    public AssertManager(Context context, BigdataLogger sink, LocationManagerController controller, Looper looper) {
        super(context, looper);
        this.bigdataOutput = sink;
        this.callbackController = controller;

        handlers.put(AssertType.GNSS, new GnssAssertDetector(this));
        handlers.put(AssertType.NSFLP, new AssertInfoCreator(AssertType.NSFLP, this, 1));
        handlers.put(AssertType.CAUGHT, new AssertInfoCreator(AssertType.CAUGHT, this, 0));
    }

    /**
     * The detector may return null, and then nothing reaches the base class. Otherwise the record
     * goes to ManagerBase.onCpCrashReported with the same timestamp. The silent-reset fields are
     * sent as they stand, so values from an earlier reset travel with later crashes until
     * replaced.
     */
    public final void onCpCrashReported(long timestamp, String message) {
        lastCpCrashTime = timestamp;

        AssertDetector handler = (AssertDetector) handlers.get(AssertType.GNSS);
        Objects.requireNonNull(handler);
        AssertRecord crashInfo = handler.reportAssert(
                message,
                timestamp,
                silentResetTime,
                sessionDuration,
                resetPackage);

        if (crashInfo != null) {
            super.onCpCrashReported(timestamp, crashInfo);
        }
    }

    public final void handleCrash(String errorMessage, StackTraceElement crashedFrame) {
        long crashTime = SystemClock.elapsedRealtime();

        LocationManagerController controller = callbackController;
        // A failed binder call, or a callback without notifyCrash, is only logged. The crash is
        // still recorded and the process still killed.
        try {
            INSLocationCallback callback = (INSLocationCallback) controller.callback;
            if (callback != null) {
                callback.notifyCrash(crashTime);
            }
        } catch (RemoteException | NoSuchMethodError e) {
            FlpLog.error("LocationManagerController_FLP", "Failed to notifyCrash " + e);
        }

        // Without a frame, only the notification and shutdown steps run and no NSFLP record is
        // made.
        if (crashedFrame != null) {
            var handler = (AssertDetector) handlers.get(AssertType.NSFLP);
            Objects.requireNonNull(handler);
            handler.reportAssert(
                    errorMessage,
                    crashTime,
                    crashedFrame.getClassName(),
                    crashedFrame.getMethodName(),
                    crashedFrame.getLineNumber());
        }

        // The boot flag is cleared and the manager terminated before killProcess, because nothing
        // after killing the own pid can be relied on to run.
        LocationHelper.bootCompleted = false;

        super.terminate(crashTime);

        FlpLog.error("AssertManager_FLP", "finished handling crash, now killing current process " + android.os.Process.myPid());

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public final void recordCaughtCrash(long timestamp, String className, String methodName, String extra, boolean fatal) {
        var handler = (AssertDetector) handlers.get(AssertType.CAUGHT);
        Objects.requireNonNull(handler);
        handler.reportAssert(extra, timestamp, className, methodName, fatal);
    }

    /**
     * Counts GNSS records whose extracted long passes a range test built from the window length
     * and end. It then lists up to ten records, taken from the tail of the list backwards and
     * numbered from 1. An empty list gives a single fixed line instead.
     */
    public final String buildAssertSummary(long windowStart, long windowEnd) {
        long windowDuration = windowEnd - windowStart;

        StringBuilder summary = new StringBuilder();
        var handler = (AssertDetector) handlers.get(AssertType.GNSS);
        Objects.requireNonNull(handler);
        var assertList = ((GnssAssertDetector) handler).recentRecords;
        if (assertList.size() != 0) {
            long matchingCount = assertList.stream()
                    .mapToLong(new LongExtractor(9))
                    .filter(new LongRangePredicate(windowDuration, windowEnd))
                    .count();

            summary.append("Total ")
                    .append(matchingCount)
                    .append(" Assert information (MAX 100 / Show latest 10 in detail)\n");
            // Polling a copy leaves the detector's recentRecords untouched.
            LinkedList descendingList = new LinkedList<>(assertList);

            int index = 0;
            for (int i = 0; i < 10; i++) {
                AssertLogEntry entry = (AssertLogEntry) descendingList.pollLast();
                if (entry == null) {
                    break;
                }
                summary.append("[").append(++index).append("] ");
                summary.append(entry);
                summary.append("\n");
            }
        } else {
            summary.append("- No GNSS Assert information\n");
        }

        return summary.toString();
    }

    @Override
    public final void onDetectSilentReset(long resetTime, boolean isDetected) {
        // Reports with isDetected false change none of the silent-reset fields.
        if (!isDetected) {
            return;
        }

        silentResetTime = resetTime;

        FlpLog.info("Silent reset reported, time=" + resetTime + " / lastStartNavi=" + lastNavigationStart);
        if (lastNavigationStart != -1L) {
            FlpLog.warn("AssertManager_FLP", "SilentReset occurred in Navigating");
            sessionDuration = resetTime - lastNavigationStart;
            GpsSession session = onGetActiveSession();
            // A session flagged as reset yields UNKNOWN rather than its package name.
            if (!session.reset) {
                resetPackage = session.getAppState().getPackageName();
            } else {
                resetPackage = "UNKNOWN";
            }
        } else {
            sessionDuration = -1L;
            resetPackage = "UNKNOWN";
        }
    }

    @Override
    public final void onGlpPositionModeChanged(long timestamp, int positionMode) {
        lastNavigationStart = positionMode == 3 ? -1L : timestamp;
    }
}
