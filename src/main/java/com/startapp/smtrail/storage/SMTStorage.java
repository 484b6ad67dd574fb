/*
 * Stores the app's trail data in one SQLite database: server tracks, zones and sponsors, plus
 * tracks and points the user saves on the device. The constructor opens the database through the
 * inner helper, which creates six tables on first use and alters older schemas on upgrade. Every
 * public method then works through that one connection. Read methods turn cursor rows into MTrack,
 * Zone, Sponsor, Waypoint or Poi objects. Most write methods wrap their changes in a transaction
 * that rolls back when an exception is caught and printed. saveTracks calls getTracks and
 * getSponsors to find stale rows before replacing the rest, and changes to saved points post a
 * ChangeMyPoisEvent on the default EventBus when something subscribes to it.
 */
package com.startapp.smtrail.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.startapp.smtrail.SMT;
import com.startapp.smtrail.events.ChangeMyPoisEvent;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.model.Poi;
import com.startapp.smtrail.model.Sponsor;
import com.startapp.smtrail.model.Zone;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.caltelin.gpx.beans.Waypoint;

public class SMTStorage {

    /**
     * A weak reference does not keep the Context from being garbage collected; the helper receives
     * the Context directly while the constructor runs.
     */
    private final WeakReference<Context> mContext;
    /**
     * The single writable connection that every query, insert, delete, update and transaction in
     * this class uses; it is assigned once in the constructor.
     */
    private final SQLiteDatabase mDb;
    /**
     * These table names are shared by the queries below and by the CREATE TABLE statements in the
     * helper. The ALTER TABLE statements in onUpgrade spell "tracks" out literally, so renaming
     * TABLE_TRACKS alone would not reach them.
     */
    private final String TABLE_ZONES = "zones";
    private final String TABLE_SPONSORS = "sponsors";
    private final String TABLE_TRACKS = "tracks";
    private final String TABLE_TRACKS_LOCAL = "tracks_local";
    private final String TABLE_ATTITUDES = "attitudes";
    private final String TABLE_WAYPOINTS_LOCAL = "waypoints_local";
    /**
     * Schema version passed to the helper. When the stored version is lower, the next open calls
     * onUpgrade with both numbers. Its explicit steps handle an old version of 7 or 8.
     */
    public static final int VERSION = 9;

    /**
     * Starts false for each new SMTStorage, is set to true by purge, and is read by the helper's
     * onUpgrade to decide whether it takes the purge-and-recreate branch.
     */
    private Boolean is_first = false;


    //------------------------------------------------------------------------

    public SMTStorage(Context context) {

        mContext = new WeakReference<Context>(context);
        SMTStorageHelper dbHelper = new SMTStorageHelper(context);
        // getWritableDatabase opens the database file or creates it. On creation it runs the
        // helper's onCreate, and when the stored version is below VERSION it runs onUpgrade. It
        // throws if the database cannot be opened, so this constructor does disk work on the
        // calling thread.
        mDb = dbHelper.getWritableDatabase();

    }

    //------------------------------------------------------------------------
    // Tracks States
    //------------------------------------------------------------------------

    public List<MTrack> getTracks(int zone) {
        // Returns tracks for a zone id. -1 reads every row, and any other value reads only rows
        // whose zone_id equals it. Rows with zone_id -2 hold the user's own entries and are kept
        // only when -2 itself is requested. The result is an empty list when nothing matches.
        List<MTrack> r = new LinkedList<MTrack>();
        Cursor c;

        Log.d("SMTrail", "[Jon] zoneId: " + zone);
        // -1 queries without a WHERE clause. The -2 branch and the general branch build the same
        // "zone_id = n" filter; for example, zone 5 gives "zone_id = 5".
        if (zone == -1) {
            c = mDb.query(TABLE_TRACKS, null, null, null, null, null, null);
        } else if (zone == -2) {
            c = mDb.query(TABLE_TRACKS, null, "zone_id = " + zone, null, null, null, null);
        } else {
            c = mDb.query(TABLE_TRACKS, null, "zone_id = " + zone, null, null, null, null);
        }
        // moveToFirst returns false on an empty result, so the cursor is closed and the empty list
        // is returned before any column lookups.
        if (!c.moveToFirst()) {
            c.close();
            return r;
        }
        // Column indexes are looked up once by name before the loop. getColumnIndex returns -1 for
        // a name the table lacks, so every name here has to match a column created in
        // createTracksTable or added in onUpgrade.
        int columnIndexID = c.getColumnIndex("id");
        int columnIndexTitle = c.getColumnIndex("title");
        int columnIndexDescription = c.getColumnIndex("description");
        int columnIndexGPX = c.getColumnIndex("gpx");
        int columnIndexDistance = c.getColumnIndex("distance");

        int columnIndexDifficulty = c.getColumnIndex("difficulty");
        int columnIndexZoneId = c.getColumnIndex("zone_id");
        int columnIndex_id_style = c.getColumnIndex("id_style");
        int columnIndex_id_environment = c.getColumnIndex("id_environment");
        int columnIndex_id_type = c.getColumnIndex("id_type");
        int columnIndex_id_mide_sensorial = c.getColumnIndex("id_mide_sensorial");
        int columnIndex_id_mide_physical = c.getColumnIndex("id_mide_physical");
        int columnIndex_id_entity = c.getColumnIndex("id_entity");
        int columnIndex_id_mide_orientation = c.getColumnIndex("id_mide_orientation");
        int columnIndex_id_mide_efford = c.getColumnIndex("id_mide_efford");
        int columnIndex_id_mide_difficult = c.getColumnIndex("id_mide_difficult");
        int columnIndex_id_mide_severity = c.getColumnIndex("id_mide_severity");
        int columnIndex_string_mide_physical = c.getColumnIndex("string_mide_physical");
        int columnIndex_string_mide_sensorial = c.getColumnIndex("string_mide_sensorial");
        int columnIndex_zone_name = c.getColumnIndex("zone_name");
        int columnIndex_string_route_type = c.getColumnIndex("string_route_type");
        int columnIndex_string_route_style = c.getColumnIndex("string_route_style");
        int columnIndex_string_route_environmet = c.getColumnIndex("string_route_environmet");
        int columnIndex_string_mide_orientation = c.getColumnIndex("string_mide_orientation");
        int columnIndex_string_mide_efford = c.getColumnIndex("string_mide_efford");
        int columnIndex_string_mide_difficult = c.getColumnIndex("string_mide_difficult");
        int columnIndex_string_mide_severity = c.getColumnIndex("string_mide_severity");
        int column_route_movilitydesc = c.getColumnIndex("route_movilitydesc");
        int column_route_sensorialdesc = c.getColumnIndex("route_sensorialdesc");
        int column_route_hearingdesc = c.getColumnIndex("route_hearingdesc");
        int column_route_cognitivedesc = c.getColumnIndex("route_cognitivedesc");
        int column_route_image = c.getColumnIndex("route_image");
        int column_id_mide_elders = c.getColumnIndex("id_mide_elders");
        int column_string_mide_elders = c.getColumnIndex("string_mide_elders");


        // Starts on the first row and stops once moveToNext has stepped past the last one and
        // isAfterLast turns true.
        for (; !c.isAfterLast(); c.moveToNext()) {
            int zone_id = c.getInt(columnIndexZoneId);

            // Example: zone -1 with stored rows of zone_id 3 and -2 keeps the 3 and drops the -2.
            // For zone -2 the query returns only -2 rows, and zone == zone_id keeps them. For any
            // other zone the query already excludes -2 rows, so the test is always true.
            if (zone_id != -2 || zone == zone_id) { // -2 is for my pois...
                int id = c.getInt(columnIndexID);
                String title = c.getString(columnIndexTitle);
                String description = c.getString(columnIndexDescription);
                String gpx = c.getString(columnIndexGPX);
                int distance = c.getInt(columnIndexDistance);
                String difficulty = c.getString(columnIndexDifficulty);

                int id_style = c.getInt(columnIndex_id_style);
                int id_environment = c.getInt(columnIndex_id_environment);
                int id_type = c.getInt(columnIndex_id_type);
                int id_mide_sensorial = c.getInt(columnIndex_id_mide_sensorial);
                int id_mide_physical = c.getInt(columnIndex_id_mide_physical);
                int id_entity = c.getInt(columnIndex_id_entity);
                int id_mide_orientation = c.getInt(columnIndex_id_mide_orientation);
                int id_mide_efford = c.getInt(columnIndex_id_mide_efford);
                int id_mide_difficult = c.getInt(columnIndex_id_mide_difficult);
                int id_mide_severity = c.getInt(columnIndex_id_mide_severity);
                String route_image = c.getString(column_route_image);
                String string_mide_orientation = c.getString(columnIndex_string_mide_orientation);
                String string_mide_efford = c.getString(columnIndex_string_mide_efford);
                String string_mide_difficult = c.getString(columnIndex_string_mide_difficult);
                String string_mide_severity = c.getString(columnIndex_string_mide_severity);
                String string_route_environmet = c.getString(columnIndex_string_route_environmet);
                String string_route_style = c.getString(columnIndex_string_route_style);
                String string_route_type = c.getString(columnIndex_string_route_type);
                String zone_name = c.getString(columnIndex_zone_name);
                String string_mide_sensorial = c.getString(columnIndex_string_mide_sensorial);
                String string_mide_physical = c.getString(columnIndex_string_mide_physical);
                String route_movilitydesc = c.getString(column_route_movilitydesc);
                String route_sensorialdesc = c.getString(column_route_sensorialdesc);
                String route_hearingdesc = c.getString(column_route_hearingdesc);
                String route_cognitivedesc = c.getString(column_route_cognitivedesc);

                int id_mide_elders = c.getInt(column_id_mide_elders);
                String string_mide_elders = c.getString(column_string_mide_elders);

                // The arguments follow MTrack's constructor order, which differs from the column
                // read order above; for example, string_mide_elders is passed before
                // id_mide_elders. A new column has to be added to the index lookups, the reads and
                // this call.
                r.add(new MTrack(id, title, description, gpx, zone_id, distance, difficulty,
                        id_style, id_environment, id_type, id_mide_sensorial, id_mide_physical, id_entity,
                        id_mide_orientation, id_mide_efford, id_mide_difficult, id_mide_severity,
                        string_mide_physical, string_mide_sensorial,
                        string_mide_orientation, string_mide_efford, string_mide_difficult, string_mide_severity,
                        string_route_type, string_route_style, string_route_environmet, zone_name,
                        route_movilitydesc, route_sensorialdesc, route_hearingdesc, route_cognitivedesc, route_image, string_mide_elders, id_mide_elders ));
            }

        }
        return r;
    }

    //------------------------------------------------------------------------

    public void saveTracks(List<MTrack> tracks) {

        // The whole sync runs in one outer transaction. The deletions cleanServerTracks makes in
        // its own transactions become nested in this one and commit only with it. If an exception
        // is caught here, endTransaction runs without setTransactionSuccessful, and both the
        // deletions and the replaced rows roll back.
        mDb.beginTransaction();
        try {
            // The first pass deletes every stored track whose id is missing from the incoming
            // list, apart from zone_id -2 rows. For example, stored ids 1, 2 and 3 with incoming
            // ids 2 and 3 deletes track 1.
            cleanServerTracks(tracks, -1);
            // getSponsors runs inside the same transaction, so it reads the sponsors table as it
            // stands at this point.
            List<Sponsor> sponsors = getSponsors();

            for (Sponsor s: sponsors) {
                // Each sponsor id is passed as a zone id, so this pass examines rows whose zone_id
                // equals that sponsor id and deletes those missing from the incoming list.
                cleanServerTracks(tracks, s.getId()); 
            }

            // One ContentValues object is reused for every track. Each put overwrites the key from
            // the previous track, and a previous track's id is removed.
            ContentValues cv = new ContentValues();

            for (MTrack t : tracks) {
                // A non-negative id stays in the values, so replace overwrites the stored row with
                // that id. A negative id leaves the column out, and SQLite assigns the next free
                // key to the INTEGER PRIMARY KEY.
                if (t.getId() >= 0) {
                    cv.put("id", t.getId());
                } else {
                    cv.remove("id");
                }
                cv.put("title", t.getTitle());
                cv.put("description", t.getDescription());
                cv.put("gpx", t.getGpx());
                cv.put("difficulty", t.getDifficulty());
                cv.put("distance", t.getDistance());
                cv.put("zone_id", t.getZone());
                cv.put("id_style",  t.getId_style());
                cv.put("id_environment",  t.getId_environment());
                cv.put("id_type",  t.getId_type());
                cv.put("id_mide_sensorial",  t.getId_mide_sensorial());
                cv.put("id_mide_physical",  t.getId_mide_physical());
                cv.put("id_entity",  t.getId_entity());
                cv.put("id_mide_orientation",  t.getId_mide_orientation());
                cv.put("id_mide_efford",  t.getId_mide_efford());
                cv.put("id_mide_difficult",  t.getId_mide_difficult());
                cv.put("id_mide_severity",  t.getId_mide_severity());
                cv.put("string_mide_physical",  t.getString_mide_physical());
                cv.put("string_mide_sensorial",  t.getString_mide_sensorial());
                cv.put("string_mide_orientation",  t.getString_mide_orientation());
                cv.put("string_mide_efford",  t.getString_mide_efford());
                cv.put("string_mide_difficult",  t.getString_mide_difficult());
                cv.put("string_mide_severity",  t.getString_mide_severity());
                cv.put("zone_name",  t.getZone_name());
                cv.put("string_route_type",  t.getString_route_type());
                cv.put("string_route_style",  t.getString_route_style());
                cv.put("string_route_environmet",  t.getString_route_environmet());
                cv.put("route_movilitydesc",  t.getRoute_movilitydesc());
                cv.put("route_sensorialdesc",  t.getRoute_sensorialdesc());
                cv.put("route_hearingdesc",  t.getRoute_hearingdesc());
                cv.put("route_cognitivedesc",  t.getRoute_cognitivedesc());
                cv.put("route_image",  t.getRoute_image());
                cv.put("id_mide_elders",  t.getId_mide_elders());
                cv.put("string_mide_elders",  t.getString_mide_elders());
                // replace is INSERT OR REPLACE: a row with the same id is deleted and the new one
                // is inserted, so only the columns put above survive. A failing row makes replace
                // return -1 instead of throwing, so it does not trigger the rollback.
                mDb.replace(TABLE_TRACKS, null, cv);
            }

            // Marks the transaction to commit at endTransaction. An exception before this line
            // skips the mark, so every change made since beginTransaction rolls back.
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }
    }

    //------------------------------------------------------------------------

    public void saveLocalTracks(List<MTrack> tracks) {

        // Uses the same row mapping as saveTracks but with no cleanup pass, so stored rows are
        // only added or replaced, never removed. Rows are written to the tracks table, the one
        // saveTracks and getTracks use, all in one transaction that rolls back on a caught
        // exception.
        mDb.beginTransaction();
        try {
            ContentValues cv = new ContentValues();

            for (MTrack t : tracks) {
                if (t.getId() >= 0) {
                    cv.put("id", t.getId());
                } else {
                    cv.remove("id");
                }
                cv.put("title", t.getTitle());
                cv.put("description", t.getDescription());
                cv.put("gpx", t.getGpx());
                cv.put("difficulty", t.getDifficulty());
                cv.put("distance", t.getDistance());
                cv.put("zone_id", t.getZone());
                cv.put("id_style",  t.getId_style());
                cv.put("id_environment",  t.getId_environment());
                cv.put("id_type",  t.getId_type());
                cv.put("id_mide_sensorial",  t.getId_mide_sensorial());
                cv.put("id_mide_physical",  t.getId_mide_physical());
                cv.put("id_entity",  t.getId_entity());
                cv.put("id_mide_orientation",  t.getId_mide_orientation());
                cv.put("id_mide_efford",  t.getId_mide_efford());
                cv.put("id_mide_difficult",  t.getId_mide_difficult());
                cv.put("id_mide_severity",  t.getId_mide_severity());
                cv.put("string_mide_physical",  t.getString_mide_physical());
                cv.put("string_mide_sensorial",  t.getString_mide_sensorial());
                cv.put("string_mide_orientation",  t.getString_mide_orientation());
                cv.put("string_mide_efford",  t.getString_mide_efford());
                cv.put("string_mide_difficult",  t.getString_mide_difficult());
                cv.put("string_mide_severity",  t.getString_mide_severity());
                cv.put("zone_name",  t.getZone_name());
                cv.put("string_route_type",  t.getString_route_type());
                cv.put("string_route_style",  t.getString_route_style());
                cv.put("string_route_environmet",  t.getString_route_environmet());
                cv.put("route_movilitydesc",  t.getRoute_movilitydesc());
                cv.put("route_sensorialdesc",  t.getRoute_sensorialdesc());
                cv.put("route_hearingdesc",  t.getRoute_hearingdesc());
                cv.put("route_cognitivedesc",  t.getRoute_cognitivedesc());
                cv.put("route_image",  t.getRoute_image());
                cv.put("id_mide_elders",  t.getId_mide_elders());
                cv.put("string_mide_elders",  t.getString_mide_elders());
                mDb.replace(TABLE_TRACKS, null, cv);
            }

            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }
    }

    //------------------------------------------------------------------------

    public void deleteTracks(List<MTrack> tracks) {
        // Each deletion gets its own transaction. A failure on one track is printed and the loop
        // moves on, while deletions already ended stay committed. A track whose id has no row
        // deletes nothing.
        for (MTrack t : tracks) {
            mDb.beginTransaction();
            try {
                // The numeric id is joined into the WHERE clause as text; id 12 gives "id = 12".
                mDb.delete(TABLE_TRACKS,"id = " + t.getId(), null);
                mDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    //------------------------------------------------------------------------

    public void cleanServerTracks(List<MTrack> tracks, int zone) {
        // Reads the stored tracks for zone through getTracks, so its -1 and -2 rules apply, then
        // deletes each one whose id matches no track in the list. Every stored track is compared
        // with every incoming one, so the work grows with the product of the two list sizes.
        List<MTrack> bbdd_tracks = getTracks(zone);
        for (final MTrack track_bbdd : bbdd_tracks) {
            boolean delete = true;
            for (final MTrack track : tracks) {
                if (track_bbdd.getId() == track.getId()) {
                    delete = false;
                }
            }
            // Each deletion opens its own transaction. When called from saveTracks, these
            // transactions are nested in the outer one and are undone if it rolls back.
            if (delete == true) {
                mDb.beginTransaction();
                try {
                    mDb.delete(TABLE_TRACKS, "id = " + track_bbdd.getId(), null);
                    mDb.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mDb.endTransaction();
                }
            }
        }
    }

    //------------------------------------------------------------------------

    public void deleteTrackIfFileNotFound( MTrack track ) {
        // Deletes the row whose id equals the track's id, making no file check itself. A track
        // with no stored row deletes nothing.
        mDb.beginTransaction();
        try {
            mDb.delete(TABLE_TRACKS, "id = " + track.getId(), null);
            mDb.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }
    }

    //------------------------------------------------------------------------

    public void updateTrack(String oldTitle,String oldDescription,String newTitle,String newDescription){

        // Only rows with zone_id -2 are searched, so tracks in other zones are never renamed here.
        // The match is by title alone: when several share oldTitle, the last in cursor order wins,
        // and with no match the method returns without writing.
        List<MTrack> tracks = getTracks(-2);
        int id = -1;
        for(MTrack t:tracks) {
            if(t.getTitle().equals(oldTitle))
                id = (int) t.getId();
        }
        if(id==-1){
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("title",newTitle);
        cv.put("description",newDescription);
        // Only title and description change. The update runs without a transaction of its own and
        // returns no result to the caller.
        mDb.update(TABLE_TRACKS,cv,"id="+id,null);
    }

    public List<MTrack> getLocalTracks() {
        // Reads the local tracks table, which holds only id, title, gpx and distance. The other
        // MTrack arguments are filled with null or -1, so zone is -1 for every track returned.
        List<MTrack> tracks = new LinkedList<MTrack>();
        Cursor c = mDb.query(TABLE_TRACKS_LOCAL, null, null, null, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return tracks;
        }
        int columnIndexID = c.getColumnIndex("id");
        int columnIndexTitle = c.getColumnIndex("title");

        int columnIndexGpx = c.getColumnIndex("gpx");
        int columnIndexDistance = c.getColumnIndex("distance");

        for (; !c.isAfterLast(); c.moveToNext()) {

            int id = c.getInt(columnIndexID);
            String title = c.getString(columnIndexTitle);

            String gpx = c.getString(columnIndexGpx);
            int distance = c.getInt(columnIndexDistance);

            tracks.add(new MTrack(id, title, null, gpx, -1, distance, null, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,null,
                    null,null,null,null,null,null,null,null,null,null,null,null, null, null, null, -1));
        }
        // Check if all local downloaded rides have their associated recorded .gpx files
        List<MTrack> tracks_checked = new ArrayList<MTrack>();
        for (MTrack track : tracks) {
            // The file is looked up by track title; a title of "Morning" checks for Morning.gpx
            // inside SMT.subFolderRecorded.
            File file_checked = new File(SMT.subFolderRecorded, track.getTitle() + ".gpx");
            if(file_checked.exists()) {
                Log.d("SMTrail","[Jon9] track recorded. check in folder: " + SMT.subFolderRecorded + " | file name is: " + track.getTitle() + ".gpx");
                // Tracks whose recorded file exists get their downloaded state set to false. The
                // list returned holds every row read, whether or not it was marked.
                track.setStateDownloaded(false);
                tracks_checked.add(track);
            }
        }
        return tracks;
    }

    //------------------------------------------------------------------------

    public void deleteLocalTracks(List<MTrack> tracks) {
        // All deletions share one transaction, so an exception on any track rolls back the whole
        // batch. deleteTracks commits each deletion separately instead.
        mDb.beginTransaction();
        try {
            for (MTrack t : tracks) {
                mDb.delete(TABLE_TRACKS_LOCAL,"id = " + t.getId(), null);
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Deletes saved points by name. The title is bound as a ? argument, so a name containing
     * quotes is matched literally, and every row sharing that name is removed, not just one.
     */
    public void deleteMyPois(List<Waypoint> waypoints){
        mDb.beginTransaction();
        try {
            for (Waypoint w : waypoints) {
                mDb.delete(TABLE_WAYPOINTS_LOCAL,"title" + " = ?", new String[]{w.getName()});
            }
            mDb.setTransactionSuccessful();

            // Runs after setTransactionSuccessful but before endTransaction commits the deletions,
            // and only when a subscriber is registered for ChangeMyPoisEvent.
            if (EventBus.getDefault().hasSubscriberForEvent(ChangeMyPoisEvent.class)) {
                EventBus.getDefault().post(new ChangeMyPoisEvent(true));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }
    }

    //------------------------------------------------------------------------
    // Zones
    //------------------------------------------------------------------------

    public List<Zone> getZones() {
        // Maps every zones row to a Zone of id and title. No ORDER BY is given, so the order is
        // whatever SQLite returns, and an empty table yields an empty list.
        List<Zone> zones = new LinkedList<Zone>();
        Cursor c = mDb.query(TABLE_ZONES, null, null, null, null, null, null);
        if(!c.moveToFirst()) {
            c.close();
            return zones;
        }
        int columnIndexID = c.getColumnIndex("id");
        int columnIndexTitle = c.getColumnIndex("title");

        for(; !c.isAfterLast(); c.moveToNext()) {
            int id = c.getInt(columnIndexID);
            String title = c.getString(columnIndexTitle);

            zones.add(new Zone(id, title));
        }
        return zones;
    }

    //------------------------------------------------------------------------
    // Sponsors
    //------------------------------------------------------------------------

    public List<Sponsor> getSponsors() {
        // Builds one Sponsor per row in unspecified order. saveTracks walks this list to run its
        // per-sponsor cleanup, so an empty table means only the -1 pass runs there.
        List<Sponsor> sponsors = new LinkedList<Sponsor>();
        Cursor c = mDb.query(TABLE_SPONSORS, null, null, null, null, null, null);
        if(!c.moveToFirst()) {
            c.close();
            return sponsors;
        }
        int columnIndexID = c.getColumnIndex("id");
        int columnIndexEntityName = c.getColumnIndex("entity_name");
        int columnIndexEntityBanner = c.getColumnIndex("entity_banner");
        int columnIndexEntityLogo = c.getColumnIndex("entity_logo");
        int columnIndexEntityDescription = c.getColumnIndex("entity_description");
        int columnIndexEntityWeb = c.getColumnIndex("entity_web");
        int columnIndexEntityFacebook = c.getColumnIndex("entity_facebook");
        int columnIndexEntityTwitter = c.getColumnIndex("entity_twitter");
        int columnIndexEntityYoutube = c.getColumnIndex("entity_youtube");
        int columnIndexEntityAnagram = c.getColumnIndex("entity_anagram");

        for(; !c.isAfterLast(); c.moveToNext()) {
            int id = c.getInt(columnIndexID);
            String entityName = c.getString(columnIndexEntityName);
            String entityBanner = c.getString(columnIndexEntityBanner);
            String entityLogo = c.getString(columnIndexEntityLogo);
            String entityDescription = c.getString(columnIndexEntityDescription);
            String entityWeb = c.getString(columnIndexEntityWeb);
            String entityFacebook = c.getString(columnIndexEntityFacebook);
            String entityTwitter = c.getString(columnIndexEntityTwitter);
            String entityYoutube = c.getString(columnIndexEntityYoutube);
            String entityAnagram = c.getString(columnIndexEntityAnagram);


            // The Sponsor constructor takes entity_anagram last, although the table declares it
            // fourth. The lookups by name keep the values aligned whatever the column order.
            sponsors.add(new Sponsor(id, entityName, entityBanner, entityLogo, entityDescription, entityWeb, entityFacebook, entityTwitter, entityYoutube, entityAnagram));
        }
        return sponsors;
    }

    //------------------------------------------------------------------------

    public void saveSponsors(List<Sponsor> sponsors) {
        // Replaces the whole sponsors table. All rows are deleted first and the list is inserted
        // in the same transaction, so a caught exception leaves the old sponsors in place.
        mDb.beginTransaction();
        try {
            mDb.delete(TABLE_SPONSORS,null, null);

            ContentValues cv = new ContentValues();

            for (Sponsor s: sponsors) {
                // Entries with id -1 are skipped. The reused ContentValues carries nothing over
                // from the previous sponsor, because all ten keys are put again before each
                // insert.
                if (s.getId() != -1) {
                    cv.put("id", s.getId());
                    cv.put("entity_name", s.getEntity_name());
                    cv.put("entity_banner", s.getEntity_banner());
                    cv.put("entity_logo", s.getEntity_logo());
                    cv.put("entity_description", s.getEntity_description());
                    cv.put("entity_web", s.getEntity_web());
                    cv.put("entity_facebook", s.getEntity_facebook());
                    cv.put("entity_twitter", s.getEntity_twitter());
                    cv.put("entity_youtube", s.getEntity_youtube());
                    cv.put("entity_anagram", s.getEntity_anagram());
                    // insert reports a failed row, such as a repeated id, by returning -1 rather
                    // than throwing. With two entries of the same id, the first is kept and the
                    // transaction still commits.
                    mDb.insert(TABLE_SPONSORS, null, cv);
                }
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }
    }

    //------------------------------------------------------------------------

    public void saveZones(List<Zone> zones) {
        // Uses the same delete-then-insert scheme as saveSponsors. Ids of -1 are dropped, so the
        // list (-1, A), (3, B) leaves only zone 3 stored, and an empty list leaves the table
        // empty.
        mDb.beginTransaction();
        try {
            mDb.delete(TABLE_ZONES,null, null);

            ContentValues cv = new ContentValues();

            for (Zone z: zones) {
                if (z.getId() != -1) {
                    cv.put("id", z.getId());
                    cv.put("title", z.getTitle());
                    mDb.insert(TABLE_ZONES, null, cv);
                }
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }
    }

    //------------------------------------------------------------------------
    // Local Waypoints
    //------------------------------------------------------------------------

    public List<Waypoint> getLocalPoints() {
        // Turns every saved point into a GPX Waypoint. The column indexes are looked up again on
        // each row rather than once before the loop.
        List<Waypoint> r = new LinkedList<Waypoint>();
        Cursor c = mDb.query(TABLE_WAYPOINTS_LOCAL, null, null, null, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return r;
        }

        for (; !c.isAfterLast(); c.moveToNext()) {

            String title = c.getString(c.getColumnIndex("title"));
            String description = c.getString(c.getColumnIndex("description"));
            // REAL columns are read as float, so coordinates keep roughly seven significant
            // digits. updateLocalPoint compares these same float values when it looks for a row.
            Float latitude = c.getFloat(c.getColumnIndex("latitude"));
            Float longitude = c.getFloat(c.getColumnIndex("longitude"));
            // altitude is declared INTEGER, and the float read here is widened to double for
            // setElevation.
            Float altitude = c.getFloat(c.getColumnIndex("altitude"));
            Waypoint waypoint = new Waypoint(title, latitude, longitude);
            waypoint.setDescription(description);
            waypoint.setElevation((double) altitude);
            r.add(waypoint);
        }
        return r;
    }

    //------------------------------------------------------------------------

    public List<Poi> getLocalPois() {
        // Reads the same rows as getLocalPoints but returns them as Poi objects that carry the row
        // id, which updateLocalPoint needs for its UPDATE. Arguments with no matching column are
        // passed as null or 0.
        List<Poi> r = new LinkedList<Poi>();
        Cursor c = mDb.query(TABLE_WAYPOINTS_LOCAL, null, null, null, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return r;
        }

        for (; !c.isAfterLast(); c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            String title = c.getString(c.getColumnIndex("title"));
            String description = c.getString(c.getColumnIndex("description"));
            Float latitude = c.getFloat(c.getColumnIndex("latitude"));
            Float longitude = c.getFloat(c.getColumnIndex("longitude"));
            Float altitude = c.getFloat(c.getColumnIndex("altitude"));
            r.add(new Poi(id, latitude, longitude, altitude, null, null, null, null, null, null, 0, title, description));
        }
        return r;
    }

    //------------------------------------------------------------------------

    public void saveLocalPoint( Waypoint waypoint ) {
        // Inserts a new row without an id, so AUTOINCREMENT assigns one. Saving the same waypoint
        // twice stores two rows with the same title.
        mDb.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("title", waypoint.getName());
            cv.put("description", waypoint.getDescription());
            cv.put("latitude", waypoint.getLatitude());
            cv.put("longitude", waypoint.getLongitude());
            // Elevation goes into the INTEGER altitude column. Under SQLite's integer affinity,
            // 120.0 is stored as 120, while 120.5 stays a real value.
            cv.put("altitude", waypoint.getElevation());
            mDb.insert(TABLE_WAYPOINTS_LOCAL, null, cv);
            mDb.setTransactionSuccessful();
            Log.i("SMTrail", "Punto guardado");

            // As in deleteMyPois, the event is posted before endTransaction commits the insert,
            // and only when a subscriber exists.
            if (EventBus.getDefault().hasSubscriberForEvent(ChangeMyPoisEvent.class)) {
                EventBus.getDefault().post(new ChangeMyPoisEvent(true));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }
    }

    //------------------------------------------------------------------------

    public void updateLocalPoint( Waypoint oldWaypoint, Waypoint newWaypoint ) {
        // Looks up the stored point through getLocalPois, then rewrites all five columns of the
        // matching row by id. When no row matches, nothing is written.
        List<Poi> pois = getLocalPois();
        int id = -1;
        for (Poi poi:
                pois) {
            // A stored point matches only if its name, latitude and longitude all equal those of
            // oldWaypoint, whose coordinates are floats like the stored ones.
            if (poi.getName().equals(oldWaypoint.getName()) && (float) poi.getLat() == oldWaypoint.getLatitude() && (float) poi.getLon() == oldWaypoint.getLongitude()){
                // When several rows match, the last one in cursor order is the row that gets
                // updated.
                id = poi.getId();
            }
        }
        if(id==-1){
            return;
        }

        ContentValues cv = new ContentValues();

        cv.put("title", newWaypoint.getName());
        cv.put("description", newWaypoint.getDescription());
        cv.put("latitude", newWaypoint.getLatitude());
        cv.put("longitude", newWaypoint.getLongitude());
        cv.put("altitude", newWaypoint.getElevation());

        // The update runs without a transaction of its own and posts no ChangeMyPoisEvent, unlike
        // saveLocalPoint.
        mDb.update(TABLE_WAYPOINTS_LOCAL, cv, "id=" + id, null);
    }

    //------------------------------------------------------------------------
    // Purge
    //------------------------------------------------------------------------

    public void purge(int oldVersion) {
        // Sets is_first, which onUpgrade in the helper checks before taking its purge-and-recreate
        // branch.
        is_first = true;

        Log.i("SMTrail", "[Jon6] purge ");
        // Empties the rows of all six tables in one transaction but leaves the tables in place.
        // Sponsor rows are cleared only when oldVersion is above 4; purge(4) keeps them and
        // purge(5) removes them.
        mDb.beginTransaction();
        mDb.delete(TABLE_ATTITUDES,null, null);
        if (oldVersion>4) {
            mDb.delete(TABLE_SPONSORS,null, null);
        }
        mDb.delete(TABLE_ZONES,null, null);
        mDb.delete(TABLE_TRACKS,null, null);
        mDb.delete(TABLE_TRACKS_LOCAL,null, null);
        mDb.delete(TABLE_WAYPOINTS_LOCAL,null, null);
        // The commit follows the last delete directly. There is no catch here, so an exception
        // from any delete propagates to the caller before endTransaction is reached.
        mDb.setTransactionSuccessful();
        mDb.endTransaction();

    }

    //------------------------------------------------------------------------
    // DB Helper
    //------------------------------------------------------------------------

    private class SMTStorageHelper extends SQLiteOpenHelper {

        /**
         * File name of the database; a different name opens a separate, empty database, where
         * onCreate runs again.
         */
        private static final String NAME = "storage_2";

        //--------------------------------------------------------------------

        public SMTStorageHelper(Context context) {
            // The null argument selects the default cursor factory, and VERSION decides whether
            // onUpgrade runs on open.
            super(context, NAME, null, VERSION);
        }

        //--------------------------------------------------------------------

        @Override
        public void onCreate(final SQLiteDatabase database) {

            Log.i("SMTrail", "[Jon6] create tables ");

            // Creates all six tables in one pass. It runs only when the database has no schema
            // version yet; later schema changes go through onUpgrade.
            createAttitudesTable(database);
            createZonesTable(database);
            createSponsorsTable(database);
            createTracksTable(database);
            createLocalTracksTable(database);
            createLocalWaypointsTable(database);


        }

        //--------------------------------------------------------------------

        private void createAttitudesTable(final SQLiteDatabase db) {
            // local_id, a TEXT column, is the primary key, while att_id is a plain integer. The
            // only other method in this class that touches this table is purge, which empties it.
            String s = "CREATE TABLE "+ TABLE_ATTITUDES +" (" +
                    "att_id INTEGER," +
                    "local_id TEXT PRIMARY KEY," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "heading INTEGER," +
                    "altitude INTEGER," +
                    "battery INTEGER," +
                    "created_at INTEGER," +
                    "uploaded_at INTEGER)";
            db.execSQL(s);
        }

        //--------------------------------------------------------------------

        private void createZonesTable(final SQLiteDatabase db) {
            // id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so zone ids come from the lists
            // that saveZones writes.
            String s = "CREATE TABLE "+ TABLE_ZONES +" (" +
                    "id INTEGER PRIMARY KEY, "+
                    "title TEXT)";
            db.execSQL(s);
        }

        //--------------------------------------------------------------------

        private void createSponsorsTable(final SQLiteDatabase db) {
            String s = "CREATE TABLE "+ TABLE_SPONSORS +" (" +
                    "id INTEGER PRIMARY KEY, "+
                    "entity_name TEXT, " +
                    "entity_banner TEXT, " +
                    "entity_logo TEXT, " +
                    "entity_anagram TEXT, " +
                    "entity_description TEXT, " +
                    "entity_web TEXT, " +
                    "entity_facebook TEXT, " +
                    "entity_twitter TEXT, " +
                    "entity_youtube TEXT)";
            db.execSQL(s);
        }

        //--------------------------------------------------------------------

        private void createTracksTable(final SQLiteDatabase db) {
            // Holds server tracks and the user's own (zone_id -2). id is an INTEGER PRIMARY KEY,
            // so replace in saveTracks overwrites the row with a matching id or assigns a new one
            // when id is left out.
            String s = "CREATE TABLE " + TABLE_TRACKS + " (" +
                    "id INTEGER PRIMARY KEY, " +
                    "title TEXT, " +
                    "description TEXT, " +
                    "gpx TEXT, " +
                    "distance INTEGER, " +
                    "difficulty TEXT, " +
                    "zone_id INTEGER, " +
                    "id_entity INTEGER, " +
                    "id_style INTEGER, " +
                    "id_environment INTEGER, " +
                    "id_type INTEGER, " +
                    "id_mide_sensorial INTEGER, " +
                    "id_mide_physical INTEGER, " +
                    "id_mide_orientation INTEGER, " +
                    "id_mide_efford INTEGER, " +
                    "id_mide_difficult INTEGER, " +
                    "id_mide_severity INTEGER, " +
                    "string_mide_physical TEXT, "+
                    "string_mide_sensorial TEXT, "+
                    "string_mide_orientation TEXT, "+
                    "string_mide_efford TEXT, "+
                    "string_mide_difficult TEXT, "+
                    "string_mide_severity TEXT, "+
                    "zone_name TEXT, "+
                    "string_route_type TEXT, "+
                    "string_route_style TEXT, "+
                    "string_route_environmet TEXT, "+
                    "route_movilitydesc TEXT, "+
                    "route_sensorialdesc TEXT, "+
                    "route_hearingdesc TEXT, "+
                    "route_cognitivedesc TEXT, "+
                    "route_image TEXT, "+
                    "id_mide_elders INTEGER, "+
                    "string_mide_elders TEXT, "+
                    "FOREIGN KEY (id_entity) REFERENCES " + TABLE_SPONSORS + "(id)"+
                    ")";

            // SQLite checks the foreign key on id_entity only when foreign key enforcement is
            // turned on for the connection, and nothing in this class turns it on.
            db.execSQL(s);
        }

        //--------------------------------------------------------------------

        private void createLocalTracksTable(final SQLiteDatabase db) {
            // AUTOINCREMENT keeps ids increasing and never reuses the id of a deleted row.
            String s = "CREATE TABLE " + TABLE_TRACKS_LOCAL + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "title TEXT, " +
                    "gpx TEXT, " +
                    "distance INTEGER " +
                    ")";
            db.execSQL(s);
        }

        //--------------------------------------------------------------------

        private void createLocalWaypointsTable(final SQLiteDatabase db) {
            // latitude and longitude are REAL while altitude is INTEGER; getLocalPoints and
            // getLocalPois read all three as float.
            String s = "CREATE TABLE " + TABLE_WAYPOINTS_LOCAL + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "title TEXT, " +
                    "description TEXT, " +
                    "latitude REAL," +
                    "longitude REAL," +
                    "altitude INTEGER)";
            db.execSQL(s);
        }

        //--------------------------------------------------------------------

        @Override
        public void onUpgrade( final SQLiteDatabase database, final int oldVersion, final int newVersion ) {
            Log.i("SMTrail", "[Jon9] onUpgrade, oldVersion " + oldVersion + ", newVersion " + newVersion);

            // Each step runs in turn, 7 to 8 then 8 to 9, so 7 to 9 runs both.
            if (newVersion >= 8 && oldVersion == 7) {
                Log.i("SMTrail", "[Jon9] Update only newVersion 8 ");

                // Adds the three columns that version 8 introduced to the tracks table. Existing
                // rows get 0 for id_mide_elders and NULL for the two text columns.
                database.execSQL("ALTER TABLE tracks ADD COLUMN id_mide_elders INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE tracks ADD COLUMN string_mide_elders TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE tracks ADD COLUMN route_cognitivedesc TEXT DEFAULT NULL");

            }
            // Adds route_hearingdesc. With oldVersion 8 and newVersion 9, the block above is
            // skipped and only this column is added.
            if (newVersion == 9 && (oldVersion == 8 || oldVersion == 7)){
                Log.i("SMTrail", "[Jon9] Update only newVersion 9 ");
                database.execSQL("ALTER TABLE tracks ADD COLUMN route_hearingdesc TEXT DEFAULT NULL");
            }
            else if (is_first) {
                purge(oldVersion);
                onCreate(database);
            }
        }
    }

}
