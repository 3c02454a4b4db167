// Stand-in for the vendor members that stock platform classes lack: PackageManager.semGetSystemFeatureLevel,
// InputManager.semGetLidState / semRegisterOnLidStateChangedListener / semUnregisterOnLidStateChangedListener
// with InputManager.SemOnLidStateChangedListener, ActivityManager.semRegisterProcessListener /
// semUnregisterProcessListener with ActivityManager.SemProcessListener, and
// UiModeManager.SEM_ACTION_ENTER_DESKTOP_MODE / SEM_ACTION_EXIT_DESKTOP_MODE. It keeps the registered
// listeners so that a run can deliver a lid or process event (setLidState, notifyProcessDied,
// notifyForegroundActivitiesChanged); feature levels and the lid state come from what a run sets.
package com.samsung.android;

import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SemExtras {
    public static final String ACTION_ENTER_DESKTOP_MODE = "com.samsung.android.desktopmode.action.ENTER_DESKTOP_MODE";
    public static final String ACTION_EXIT_DESKTOP_MODE = "com.samsung.android.desktopmode.action.EXIT_DESKTOP_MODE";

    /** Lid (folder) states: open, closed; -1 means the device has no lid. */
    public static final int LID_OPEN = 0;
    public static final int LID_CLOSED = 1;

    public interface SemOnLidStateChangedListener {
        void onLidStateChanged(long whenNanos, int lidState);
    }

    public interface SemProcessListener {
        void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities);

        void onProcessDied(int pid, int uid);
    }

    private static final Map<String, Integer> FEATURE_LEVELS = new ConcurrentHashMap<>();
    private static volatile int lidState = -1;
    private static final Map<SemOnLidStateChangedListener, Handler> LID_LISTENERS = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<SemProcessListener> PROCESS_LISTENERS = new CopyOnWriteArrayList<>();

    private SemExtras() {
    }

    // PackageManager.semGetSystemFeatureLevel: the level a run set, 0 when the feature is absent.
    public static int getSystemFeatureLevel(PackageManager pm, String feature) {
        return FEATURE_LEVELS.getOrDefault(feature, 0);
    }

    public static void setSystemFeatureLevel(String feature, int level) {
        FEATURE_LEVELS.put(feature, level);
    }

    // InputManager.semGetLidState
    public static int getLidState(InputManager im) {
        return lidState;
    }

    // InputManager.semRegisterOnLidStateChangedListener: events go to the listener on the handler.
    public static void registerOnLidStateChangedListener(InputManager im, SemOnLidStateChangedListener listener,
            Handler handler) {
        LID_LISTENERS.put(listener, handler);
    }

    // InputManager.semUnregisterOnLidStateChangedListener
    public static void unregisterOnLidStateChangedListener(InputManager im, SemOnLidStateChangedListener listener) {
        LID_LISTENERS.remove(listener);
    }

    /** Sets the lid state; a change to a lid state (0 or above) is delivered to every registered listener. */
    public static void setLidState(long whenNanos, int state) {
        int old = lidState;
        lidState = state;
        if (old == state || state < 0) {
            return;
        }
        for (Map.Entry<SemOnLidStateChangedListener, Handler> e : LID_LISTENERS.entrySet()) {
            SemOnLidStateChangedListener listener = e.getKey();
            Handler handler = e.getValue();
            if (handler == null) {
                listener.onLidStateChanged(whenNanos, state);
            } else {
                handler.post(() -> listener.onLidStateChanged(whenNanos, state));
            }
        }
    }

    // ActivityManager.semRegisterProcessListener
    public static void registerProcessListener(ActivityManager am, SemProcessListener listener) {
        PROCESS_LISTENERS.addIfAbsent(listener);
    }

    // ActivityManager.semUnregisterProcessListener
    public static void unregisterProcessListener(ActivityManager am, SemProcessListener listener) {
        PROCESS_LISTENERS.remove(listener);
    }

    public static void notifyProcessDied(int pid, int uid) {
        for (SemProcessListener listener : PROCESS_LISTENERS) {
            listener.onProcessDied(pid, uid);
        }
    }

    public static void notifyForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
        for (SemProcessListener listener : PROCESS_LISTENERS) {
            listener.onForegroundActivitiesChanged(pid, uid, foregroundActivities);
        }
    }
}
