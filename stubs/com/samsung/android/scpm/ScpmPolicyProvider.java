// Stand-in for the vendor policy service's ContentProvider (authority com.samsung.android.scpm.policy)
// that DataManager and app.brimevia.ScpmPolicyClient call through a ContentResolver. It answers
// call("register" | "initialize" | "unregister") from its own state (one token per registered app id)
// and openFile(content://com.samsung.android.scpm.policy/<token>/<policy name>) with the policy file a
// run hands it through setPolicyFile. Result Bundles: "resultCode" (int, 1 success / 0 failure),
// "statusCode" (int, 0 ok, 1 unknown app id or token, 2 missing argument), "resultMessage" (String),
// and for register "token" (String). Tests and the start register it with Robolectric
// (Robolectric.buildContentProvider(ScpmPolicyProvider.class).create(AUTHORITY)).
package com.samsung.android.scpm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tokens and versions belong to each provider instance, while the served file is static and shared
 * by all instances. Register returns the same token on repeat calls for an app id. Initialize
 * needs that token, and unregister drops both entries. OpenFile checks only that the first path
 * segment is a live token. It ignores the policy name and the mode, and always opens the one file
 * read-only.
 */
public class ScpmPolicyProvider extends ContentProvider {
    public static final String AUTHORITY = "com.samsung.android.scpm.policy";

    private static volatile File policyFile;

    /** app id -> token */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** app id -> version given at initialize */
    private final Map<String, String> versions = new ConcurrentHashMap<>();

    /** The file served for every registered token (first line "name,version", then the entries). */
    public static void setPolicyFile(File file) {
        policyFile = file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        String appId = extras == null ? null : extras.getString("appId");
        if (appId == null) {
            return result(0, 2, "appId is missing");
        }
        switch (method) {
            case "register": {
                String token = tokens.computeIfAbsent(appId, id -> UUID.randomUUID().toString());
                Bundle bundle = result(1, 0, "registered");
                bundle.putString("token", token);
                return bundle;
            }
            case "initialize": {
                String token = extras.getString("token");
                if (token == null || !token.equals(tokens.get(appId))) {
                    return result(0, 1, "unknown token for " + appId);
                }
                String version = extras.getString("version");
                versions.put(appId, version == null ? "" : version);
                return result(1, 0, "initialized");
            }
            case "unregister":
                versions.remove(appId);
                return tokens.remove(appId) != null ? result(1, 0, "unregistered") : result(0, 1, "unknown app id " + appId);
            default:
                return result(0, 2, "unknown method " + method);
        }
    }

    private static Bundle result(int resultCode, int statusCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", resultCode);
        bundle.putInt("statusCode", statusCode);
        bundle.putString("resultMessage", message);
        return bundle;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !tokens.containsValue(segments.get(0))) {
            throw new FileNotFoundException("No policy for " + uri);
        }
        File file = policyFile;
        if (file == null) {
            throw new FileNotFoundException("No policy file set");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
