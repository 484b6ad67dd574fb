/*
 * Checks SMTUtils: reading GPX text or files into an SMTTrail with its distance, climb, elevation
 * range, bounds, line and markers; saving, listing and reading back a recorded route; formatting
 * distances and coordinates; and folding angles. read feeds a string through trailFromStream. The
 * recorded-route test needs Host.appLoaded and the track folders before it writes a file.
 */
package com.startapp.smtrail.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.startapp.smtrail.Host;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.core.SMTTrail;
import com.startapp.smtrail.model.MTrack;

import org.caltelin.gpx.beans.GPX;
import org.caltelin.gpx.beans.Track;
import org.caltelin.gpx.beans.Waypoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMTUtilsTest {

    // 0.001 degrees of latitude is about 110.6 m
    private static final String GPX_TEXT = "<?xml version=\"1.0\"?>"
            + "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
            + "<metadata><name>Meta</name></metadata>"
            + "<wpt lat=\"0.0\" lon=\"0.0\"><name>Gate</name><desc>Start here</desc><sym>START</sym></wpt>"
            + "<wpt lat=\"0.002\" lon=\"0.001\"><name>Fountain</name></wpt>"
            + "<trk><name>Loop</name><trkseg>"
            + "<trkpt lat=\"0.0\" lon=\"0.0\"><ele>100</ele></trkpt>"
            + "<trkpt lat=\"0.001\" lon=\"0.0\"><ele>150</ele></trkpt>"
            + "<trkpt lat=\"0.002\" lon=\"0.0\"><ele>120</ele></trkpt>"
            + "</trkseg></trk></gpx>";

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static SMTTrail read(String text) {
        return SMTUtils.trailFromStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "1");
    }

    @Test
    public void gpxIsReadIntoTrail() {
        SMTTrail trail = read(GPX_TEXT);

        // GPX_TEXT holds two waypoints and one track named Loop, and the trail takes the track's
        // name, not the metadata's.
        assertEquals("Loop", trail.getName());
        assertEquals(3, trail.getTrackPoints().size());
        // Two legs of 0.001 degrees each, 2 × 110.6 m, give about 221.1 m.
        assertEquals(221.1, trail.getDistance(), 1);
        // The track points sit at 100, 150 and 120 m, giving 50 m up, 30 m down and a range of 100
        // to 150 m.
        assertEquals(50, trail.getAscent(), 1e-9);
        assertEquals(30, trail.getDescent(), 1e-9);
        assertEquals(100, trail.getMinimumElevation(), 1e-9);
        assertEquals(150, trail.getMaximumElevation(), 1e-9);
        // The bounds run from latitude 0 to 0.002.
        assertEquals(0.0, trail.getBounds().southwest.latitude, 1e-9);
        assertEquals(0.002, trail.getBounds().northeast.latitude, 1e-9);
        assertEquals(3, trail.getPolylineOptions().getPoints().size());

        Iterator<Waypoint> featured = trail.getWaypoints().iterator();
        Waypoint gate = featured.next();
        assertEquals("Gate", gate.getName());
        assertEquals("Start here", gate.getDescription());
        assertEquals("START", gate.getSym());
        assertEquals("Fountain", featured.next().getName());
        // The two markers match the two waypoints, which keep their order from the file.
        assertEquals(2, trail.getMarkerOptions().size());
    }

    @Test
    public void gpxWithoutTrackOrBrokenGivesNull() {
        // A file with a waypoint but no track gives null, and so does XML cut off inside an
        // element.
        assertNull(read("<gpx><wpt lat=\"1\" lon=\"2\"><name>Alone</name></wpt></gpx>"));
        assertNull(read("<gpx><trk><trkseg><trkpt lat=\"1\""));
    }

    @Test
    public void recordedRouteIsSavedListedAndReadBack() throws Exception {
        Host.appLoaded();
        // The track folders are created before anything is saved into them.
        SMTUtils.createTracksFolders(ctx);
        ArrayList<Waypoint> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The points lie 0.001 degrees apart going north from 40°, climbing 10 m each: 600,
            // 610 and 620 m.
            Waypoint point = new Waypoint("", 40.0f + i * 0.001f, -3.5f);
            point.setElevation(600.0 + i * 10);
            points.add(point);
        }
        Track track = new Track();
        track.setName("Walk.gpx");
        track.setDescription("Morning walk");
        track.setTrackPoints(points);
        GPX gpx = new GPX();
        gpx.addTrack(track);

        SMTUtils.saveRecordedGPX(ctx, gpx, "Walk.gpx");
        SMTUtils.saveLocalTrack("Walk.gpx", "Morning walk", ctx);

        List<MTrack> recorded = SMTUtils.getRecordedTracksWithFile();
        assertEquals(1, recorded.size());
        // The listed title drops ".gpx", while the trail read from the file keeps the track name
        // "Walk.gpx".
        assertEquals("Walk", recorded.get(0).getTitle());
        SMTTrail trail = SMTUtils.trailFromFile(new File(SMT.subFolderRecorded, "Walk.gpx").toString());
        assertEquals("Walk.gpx", trail.getName());
        assertEquals(3, trail.getTrackPoints().size());
        assertEquals(40.002f, trail.getTrackPoints().get(2).getLatitude(), 1e-6);
        // The ascent is 20 m and the lowest point 600 m, and two legs of about 111 m at this
        // latitude give near 221.9 m.
        assertEquals(20, trail.getAscent(), 1e-9);
        assertEquals(600, trail.getMinimumElevation(), 1e-9);
        assertEquals(221.9, trail.getDistance(), 1);
    }

    @Test
    public void distancesAndCoordinatesAreFormatted() throws Exception {
        // A negative distance gives a dash and "unknown"; 250.4 rounds to 250 m; 999.6 rounds up
        // and is shown as 1 km, not 1000 m; 1234 shows as 1.2 km.
        assertArrayEquals(new String[] { "-", "", "unknown" }, SMTUtils.metersToHuman(-1, ctx));
        assertArrayEquals(new String[] { "250", "m", "250 meters" }, SMTUtils.metersToHuman(250.4f, ctx));
        assertArrayEquals(new String[] { "1", "km", "1 kilometers" }, SMTUtils.metersToHuman(999.6f, ctx));
        assertArrayEquals(new String[] { "1.2", "km", "1.2 kilometers" }, SMTUtils.metersToHuman(1234, ctx));
        // A coordinate formatted by coorToHuman parses back through COORD_FORMAT to within 1e-6.
        assertEquals(-40.4168f, SMT.COORD_FORMAT.parse(SMTUtils.coorToHuman(-40.4168f)).floatValue(), 1e-6);
    }

    @Test
    public void anglesAreTruncatedToHalfTurn() {
        // These cases fold each angle into the range above -180 up to 180: 190 becomes -170, 540
        // lands on 180, and -180 itself is given as 180.
        assertEquals(-170, SMTUtils.trunkAngle(190), 1e-4);
        assertEquals(170, SMTUtils.trunkAngle(-190), 1e-4);
        assertEquals(180, SMTUtils.trunkAngle(-180), 1e-4);
        assertEquals(180, SMTUtils.trunkAngle(540), 1e-4);
        assertEquals(45, SMTUtils.trunkAngle(405), 1e-4);
    }
}
