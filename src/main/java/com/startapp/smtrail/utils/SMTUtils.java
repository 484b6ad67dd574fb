/*
 * Static helpers around routes: distance and angle formatting for screen and speech, matching
 * track rows in SMT.storage with their GPX files, downloading and sharing those files, and reading
 * and writing GPX XML. Reading goes from trailFromFile or trailFromUri into trailFromStream, which
 * parses the first track and the waypoints and hands them to buildTrail for bounds, polyline,
 * length and climb figures. Rows and files are matched by name only: server files by the last
 * segment of the GPX URL, recorded files by "<title>.gpx". Apart from the namespace constant, no
 * state is kept between calls.
 */
package com.startapp.smtrail.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.core.SMTTrail;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.model.Sponsor;

import org.caltelin.gpx.beans.GPX;
import org.caltelin.gpx.beans.Track;
import org.caltelin.gpx.beans.Waypoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers: angle and distance formatting, GPX reading and writing, and the route files
 * kept in SMT.subFolderServer (downloaded) and SMT.subFolderRecorded (recorded, named
 * "<title>.gpx"). An opened online route is cached in the app's private files until it is
 * downloaded.
 */
public class SMTUtils {

    /**
     * GPX 1.1 namespace. The writer binds it as the default namespace, so tags come out
     * unprefixed; the reader matches tags by local name and does not check it.
     */
    private static final String GPX_NS = "http://www.topografix.com/GPX/1/1";

    /**
     * Normalises an angle in degrees to (-180, 180].
     */
    public static float trunkAngle(float deg) {
        // Java's % keeps the sign of the dividend. -190 % 360 is -190, which the next step turns
        // into 170; 540 gives 180 and stays; -180 becomes 180.
        float a = deg % 360;
        if (a > 180) a -= 360;
        else if (a <= -180) a += 360;
        return a;
    }

    /**
     * Returns the value, its unit and the spoken form. Under 1000 m it is whole meters, otherwise
     * kilometers with one decimal. -1, a distance not known yet, gives "-".
     */
    public static String[] metersToHuman(float meters, Context ctx) {
        // Only exactly -1 means unknown; any other negative distance is formatted like a positive
        // one.
        if (meters == -1) {
            return new String[] { "-", "", ctx.getString(R.string.distance_unknown) };
        }
        long rounded = Math.round(meters);
        // The rounded value picks the unit. 999.4 m gives "999" m, while 999.6 rounds to 1000 and
        // goes on as kilometers.
        if (Math.abs(rounded) < 1000) {
            String value = String.valueOf(rounded);
            return new String[] { value, ctx.getString(R.string.unit_meters),
                    ctx.getString(R.string.speak_meters, value) };
        }
        // "0.#" keeps at most one decimal and drops a trailing zero: 1234 m gives "1.2", and 999.6
        // m gives "1". The format uses the default locale, so the separator may be a comma.
        String value = new DecimalFormat("0.#").format(meters / 1000);
        return new String[] { value, ctx.getString(R.string.unit_kilometers),
                ctx.getString(R.string.speak_kilometers, value) };
    }

    /**
     * Coordinate text in SMT.COORD_FORMAT, which parses it back.
     */
    public static String coorToHuman(float coord) {
        return SMT.COORD_FORMAT.format(coord);
    }

    /**
     * Radius in meters within which a destination counts as reached: the GPS accuracy, at least
     * 10 m.
     */
    public static int getMinDistance(int accuracyMeters) {
        // An accuracy of 4 m gives 10 m; an accuracy of 25 m gives 25 m.
        return Math.max(10, accuracyMeters);
    }

    public static Uri resourceToUri(Context ctx, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.getPackageName() + "/" + resId);
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // The service is matched by its class name. On newer Android releases this list holds only
        // the calling app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void createTracksFolders(Context ctx) {
        // mkdirs returns false when the folder already exists. The result is ignored, so the call
        // can be repeated.
        new File(SMT.subFolderServer).mkdirs();
        new File(SMT.subFolderRecorded).mkdirs();
    }

    /**
     * The title shown for the selection: the track's title, else the point's name.
     */
    public static String getTrailInfoString(Context ctx, MTrack track, Waypoint point) {
        if (track != null) return track.getTitle();
        if (point != null) return point.getName();
        return "";
    }

    /**
     * Drawable "ic_route_<kind>_<id>", or "ic_route_<kind>" when there is none for that id.
     */
    public static int getIconResource(Context ctx, String kind, int id) {
        // getIdentifier returns 0 for an unknown name, which falls back to the generic icon. For
        // kind "x" and id 3 it tries ic_route_x_3, then ic_route_x, and the fallback can also be
        // 0.
        int res = ctx.getResources().getIdentifier("ic_route_" + kind + "_" + id, "drawable", ctx.getPackageName());
        return res != 0 ? res : ctx.getResources().getIdentifier("ic_route_" + kind, "drawable", ctx.getPackageName());
    }

    public static Sponsor getSponsorById(int id) {
        // A linear scan of the stored sponsors; null when no id matches.
        for (Sponsor sponsor : SMT.storage.getSponsors()) {
            if (sponsor.getId() == id) return sponsor;
        }
        return null;
    }

    public static List<MTrack> orderByName(List<MTrack> list) {
        // The Collator of the default locale orders titles by language rules, not by character
        // codes. The list is copied first, so the caller's list keeps its order.
        final Collator collator = Collator.getInstance();
        List<MTrack> sorted = new ArrayList<>(list);
        Collections.sort(sorted, (a, b) -> collator.compare(a.getTitle(), b.getTitle()));
        return sorted;
    }

    //------------------------------------------------------------------------
    // Route files
    //------------------------------------------------------------------------

    /**
     * The file name of the track's GPX: the last segment of its URL.
     */
    public static String getNameGpx(MTrack track) {
        // For ".../files/route12.gpx" this gives "route12.gpx". A URL without a slash is returned
        // whole, since lastIndexOf returns -1. The GPX URL must be non-null;
        // getDownloadedServerTracks checks this before calling.
        String gpx = track.getGpx();
        return gpx.substring(gpx.lastIndexOf('/') + 1);
    }

    /**
     * Downloads the GPX at url into the app's private file fileName. Throws when the server does
     * not answer 200, leaving any earlier file as it was.
     */
    public static void gpxToFile(Context ctx, String url, String fileName) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode sends the request, so a refused or failed download throws here,
            // before any file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                byte[] buffer = new byte[8192];
                int n;
                // With a non-empty buffer, read blocks until at least one byte arrives and returns
                // -1 only at the end, so the loop stops at the end of the body.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            // Releases the connection whether the copy finished or threw.
            connection.disconnect();
        }
    }

    /**
     * Server tracks whose GPX has been downloaded into SMT.subFolderServer.
     */
    public static List<MTrack> getDownloadedServerTracks() {
        List<MTrack> tracks = new ArrayList<>();
        // Rows without a GPX URL are skipped before getNameGpx needs one. Each kept track is
        // marked downloaded and not the user's, and deleteGPXinStorage later picks its folder
        // through isMine.
        for (MTrack track : SMT.storage.getTracks(-1)) {
            if (track.getGpx() != null && new File(SMT.subFolderServer, getNameGpx(track)).exists()) {
                track.setStateDownloaded(true);
                track.setMine(false);
                tracks.add(track);
            }
        }
        return tracks;
    }

    /**
     * The user's tracks (zone -2): recorded ones whose "<title>.gpx" exists in
     * SMT.subFolderRecorded, and imported ones, kept by their content URI.
     */
    public static List<MTrack> getRecordedTracksWithFile() {
        List<MTrack> tracks = new ArrayList<>();
        for (MTrack track : SMT.storage.getTracks(-2)) {
            // An imported track keeps a content: URI as its GPX value and has no copy in the
            // folder, so it is kept without a file check. A recorded track is kept only while
            // "<title>.gpx" exists.
            if (track.getGpx().startsWith("content:") || new File(SMT.subFolderRecorded, track.getTitle() + ".gpx").exists()) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    /**
     * Registers every recorded GPX file that has no track row yet.
     */
    public static void addMissingRoutesWithFile(Context ctx) {
        // listFiles returns null when the folder is missing or cannot be read.
        File[] files = new File(SMT.subFolderRecorded).listFiles();
        if (files == null) return;
        List<String> titles = new ArrayList<>();
        // Titles are compared as "<title>.gpx", the inverse of how saveLocalTrack derives a title,
        // so once a file has been registered it matches its row on the next call.
        for (MTrack track : SMT.storage.getTracks(-2)) {
            titles.add(track.getTitle() + ".gpx");
        }
        for (File file : files) {
            if (file.getName().endsWith(".gpx") && !titles.contains(file.getName())) {
                // Every file added here gets the same description, filled in with the app name.
                saveLocalTrack(file.getName(), ctx.getString(R.string.save_gpx_description,
                        ctx.getString(R.string.app_name)), ctx);
            }
        }
    }

    /**
     * Stores a recorded track (zone -2). The title is the file name without ".gpx", since readers
     * look for "<title>.gpx".
     */
    public static void saveLocalTrack(String fileName, String description, Context ctx) {
        // For "walk.gpx" the title is "walk". A name without the suffix is kept whole, and
        // fileName is passed to MTrack unchanged.
        String title = fileName.endsWith(".gpx") ? fileName.substring(0, fileName.length() - 4) : fileName;
        MTrack track = new MTrack(-1, title, description, fileName, -2, 0, null, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, -1);
        // Stored through the same list-based call that other saves use, here with one element.
        SMT.storage.saveLocalTracks(Collections.singletonList(track));
    }

    /**
     * Deletes the track's GPX file. A recorded track also loses its row; a downloaded server track
     * stays listed online.
     */
    public static void deleteGPXinStorage(MTrack track, Context ctx) {
        // isMine picks the folder: a recorded file is found by title, a server file by its URL
        // name. delete returns false when the file is absent, and this is ignored.
        if (track.isMine()) {
            new File(SMT.subFolderRecorded, track.getTitle() + ".gpx").delete();
            SMT.storage.deleteTracks(Collections.singletonList(track));
        } else {
            new File(SMT.subFolderServer, getNameGpx(track)).delete();
            track.setStateDownloaded(false);
        }
    }

    /**
     * Offers the recorded GPX file, or the imported one's content URI, to other apps.
     */
    public static void shareTrack(MTrack track, Activity activity) {
        File file = new File(SMT.subFolderRecorded, track.getTitle() + ".gpx");
        // A null isDownloaded makes the stored GPX string the URI. Any other value shares the
        // recorded file through the app's FileProvider, whose authority is
        // "<package>.fileprovider".
        Uri uri = track.isDownloaded() == null ? Uri.parse(track.getGpx())
                : FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/gpx+xml");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, track.getTitle());
        // Grants the receiving app read access to the URI for this share.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, track.getTitle()));
    }

    //------------------------------------------------------------------------
    // GPX
    //------------------------------------------------------------------------

    /**
     * Writes the GPX into SMT.subFolderRecorded/fileName; a failure is logged.
     */
    public static void saveRecordedGPX(Context ctx, GPX gpx, String fileName) {
        // try-with-resources closes the file after the document ends or when writing fails. An
        // IOException is only logged, so the method returns normally either way.
        try (OutputStream out = new FileOutputStream(new File(SMT.subFolderRecorded, fileName))) {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", null);
            // The empty prefix makes GPX_NS the default namespace. It must be set before the
            // startTag it applies to.
            xml.setPrefix("", GPX_NS);
            xml.startTag(GPX_NS, "gpx");
            xml.attribute(null, "version", "1.1");
            xml.attribute(null, "creator", ctx.getString(R.string.app_name));
            // Each track is written as a single trkseg holding all its points. Only tracks are
            // written, so waypoints (wpt) are not part of the file.
            for (Track track : gpx.getTracks()) {
                xml.startTag(GPX_NS, "trk");
                writeText(xml, "name", track.getName());
                writeText(xml, "desc", track.getDescription());
                xml.startTag(GPX_NS, "trkseg");
                for (Waypoint point : track.getTrackPoints()) {
                    xml.startTag(GPX_NS, "trkpt");
                    // String.valueOf of a double always uses '.' as its decimal separator,
                    // whatever the locale.
                    xml.attribute(null, "lat", String.valueOf(point.getLatitude()));
                    xml.attribute(null, "lon", String.valueOf(point.getLongitude()));
                    // Elevation is written only when present; null fields produce no element.
                    if (point.getElevation() != null) writeText(xml, "ele", String.valueOf(point.getElevation()));
                    writeText(xml, "name", point.getName());
                    xml.endTag(GPX_NS, "trkpt");
                }
                xml.endTag(GPX_NS, "trkseg");
                xml.endTag(GPX_NS, "trk");
            }
            xml.endTag(GPX_NS, "gpx");
            xml.endDocument();
        } catch (IOException e) {
            Log.e("SMTrail", "[SMTUtils] saveRecordedGPX " + fileName, e);
        }
    }

    private static void writeText(XmlSerializer xml, String tag, String text) throws IOException {
        // A null or empty text writes no element at all, so optional tags are left out rather than
        // written empty.
        if (text == null || text.isEmpty()) return;
        xml.startTag(GPX_NS, tag);
        xml.text(text);
        xml.endTag(GPX_NS, tag);
    }

    public static SMTTrail trailFromFile(String path) {
        try {
            // The file name becomes the trail id. A missing file throws FileNotFoundException,
            // which is logged, and the method returns null.
            return trailFromStream(new FileInputStream(path), new File(path).getName());
        } catch (IOException e) {
            Log.w("SMTrail", "[SMTUtils] trailFromFile " + path, e);
            return null;
        }
    }

    public static SMTTrail trailFromUri(Context ctx, Uri uri) {
        try {
            // The URI text becomes the trail id. A revoked permission raises SecurityException,
            // which is handled like an I/O failure.
            return trailFromStream(ctx.getContentResolver().openInputStream(uri), uri.toString());
        } catch (IOException | SecurityException e) {
            Log.w("SMTrail", "[SMTUtils] trailFromUri " + uri, e);
            return null;
        }
    }

    /**
     * Reads a GPX: the points of its first track, in order, and its waypoints (wpt) as the
     * featured ones. Null when the stream holds no readable track. The stream is closed.
     */
    public static SMTTrail trailFromStream(InputStream in, String id) {
        Track track = null;
        // A LinkedHashSet keeps the waypoints in the order the file lists them.
        Set<Waypoint> waypoints = new LinkedHashSet<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            boolean inTrack = false;
            Waypoint point = null;
            // One pass over the events. The START_TAG branches are tried in order, so a name
            // inside an open point goes to the point and never to the track.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // This is null for text and other events, which are skipped before the name is
                // used.
                String tag = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    // Closing a point clears it, so later name or desc tags do not go to it.
                    // Closing trk stops points of later tracks from being taken.
                    if (tag.equals("trk")) inTrack = false;
                    else if (tag.equals("wpt") || tag.equals("trkpt")) point = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if (tag.equals("trk")) {
                    // only the first track is read
                    inTrack = track == null;
                    // A second trk sets inTrack to false, so its points and tags fall past every
                    // branch and are dropped.
                    if (inTrack) track = new Track();
                } else if (tag.equals("wpt") || tag.equals("trkpt") && inTrack) {
                    // Reached for any wpt, or for a trkpt of the first track, because && binds
                    // tighter than ||. A missing lat or lon makes parseDouble throw, and the whole
                    // file then gives null.
                    point = new Waypoint(null, Double.parseDouble(parser.getAttributeValue(null, "lat")),
                            Double.parseDouble(parser.getAttributeValue(null, "lon")));
                    // Waypoints go to the featured set; track points are added to the track in
                    // file order.
                    if (tag.equals("wpt")) waypoints.add(point);
                    else track.getTrackPoints().add(point);
                } else if (point != null) {
                    // nextText reads the element's text and stops on its end tag, so the loop goes
                    // on after the element. A point keeps only name, desc, ele and sym; other
                    // children, such as time, pass through unused.
                    if (tag.equals("name")) point.setName(parser.nextText().trim());
                    else if (tag.equals("desc")) point.setDescription(parser.nextText().trim());
                    else if (tag.equals("ele")) point.setElevation(Double.parseDouble(parser.nextText().trim()));
                    else if (tag.equals("sym")) point.setSym(parser.nextText().trim());
                } else if (inTrack && parser.getDepth() == 3) {
                    // the track's own tags: gpx > trk > name
                    if (tag.equals("name")) track.setName(parser.nextText().trim());
                    else if (tag.equals("desc")) track.setDescription(parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            // Any error, including a non-numeric ele, drops the whole file: null is returned even
            // when points were already read.
            Log.w("SMTrail", "[SMTUtils] trailFromStream " + id, e);
            return null;
        } finally {
            try {
                // The stream is closed on every path; a failure while closing is ignored.
                in.close();
            } catch (IOException ignored) {
            }
        }
        // Null only when no trk was found. A trk without points still gives a trail, with zero
        // length and no bounds.
        if (track == null) return null;
        return buildTrail(id, track, waypoints);
    }

    /**
     * Computes bounds, polyline, length, climbs and elevation range from the track points.
     */
    private static SMTTrail buildTrail(String id, Track track, Set<Waypoint> waypoints) {
        SMTTrail trail = new SMTTrail(id);
        trail.setTrack(track);
        trail.setWaypoints(waypoints);

        LatLngBounds.Builder bounds = LatLngBounds.builder();
        PolylineOptions pol = new PolylineOptions();
        double distance = 0, ascent = 0, descent = 0;
        Double min = null, max = null;
        // Reused output for distanceBetween, which writes the distance in meters at index 0.
        float[] result = new float[1];
        Waypoint previous = null;
        for (Waypoint point : track.getTrackPoints()) {
            LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
            bounds.include(latLng);
            pol.add(latLng);
            Double ele = point.getElevation();
            if (previous != null) {
                // Length is the sum of the WGS84 distances between consecutive points; for points
                // 0, 1 and 2 it is d(0,1) + d(1,2).
                Location.distanceBetween(previous.getLatitude(), previous.getLongitude(),
                        point.getLatitude(), point.getLongitude(), result);
                distance += result[0];
                // A climb counts only when both points have an elevation. For 100, 130, 110 the
                // ascent is 30 and the descent 20; a point without elevation cuts both of its legs
                // out.
                if (ele != null && previous.getElevation() != null) {
                    double climb = ele - previous.getElevation();
                    if (climb > 0) ascent += climb;
                    else descent -= climb;
                }
            }
            if (ele != null) {
                // min and max stay null until the first point that has an elevation.
                min = min == null ? ele : Math.min(min, ele);
                max = max == null ? ele : Math.max(max, ele);
            }
            previous = point;
        }
        // LatLngBounds.Builder.build throws when nothing was included, so a track without points
        // keeps no bounds.
        if (previous != null) trail.setBounds(bounds.build());
        trail.setPolylineOptions(pol);
        trail.setDistance(distance);
        trail.setAscent(ascent);
        trail.setDescent(descent);
        // With no elevation anywhere, both ends of the range are set to 0.
        trail.setMinimumElevation(min != null ? min : 0);
        trail.setMaximumElevation(max != null ? max : 0);
        return trail;
    }
}
