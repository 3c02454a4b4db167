/*
 * Keeps a history of ServiceState snapshots in memory, and separately creates or clears the
 * ScpmList table in SQLite. Each instance wraps one of two stores, chosen by the constructor: a
 * BoundedDeque or a writable database obtained from DbHelper. getLatest and addRecord cast the
 * store to BoundedDeque, so they work only on an instance made with the no-argument constructor.
 */
package flp.state;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.media.session.FlpLog;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;

import app.collections.BoundedDeque;
import app.brimevia.model.ReportableItem;
import db.DbHelper;

public final class DatabaseLoader {

    public final Object store;
    public boolean loaded = false;

    // In-memory history of service states
    public DatabaseLoader() {
        store = new BoundedDeque(86400);
    }

    public DatabaseLoader(Context context) {
        FlpLog.debug("DatabaseLoader Constructor");
        store = new DbHelper(this, context).getWritableDatabase();
    }

    public static void createTable(DatabaseLoader loader, SQLiteDatabase database) {
        try {
            FlpLog.info("DatabaseLoader_FLP", "create table ScpmList");
            // A failure, such as the table already existing, is logged rather than thrown.
            database.execSQL("create table ScpmList (_id integer primary key autoincrement, category text, data_key text, one_time_use text, data_value text)");
        } catch (SQLException e) {
            FlpLog.error("DatabaseLoader_FLP", "While create table, " + e + "occurred!");
        }
    }

    // Drops every table whose name contains "list" in any case, such as ScpmList
    public static void dropTables(DatabaseLoader loader, SQLiteDatabase database) {
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            if (cursor != null) {
                // All drops run in one transaction; setTransactionSuccessful marks it for commit,
                // so they are applied together at endTransaction.
                database.beginTransaction();
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    // Locale.ROOT keeps the lowercase match independent of the device locale.
                    if (name.toLowerCase(Locale.ROOT).contains("list")) {
                        database.execSQL("drop table " + name);
                    }
                }
                database.setTransactionSuccessful();
                database.endTransaction();
            } else {
                FlpLog.error("DatabaseLoader_FLP", "dropTable, not existed table");
            }
        } catch (SQLException e) {
            FlpLog.error("DatabaseLoader_FLP", "While drop table, " + e + "occurred!");
        }
    }

    public ServiceState getLatest() {
        ConcurrentLinkedDeque list = (BoundedDeque) store;
        // Returns null when no state has been recorded yet.
        return list.isEmpty() ? null : (ServiceState) list.getLast();
    }

    public boolean addRecord(ServiceState state) {
        BoundedDeque list = (BoundedDeque) store;
        // A state is appended only if the history is empty or the state differs from the last
        // entry in a compared field, so repeats in a row are dropped; the return value tells
        // whether the state was stored.
        if (list.isEmpty() || ((ReportableItem) list.getLast()).differsFrom(state)) {
            list.add(state);
            return true;
        } else {
            return false;
        }
    }
}
