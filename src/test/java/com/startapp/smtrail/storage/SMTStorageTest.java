/*
 * Stores server routes through SMTStorage and upgrades an older database in place. track builds a
 * route from an id, a title and a hearing description, with every other field fixed.
 * Host.appLoaded must run first so that SMT.storage and its database file exist.
 */
package com.startapp.smtrail.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.startapp.smtrail.Host;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.model.MTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The stored server routes: how they are written, and the schema an older install is brought to. */
@RunWith(RobolectricTestRunner.class)
public class SMTStorageTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static MTrack track(long id, String title, String hearing) {
        // The file name is the title plus ".gpx".
        return new MTrack(id, title, null, title + ".gpx", 1, 100, "1", 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, null, null,
                null, null, null, null, null, null, null, "City", null, null, hearing, null, null, null, 0);
    }

    @Test
    public void aRouteWithoutIdAfterOneWithAnIdGetsARowOfItsOwn() throws Exception {
        Host.appLoaded();
        // The second route has id -1, yet both must be stored, with the one that has an id coming
        // back first.
        SMT.storage.saveTracks(Arrays.asList(track(5, "Park loop", null), track(-1, "Old town walk", null)));

        List<MTrack> stored = SMT.storage.getTracks(1);
        assertEquals(2, stored.size());
        assertEquals("Park loop", stored.get(0).getTitle());
    }

    @Test
    public void anInstallOfVersion7IsUpgradedTo9InOneGo() throws Exception {
        Host.appLoaded();
        // OPEN_READWRITE without the create flag needs the file that appLoaded made;
        // try-with-resources closes it before SMTStorage reopens it.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("storage_2").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            for (String column : new String[]{"id_mide_elders", "string_mide_elders", "route_cognitivedesc", "route_hearingdesc"}) {
                // Dropping these four columns and setting version 7 leaves the schema the upgrade
                // has to start from.
                db.execSQL("ALTER TABLE tracks DROP COLUMN " + column);
            }
            db.setVersion(7);
        }

        SMTStorage upgraded = new SMTStorage(ctx);
        upgraded.saveTracks(Collections.singletonList(track(101, "Park loop", "Birdsong")));
        // Reading the hearing description back proves the upgrade added its column again.
        assertEquals("Birdsong", upgraded.getTracks(1).get(0).getRoute_hearingdesc());
    }
}
