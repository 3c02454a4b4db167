/*
 * Turns the Bundles that the policy provider returns into BaseResult values. checkResult builds on
 * parseResult, and both treat any resultCode other than 1 as a failure.
 */
package android.support.v4.media.session;

import android.os.Bundle;

import app.result.BaseResult;

/**
 * Reads the Bundles the policy provider returns: "resultCode" (1 success), "statusCode",
 * "resultMessage" and, for register, "token".
 */
public final class ScpmResults {
    private static final String TAG = "ScpmResult";

    private ScpmResults() {
    }

    /** A null Bundle reads as a failed call; an empty one has resultCode 0, also a failure. */
    public static BaseResult parseResult(Bundle result) {
        if (result == null) {
            // A statusCode of -1 marks that no Bundle came back, the same value that failureResult
            // uses for a call that threw.
            return new BaseResult(-1, 0, null, null);
        }
        // Bundle.getInt returns 0 for a missing key, so a Bundle without "resultCode" counts as
        // failed. getString returns null when the message or token is missing.
        return new BaseResult(result.getInt("statusCode"), result.getInt("resultCode"),
                result.getString("resultMessage"), result.getString("token"));
    }

    /** The result of a call that threw: no token. */
    public static BaseResult failureResult(Exception e) {
        return new BaseResult(-1, 0, e.getMessage(), null);
    }

    /** Logs a failed result under tag (or this class's tag) and tells whether it succeeded. */
    public static boolean checkResult(Bundle result, String tag) {
        BaseResult parsed = parseResult(result);
        // Only exactly 1 counts as success. For example, resultCode 0 with statusCode 5 logs
        // "status=5" and returns false.
        if (parsed.resultCode != 1) {
            FlpLog.warn(tag == null ? TAG : tag, "Failed result, status=" + parsed.statusCode + ", message=" + parsed.resultMessage);
            return false;
        }
        return true;
    }

    public static void logException(Exception e) {
        // Exceptions are logged at error level, while failed results from checkResult are only
        // warnings.
        FlpLog.error(TAG, "Exception occurred, " + e);
    }
}
