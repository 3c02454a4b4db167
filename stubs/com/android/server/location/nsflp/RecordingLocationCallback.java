// Stand-in for the vendor location framework's side of INSLocationCallback: the framework object
// that the monitor service calls back. It answers from its own state (active requests, uid states,
// provider and location switches, crash count) and records every call the service makes; the UT
// logs it is sent are written as files under the folder it is given.
package com.android.server.location.nsflp;

import android.location.INSLocationCallback;
import android.os.Bundle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordingLocationCallback implements INSLocationCallback {
    /** Every call the service made, one line each, in order. */
    public final List<String> calls = new ArrayList<>();
    /** Active requests per provider, as the framework's location manager holds them. */
    public final Map<String, ArrayList<LocationRequestInfo>> activeRequests = new HashMap<>();
    /** Process state per uid: procState, hasLocationCapability, permissionLevel. */
    public final Map<Integer, Bundle> uidStates = new HashMap<>();
    public final Map<String, Boolean> providersEnabled = new HashMap<>();
    public boolean locationEnabled = true;
    public int crashCount;
    public long crashTime;
    private final File utLogDir;

    public RecordingLocationCallback(File utLogDir) {
        this.utLogDir = utLogDir;
    }

    private synchronized void record(String call) {
        calls.add(call);
    }

    /** The recorded calls whose line starts with the method name given. */
    public synchronized List<String> callsTo(String method) {
        List<String> found = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith(method + "(")) {
                found.add(call);
            }
        }
        return found;
    }

    @Override
    public Bundle getActiveRequests(String provider) {
        record("getActiveRequests(" + provider + ")");
        Bundle bundle = new Bundle();
        bundle.putString("provider", provider);
        bundle.putParcelableArrayList("activeRequests",
                new ArrayList<>(activeRequests.getOrDefault(provider, new ArrayList<>())));
        return bundle;
    }

    @Override
    public int getCrashCount() {
        return crashCount;
    }

    @Override
    public long getCrashTime() {
        return crashTime;
    }

    @Override
    public Bundle getUidState(int uid, int pid) {
        record("getUidState(" + uid + ", " + pid + ")");
        return uidStates.get(uid);
    }

    @Override
    public boolean isLocationEnabled(int userId) {
        return locationEnabled;
    }

    @Override
    public boolean isProviderEnabled(String provider, int userId) {
        return providersEnabled.getOrDefault(provider, true);
    }

    @Override
    public void noteGpsOp(int op, int uid) {
        record("noteGpsOp(" + op + ", " + uid + ")");
    }

    @Override
    public void notifyCrash(long time) {
        crashCount++;
        crashTime = time;
        record("notifyCrash(" + time + ")");
    }

    @Override
    public void registerDeviceActivityDetector(int changeId, int min, boolean temporary) {
        record("registerDeviceActivityDetector(" + changeId + ", " + min + ", " + temporary + ")");
    }

    @Override
    public void requestToUpdateDeviceActivityDetector() {
        record("requestToUpdateDeviceActivityDetector()");
    }

    @Override
    public void sendLogToHqm(String feature, String devLogData, String logData) {
        record("sendLogToHqm(" + feature + ", " + devLogData + ", " + logData + ")");
    }

    @Override
    public boolean setFeatureDeviceActivity(boolean enable) {
        record("setFeatureDeviceActivity(" + enable + ")");
        return true;
    }

    @Override
    public void setMotionPowerSaveMode(boolean enable) {
        record("setMotionPowerSaveMode(" + enable + ")");
    }

    @Override
    public void unregisterDeviceActivityDetector() {
        record("unregisterDeviceActivityDetector()");
    }

    @Override
    public void updateBackgroundThrottlingAllowlist(List<String> packages) {
        record("updateBackgroundThrottlingAllowlist(" + packages + ")");
    }

    @Override
    public void writeUtLog(int type, String path, String content) {
        record("writeUtLog(" + type + ", " + path + ", " + content.length() + " chars)");
        File file = new File(utLogDir, new File(path).getName());
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(content);
        } catch (IOException e) {
            record("writeUtLog failed: " + e);
        }
    }
}
