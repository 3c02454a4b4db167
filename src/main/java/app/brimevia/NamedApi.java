/*
 * A ScpmPolicyClient subclass that only supplies a log tag, with both assert hooks turned off:
 * createRecord always throws and isLoggable always returns false.
 */
package app.brimevia;

import android.content.Context;

import assertion.AssertRecord;

/**
 * A policy provider client under its own log tag ("ConfigurationApi", "RegistrationApi"). It is
 * never used as an assert validator, so it accepts no assert message.
 */
public final class NamedApi extends ScpmPolicyClient {

    public NamedApi(Context context, String tag) {
        super(context, tag);
    }

    @Override
    public AssertRecord createRecord(long elapsedTimeMillis, String name) {
        // The exception message is the inherited tag, so the error shows which client was asked
        // for a record.
        throw new UnsupportedOperationException(tag);
    }

    @Override
    public boolean isLoggable(String name, long bugTime, Object... context) {
        return false;
    }
}
