/*
 * Manages policy configuration delivered by an SCPM provider, persisting it in the ScpmList table
 * and applying it to GNSS and NSFLP settings. At bind time it loads the default throttling allow
 * list from resources. When a positive local policy version is stored, it replays the saved rows
 * through processPolicyData without saving them again; otherwise it seeds the version to 1000. At
 * boot completion it pushes the allow list to the controller, records the country ISO, and
 * registers and initializes with the provider, while terminate unregisters. CONFIG entries become
 * extra commands sent by GnssConfigSender, and NSFLP_FEATURE entries are matched to
 * MotionControlSetting constants.
 */
package com.sec.location.nsflp2.manager;

import com.sec.location.nsflp2.R;
import android.support.v4.media.session.FlpLog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.ScpmResults;

import com.samsung.android.feature.SemCscFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import app.control.SetUpdater;
import gps.utlog.LocationManagerController;
import app.filter.MappingFunction;
import app.filter.RequestFilter;
import gnss.GnssConfigParser;
import app.brimevia.model.DeviceStatus;
import app.brimevia.model.StatusSingleton;
import db.ConfigEntry;
import app.result.BaseResult;
import app.brimevia.NamedApi;
import app.brimevia.ScpmLog;
import app.brimevia.ScpmPolicyClient;
import flp.state.DatabaseLoader;

public final class DataManager extends ManagerBase {

    /**
     * Shared status singleton; the country ISO read at boot completion is written here.
     */
    public final DeviceStatus chipsetInfo = StatusSingleton.INSTANCE;

    /**
     * Filled at bind from the throttling_allow_list resource and handed to the controller at boot
     * completion; this class only ever adds to it.
     */
    public final CopyOnWriteArraySet allowList = new CopyOnWriteArraySet<>();

    public final LocationManagerController controller;

    public final GnssConfigParser scpmContext;

    public final DatabaseLoader database;

    public DataManager(Context context, LocationManagerController controller, Looper looper, DatabaseLoader database, GnssConfigParser parser) {
        super(context, looper);
        this.controller = controller;
        this.database = database;
        this.scpmContext = parser;
    }

    /**
     * Returns 0 when nothing has been stored, which initBindComplete treats as a first run.
     */
    public final long getPolicyVersion() {
        return mAppContext.getSharedPreferences("scpm_local_version", 0).getLong("policyVersion", 0L);
    }

    /**
     * Applies a batch of entries, returning at once for a null batch and skipping any category
     * other than CONFIG and NSFLP_FEATURE. CONFIG values are gathered by key and sent once per key
     * after the loop, so for A=1 then A=2 in one batch only A=2 is sent. saveToDb is false when
     * replaying rows already read from the database, which keeps them from being inserted twice.
     */
    public final void processPolicyData(long timestamp, ArrayList entries, boolean saveToDb) {
        if (entries == null) {
            return;
        }

        var configUpdates = new HashMap<String, String>();

        for (ConfigEntry entry : (ArrayList<ConfigEntry>) entries) {
            String category = entry.category;
            if (!category.equals("NSFLP_FEATURE") && !category.equals("CONFIG")) {
                continue;
            }

            String oneTimeUse = entry.oneTimeUse;
            // Only the exact string "1" marks an entry as one-time; null or any other value does
            // not.
            boolean isOneTime = "1".equals(oneTimeUse);

            var db = this.database;
            String key = entry.key;

            if (isOneTime) {
                String cp = entry.category;
                String value = entry.value;
                // A one-time entry whose category, key and value already match a stored row is
                // skipped entirely: it is neither applied nor saved again.
                String[] namedParams = new String[]{category, key, value};
                Cursor cursor = ((SQLiteDatabase) db.store).rawQuery("select * from ScpmList where category=? AND data_key=? AND data_value=?", namedParams);
                boolean exists = false;
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            exists = true;
                        }
                    } catch (Throwable th) {
                        try {
                            cursor.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (exists) {
                    FlpLog.info("Ignore one time use value, category= " + cp + " , key= " + key + " , value= " + value);
                    continue;
                }
            }

            FlpLog.info("[" + category + "] key=" + key + " / value=" + entry.value);

            switch (category) {
                case "CONFIG":
                    FlpLog.info("GnssConfiguration, key=" + key + ", value=" + entry.value);
                    // Putting the same value again is skipped; a different value for a key seen
                    // earlier in the batch overwrites it.
                    if (!Objects.equals(configUpdates.get(key), entry.value)) {
                        FlpLog.warn("DataManager_FLP", "New configuration is updated, key=" + key + "/ value=" + entry.value);
                        configUpdates.put(key, entry.value);
                    }
                    break;
                case "NSFLP_FEATURE":
                    try {
                        // valueOf throws for names that are not MotionControlSetting constants.
                        // Such entries are logged and, through continue, also left out of the
                        // database.
                        MotionControlSetting setting = MotionControlSetting.valueOf(key);
                        this.onUpdateNsflpConfiguration(timestamp, setting, entry.value);
                    } catch (IllegalArgumentException e) {
                        FlpLog.warn("DataManager_FLP", "Not exist key[" + key + "] in feature list " + e);
                        continue;
                    }
                    break;
            }

            // CONFIG entries are stored here before their command is sent, since sending happens
            // only after the whole batch.
            if (saveToDb) {
                String cp = entry.category;
                String value = entry.value;
                FlpLog.info("InsertData to DB, key=" + key);
                ContentValues values = new ContentValues();
                values.put("category", cp);
                values.put("data_key", key);
                values.put("one_time_use", oneTimeUse);
                values.put("data_value", value);
                FlpLog.info("InsertData to DB, key=" + values);
                SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) db.store;
                // Insertion is skipped when there is no database handle.
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.insert("ScpmList", null, values);
                }
            }
        }

        // Each remaining key/value pair becomes one extra command via GnssConfigSender.
        if (!configUpdates.isEmpty()) {
            FlpLog.warn("DataManager_FLP", "processData, update GNSS Configuration" + configUpdates);
            configUpdates.forEach(new GnssConfigSender(controller));
        }
    }

    /**
     * Stops after a log line when the policy content provider cannot be resolved or the own
     * package signature cannot be read. Otherwise it calls register, stores the returned token in
     * parser.label, then calls initialize with that token, so the two calls must stay in this
     * order. Errors from either call are logged and not rethrown.
     */
    public final void registerWithScpm() {
        GnssConfigParser parser = this.scpmContext;
        Context context = parser.context;
        NamedApi api = (NamedApi) parser.callback.current;
        Context holder = (Context) api.holder;
        boolean isInstalled = holder.getPackageManager().resolveContentProvider("com.samsung.android.scpm.policy", 0) != null;

        if (!isInstalled) {
            FlpLog.error("ScpmManager_FLP", "SCPM is unavailable");
            return;
        }

        FlpLog.debug("ScpmManager_FLP", "SCPM is available");

        String signature;
        try {
            // The first signature of the package is sent with the register call in its char-string
            // form.
            signature = context.getPackageManager().getPackageInfo("com.sec.location.nsflp2", 64).signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            FlpLog.warn("ScpmManager_FLP", "register, NameNotFoundException " + e);
            return;
        }

        ScpmPolicyClient provider = (NamedApi) parser.callback.store;
        BaseResult registerResponse;

        String tag = provider.tag;
        ScpmLog.logInfo(tag, "register : com.sec.location.nsflp2, appId : YOUR_SCPM_APP_ID");
        try {
            var params = new Bundle();
            params.putString("packageName", "com.sec.location.nsflp2");
            params.putString("appId", "YOUR_SCPM_APP_ID");
            params.putString("appSignature", signature);
            Bundle callResult = provider.callProvider("register", ((Context) provider.holder).getPackageName(), params);
            registerResponse = ScpmResults.parseResult(callResult);
        } catch (Exception e) {
            ScpmLog.logError(tag, "cannot register package : " + e.getMessage());
            registerResponse = ScpmResults.failureResult(e);
        }
        String token = registerResponse.token;
        parser.label = token;
        String appVersion = context.getResources().getString(R.string.scpm_app_version);
        String tokenHolder = parser.label;

        ScpmPolicyClient policyClient = (NamedApi) parser.callback.current;
        String initMessage = "initialize : YOUR_SCPM_APP_ID, appVer : " + appVersion;
        String logTag = policyClient.tag;
        ScpmLog.logInfo(logTag, initMessage);

        try {
            var callParams = new Bundle();
            callParams.putString("token", tokenHolder);
            callParams.putString("appId", "YOUR_SCPM_APP_ID");
            callParams.putString("version", appVersion);
            callParams.putString("receiverPackageName", "com.sec.location.nsflp2");

            Bundle callResult = policyClient.callProvider("initialize", ((Context) policyClient.holder).getPackageName(), callParams);
            ScpmResults.checkResult(callResult, null);
        } catch (Exception e) {
            ScpmLog.logError(logTag, "cannot register package : " + e.getMessage());

            ScpmResults.logException(e);
        }
    }

    public final void setLocalVersion(long version) {
        FlpLog.debug("DataManager_FLP", "set localVersion to " + version);

        SharedPreferences prefs = mAppContext.getSharedPreferences("scpm_local_version", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("policyVersion", version);
        // apply writes in the background, but the in-memory preferences change at once, so
        // getPolicyVersion sees the new value right away.
        editor.apply();
    }

    @Override
    public final void initBindComplete(long timestampMillis) {

        // Read before anything else so the branch below can choose between replaying stored rows
        // and seeding the version.
        long policyVersion = getPolicyVersion();

        FlpLog.debug("DataManager_FLP", "loadDefaultThrottlingAllowListFromResource called");
        var allowListRes = mAppContext.getResources().getStringArray(R.array.throttling_allow_list);
        // Resource entries are filtered and mapped before being added to allowList; duplicates
        // collapse because it is a set.
        Arrays.stream(allowListRes)
                .filter(new RequestFilter(21))
                .map(new MappingFunction(22))
                .forEach(new SetUpdater(allowList, 1));

        // Replays stored rows only when a version was saved earlier and the loader reports the
        // data as not yet loaded. On a first run the version is 0, so the else branch stores 1000
        // and the next bind takes this branch.
        if (policyVersion > 0L && !this.database.loaded) {
            FlpLog.debug("DataManager_FLP", "LocalVersion is " + policyVersion + ", so try to load from database");
            DatabaseLoader loader = this.database;
            FlpLog.info("loadScpmDataFromDb called");
            ArrayList rows = null;
            SQLiteDatabase database = (SQLiteDatabase) loader.store;
            String sql = "select * from ScpmList;";
            Cursor cursor = database.rawQuery(sql, null);

            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    ArrayList result = new ArrayList<>();
                    while (!cursor.isAfterLast()) {
                        // Column 0 is skipped; columns 1 to 4 are read as category, key, one-time
                        // flag and value.
                        String category = cursor.getString(1);
                        String key = cursor.getString(2);
                        String oneTimeUse = cursor.getString(3);
                        String value = cursor.getString(4);
                        result.add(new ConfigEntry(category, key, oneTimeUse, value));
                        cursor.moveToNext();
                    }
                    rows = result;
                } catch (Throwable th) {
                    try {
                        cursor.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            // rows stays null if the query gave no cursor, and processPolicyData then does
            // nothing; false keeps the rows from being inserted again.
            processPolicyData(timestampMillis, rows, false);
        } else {
            FlpLog.debug("DataManager_FLP", "Set default LocalVersion");
            setLocalVersion(1000L);
        }
    }

    @Override
    public final void initBootComplete(long timestampMillis) {
        // allowList is filled only in initBindComplete, so it is empty here unless that ran first.
        controller.syncThrottlingAllowlist(allowList);

        SemCscFeature semCscFeature = SemCscFeature.getInstance();
        String featureCountryIso = semCscFeature.getString("CountryISO");
        chipsetInfo.setCountryIso(featureCountryIso);

        // Registration runs last, after the allow list and country ISO are set.
        registerWithScpm();
    }

    @Override
    public final void terminate(long timestampMillis) {
        // Only unregisters from the provider; a failure is logged and its failure result
        // discarded.
        ScpmPolicyClient provider = (NamedApi) this.scpmContext.callback.store;

        String tag = provider.tag;
        ScpmLog.logInfo(tag, "unRegister : YOUR_SCPM_APP_ID");
        try {
            var params = new Bundle();
            params.putString("appId", "YOUR_SCPM_APP_ID");
            Bundle result = provider.callProvider("unregister", ((Context) provider.holder).getPackageName(), params);
            ScpmResults.parseResult(result);
        } catch (Exception e) {
            ScpmLog.logError(tag, "cannot unregister package : " + e.getMessage());
            ScpmResults.failureResult(e);
        }
    }

}
