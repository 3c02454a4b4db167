/*
 * Checks the policy path from a text file served by ScpmPolicyProvider into the ScpmList table and
 * the engine configuration. Before the host starts, the test leaves an old-schema table at version
 * 4 in the service's database. The old row must be gone once the service opens and upgrades the
 * database. Each UPDATE broadcast reads the file only if its version is newer than the last one
 * applied. Accepted CONFIG rows reach the engine through sendExtraCommand; the test reads them
 * back from the logcat tag, because the shadow keeps no record.
 */
package com.sec.location.nsflp2.nsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.brimevia.model.LogCategory;

import com.samsung.android.scpm.ScpmPolicyProvider;
import com.sec.location.nsflp2.manager.DataManager;
import com.sec.location.nsflp2.manager.GnssEngineManager;
import com.sec.location.nsflp2.manager.ManagerRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 11: the policy download from the policy provider to the engine configuration and the table. */
@RunWith(RobolectricTestRunner.class)
public class PolicyDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void policyUpdateConfiguresTheEngineAndFillsTheTable() throws Exception {
        File policy = folder.newFile("policy.txt");
        // The first line names the policy and its version; the other lines are category, key,
        // one-time flag and value, with filter fields after the value for CONFIG.
        Files.write(policy.toPath(), String.join("\n",
                "NSFLP_DEFAULT,1001",
                "CONFIG,SUPL_VER,0,0x20000,ALL,ALL,ALL,ALL",
                // Vendor 1 is a Broadcom chip: refused on this one.
                "CONFIG,LPP_PROFILE,0,2,1,ALL,ALL,ALL",
                "NSFLP_FEATURE,MOTION_CONTROL_DURATION,0,240").getBytes());
        // A table that an older version of the service left is dropped when the database is upgraded.
        File database = RuntimeEnvironment.getApplication().getDatabasePath("nsflp.mDatabase");
        database.getParentFile().mkdirs();
        // The connection is closed before the host starts, so the service opens the file itself
        // and sees version 4.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(database, null)) {
            old.execSQL("create table ScpmList (_id integer primary key autoincrement, category text, data_key text, one_time_use text, data_value text)");
            old.execSQL("insert into ScpmList (category, data_key, one_time_use, data_value) values ('CONFIG', 'OLD', '0', '1')");
            old.setVersion(4);
        }
        ServiceHost host = new ServiceHost(folder.newFolder(), policy);
        ManagerRegistry registry = ManagerRegistry.provider.getManager(host.context);
        DataManager data = (DataManager) registry.getManager(LogCategory.DATA);
        // The boot registered with the provider, which handed a token.
        assertNotNull(data.scpmContext.label);
        // After boot the version is still 1000, so the 1001 file has not been read yet.
        assertTrue(host.dump().contains("[ETC] SCPM=1000 /"));

        host.run("broadcast com.samsung.android.scpm.policy.UPDATE.NSFLP_DEFAULT");
        assertTrue(host.dump().contains("[ETC] SCPM=1001 /"));
        // Rows come back as category, key and value. LPP_PROFILE is missing and the OLD row is
        // gone.
        assertEquals("[CONFIG,SUPL_VER,0x20000, NSFLP_FEATURE,MOTION_CONTROL_DURATION,240]", rows(data).toString());
        // MOTION_CONTROL_DURATION 240 from the feature row reached the current engine as its
        // motion interval.
        assertEquals(240, ((GnssEngineManager) registry.getManager(LogCategory.GNSS_ENGINE)).currentEngine.motionInterval);
        assertTrue(sentConfiguration().contains("key=SUPL_VER / value=0x20000"));
        assertFalse(sentConfiguration().contains("LPP_PROFILE"));

        // The same version again is not newer than the local one: nothing is read.
        Files.write(policy.toPath(), "NSFLP_DEFAULT,1001\nCONFIG,GPS_LOCK,0,3,ALL,ALL,ALL,ALL\n".getBytes());
        // The rewritten file is handed to the provider again; its version 1001 equals the applied
        // one.
        ScpmPolicyProvider.setPolicyFile(policy);
        host.run("broadcast com.samsung.android.scpm.policy.UPDATE.NSFLP_DEFAULT");
        // Still only the two rows from version 1001.
        assertEquals(2, rows(data).size());
        assertFalse(sentConfiguration().contains("GPS_LOCK"));

        // A newer version from another file is read: its rows go to the table and the engine.
        File newer = folder.newFile("newer.txt");
        Files.write(newer.toPath(), "NSFLP_DEFAULT,1002\nCONFIG,GPS_LOCK,0,3,ALL,ALL,ALL,ALL\n".getBytes());
        // The "policy" command points the provider at the newer file before the broadcast.
        host.run("policy " + newer + "\nbroadcast com.samsung.android.scpm.policy.UPDATE.NSFLP_DEFAULT");
        assertTrue(host.dump().contains("[ETC] SCPM=1002 /"));
        assertTrue(rows(data).contains("CONFIG,GPS_LOCK,3"));
        assertTrue(sentConfiguration().contains("key=GPS_LOCK / value=3"));
    }

    private static List<String> rows(DataManager data) {
        List<String> rows = new ArrayList<>();
        // The cursor is closed by try-with-resources; rows come back in the database's return
        // order.
        try (Cursor cursor = ((SQLiteDatabase) data.database.store).rawQuery("select category, data_key, data_value from ScpmList", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "," + cursor.getString(1) + "," + cursor.getString(2));
            }
        }
        return rows;
    }

    /** What the engine was sent through sendExtraCommand (the shadow keeps no record; the log does). */
    private static String sentConfiguration() {
        StringBuilder sent = new StringBuilder();
        // Robolectric keeps the logs for the whole test, so each call also sees earlier sends; a
        // key absent here was never sent.
        ShadowLog.getLogsForTag("LocationManagerController_FLP").forEach(item -> sent.append(item.msg).append('\n'));
        return sent.toString();
    }
}
