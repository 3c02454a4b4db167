/*
 * Opens the SQLite database file "nsflp.mDatabase" at schema version 5 and hands table creation to
 * DatabaseLoader. Any version change, up or down, drops every table and rebuilds the schema, so
 * stored rows are discarded rather than migrated, and the loader's loaded flag is then set to
 * true.
 */
package db;

import flp.state.DatabaseLoader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.media.session.FlpLog;

public final class DbHelper extends SQLiteOpenHelper {
    public final DatabaseLoader loader;

    public DbHelper(DatabaseLoader loader, Context context) {
        super(context, "nsflp.mDatabase", null, 5);
        this.loader = loader;
        FlpLog.debug("DBHelper constructor");
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // A fresh database only gets its tables here; the loaded flag is left as it was.
        DatabaseLoader.createTable(this.loader, database);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldDbVersion, int newDbVersion) {
        FlpLog.info("DatabaseLoader_FLP", "onDowngrade called, oldVersion=" + oldDbVersion + " to newVersion=" + newDbVersion);
        DatabaseLoader.dropTables(this.loader, db);
        DatabaseLoader.createTable(this.loader, db);
        this.loader.loaded = true;
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldDbVersion, int newDbVersion) {
        FlpLog.info("DatabaseLoader_FLP", "onUpgrade called, oldVersion=" + oldDbVersion + " to newVersion=" + newDbVersion);
        DatabaseLoader.dropTables(this.loader, db);
        DatabaseLoader.createTable(this.loader, db);
        this.loader.loaded = true;
    }
}
