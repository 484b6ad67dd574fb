/*
 * Exercises navigation end to end under Robolectric, with a signed-in app, granted location
 * permissions, a simulated orientation sensor and a bound navigation service. Each test opens the
 * home activity and picks a route, a point or a compass course through the same buttons and result
 * hand-offs a user would trigger. It then feeds GPS fixes and compass headings through the
 * framework shadows, idling the main looper so posted callbacks run before the assertions. The
 * checks cover the service status, the foreground notification, screen text, played sounds, spoken
 * text and notifications. The sticky near-waypoint bus event outlives a test, so it is removed
 * after each one.
 */
package com.startapp.smtrail.core;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.startapp.smtrail.Host;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTBus;
import com.startapp.smtrail.SMTService;
import com.startapp.smtrail.SMTServiceStatus.Status;
import com.startapp.smtrail.SMTSounds;
import com.startapp.smtrail.SMTStopService;
import com.startapp.smtrail.activity.AboutActivity;
import com.startapp.smtrail.activity.CompassActivity;
import com.startapp.smtrail.activity.MainActivity;
import com.startapp.smtrail.activity.PointOptionsActivity;
import com.startapp.smtrail.activity.PointsActivity;
import com.startapp.smtrail.activity.RouteInfoActivity;
import com.startapp.smtrail.activity.RouteOptionsActivity;
import com.startapp.smtrail.activity.RoutesActivity;
import com.startapp.smtrail.fragment.CompassBearingFragment;
import com.startapp.smtrail.fragment.CompassGotoFragment;
import com.startapp.smtrail.fragment.CompassTrailFragment;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.utils.SMTUtils;

import org.caltelin.gpx.beans.Waypoint;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies shadowed Android services, so locations, sensors, notifications, sounds and
 * speech can be driven and inspected without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    // East along 40N (where the old corridor bearing was off by 90 degrees): three track points
    // about 51 m apart and a fountain at the middle one.
    private static final String ROUTE_GPX = "<gpx><wpt lat=\"40.0\" lon=\"-73.9994\"><name>Fountain</name><desc>Cold water</desc></wpt>"
            + "<trk><name>Riverside</name><trkseg><trkpt lat=\"40.0\" lon=\"-74.0\"/><trkpt lat=\"40.0\" lon=\"-73.9994\"/>"
            + "<trkpt lat=\"40.0\" lon=\"-73.9988\"/></trkseg></trk></gpx>";

    private Application app;
    private SMTService service;
    private LocationManager locations;
    private SensorManager sensors;
    private Sensor orientation;
    /**
     * Kept so a test can drive the last compass screen opened by compass() through pause, stop and
     * destroy.
     */
    private ActivityController<CompassActivity> compassScreen;

    /**
     * Runs before every test. Permissions are granted and the orientation sensor is registered
     * before the service is bound, so both are in place when navigation later starts.
     */
    @Before
    public void signedInWithLocationAndCompass() {
        app = RuntimeEnvironment.getApplication();
        Host.signIn("walker@example.org", "secret", "token");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        // turnTo sends events from this same instance, so listeners registered for the orientation
        // type receive them.
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        service = Host.bindNavigationService();
    }

    /**
     * A sticky event is replayed to any later subscriber, so without this a waypoint announced in
     * one test could reach screens opened in the next.
     */
    @After
    public void forgetTheWaypointAnnounced() {
        SMTBus.getDefault().removeStickyEvent(SMTBus.SMTNearWaypointEvent.class);
    }

    /**
     * setup() runs the activity through create, start and resume. The wait holds until storage
     * exists and home reports the very service bound before the test, and the assertion fails the
     * test otherwise.
     */
    private MainActivity home() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> SMT.storage != null && home.getService() == service));
        return home;
    }

    /** The home's list button, then Navigate on the options screen, whose OK the list hands home. */
    private void navigate(MainActivity home, int listButton, Class<? extends Activity> options) {
        home.findViewById(listButton).performClick();
        // The list activity is never built. Its intent is captured only so receiveResult can
        // answer the request that home made.
        Intent list = shadowOf(home).getNextStartedActivityForResult().intent;
        // Built without an intent, the options screen works from the provisional selection the
        // caller set just before.
        Activity screen = Robolectric.buildActivity(options).setup().get();
        screen.findViewById(R.id.option_navigate).performClick();
        // The options screen must have finished with OK before the list's OK, carrying the start
        // extra, is handed back to home.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(home).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("NAVIGATING", "start_navigating"));
        // Runs the work home posts while handling the result, so navigation has started when this
        // returns.
        shadowOf(getMainLooper()).idle();
    }

    /** An own route as the Routes list loads it: the recorded GPX, its row, its parsed trail. */
    private void chooseOwnRoute(MainActivity home) throws Exception {
        // Try-with-resources closes the writer, flushing the GPX to disk before the folder is
        // scanned for routes.
        try (FileWriter out = new FileWriter(new File(SMT.subFolderRecorded, "Riverside.gpx"))) {
            out.write(ROUTE_GPX);
        }
        SMTUtils.addMissingRoutesWithFile(app);
        // findFirst().get() throws if the scan produced no row titled Riverside, failing the test
        // at setup rather than later.
        MTrack track = SMTUtils.getRecordedTracksWithFile().stream()
                .filter(t -> t.getTitle().equals("Riverside")).findFirst().get();
        // The trail is parsed from the same file and attached to the row before it becomes the
        // provisional selection.
        track.setTrail(SMTUtils.trailFromFile(new File(SMT.subFolderRecorded, "Riverside.gpx").toString()));
        SMTApp.selection.setSelectedTrail_provisional(track);
        navigate(home, R.id.btn_routes, RouteOptionsActivity.class);
    }

    /**
     * The point lies at the route's first track point, 40.0, -74.0. It is returned so a test can
     * select it again for deletion.
     */
    private Waypoint chooseOwnPoint(MainActivity home) {
        Waypoint bench = new Waypoint("Bench", 40.0, -74.0);
        SMT.storage.saveLocalPoint(bench);
        SMTApp.selection.setSelectedPoint_provisional(bench);
        navigate(home, R.id.btn_points, PointOptionsActivity.class);
        return bench;
    }

    /** Home's Compass button, past the one-time advice. */
    private CompassActivity compass(MainActivity home) throws Exception {
        home.findViewById(R.id.btn_compass).performClick();
        shadowOf(getMainLooper()).idle();
        // The advice dialog is looked up by its tag. When it was never shown the lookup is null
        // and nothing is clicked.
        DialogFragment advice = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.popup_bundle));
        if (advice != null && advice.isAdded()) advice.getView().findViewById(R.id.btn_ok).performClick();
        // getNextStartedActivity pops started intents in order, so any that are not the compass
        // screen are discarded. If the queue empties first, intent becomes null and the loop
        // throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(CompassActivity.class.getName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        // Built with the captured intent so its extras reach the screen. The controller is kept
        // for later lifecycle steps.
        compassScreen = Robolectric.buildActivity(CompassActivity.class, intent).setup();
        CompassActivity compass = compassScreen.get();
        assertTrue(Host.waitFor(() -> shown(compass) != null));
        return compass;
    }

    /**
     * The fragment in the container shows which compass mode the screen chose: bearing, goto or
     * trail.
     */
    private static Fragment shown(CompassActivity compass) {
        return compass.getSupportFragmentManager().findFragmentById(R.id.compass_fragment_container);
    }

    /**
     * One degree of latitude is about 111 km, so 0.001 degrees is about 111 m, the distance the
     * point test expects. Accuracy 3 m and the current time make the fix look fresh and precise.
     */
    private void walkTo(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        // Delivers the fix to every listener registered with the shadow location manager. Idling
        // then runs whatever those listeners posted.
        shadowOf(locations).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * For an orientation event, values[0] is the azimuth in degrees. Pitch and roll stay zero.
     */
    private void turnTo(float heading) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[] { heading, 0, 0 }).build());
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Counts every posted notification whose title contains the name. String.valueOf turns a
     * missing title into the text "null" instead of throwing.
     */
    private int alertsFor(String name) {
        int count = 0;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(name)) count++;
        }
        return count;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * SMTSounds keeps its pool and speech engine in private static fields, read here by reflection
     * so their shadows can be inspected.
     */
    private static SoundPool sounds() {
        return ReflectionHelpers.getStaticField(SMTSounds.class, "pool");
    }

    private static TextToSpeech speech() {
        return ReflectionHelpers.getStaticField(SMTSounds.class, "tts");
    }

    /**
     * Stopping is checked four ways: status IDLE, the service not navigating, its foreground state
     * ended, and home offering Resume.
     */
    private void assertStopped(MainActivity home) {
        assertEquals(Status.IDLE, SMTApp.serviceStatus.getStatus());
        assertFalse(service.isNavigating());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_navigator_resume).getVisibility());
    }

    @Test
    public void routeFromRoutesIsWalkedAnnouncingItsWaypointUntilArrivalEndsIt() throws Exception {
        // commit() writes synchronously, so the sound setting is stored before home and the
        // service read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("settings_notifications_waypoint_type", "NOTIFICATIONS_WAYPOINT_TYPE_SOUND").commit();
        MainActivity home = home();
        chooseOwnRoute(home);

        assertEquals(Status.TRAIL, SMTApp.serviceStatus.getStatus());
        assertEquals("Navigating a route", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Riverside", text(home, R.id.navigator_title));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_navigator_stop).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.navigator_progressbar).getVisibility());

        // At the first of three track points progress is 1/3, shown as 33%. A heading of 80 leaves
        // the desired bearing on the segment's course, checked within one degree.
        walkTo(40.0, -74.0);
        turnTo(80);
        // The default corridor bearing of a segment that runs east.
        assertEquals(90, service.getDesiredBearing(), 1);
        assertEquals("33%", text(home, R.id.progressbar_progress));

        // The waypoint sits on the second track point, so this fix both moves progress to 2/3 and
        // triggers the announcement sound.
        walkTo(40.0, -73.9994);
        turnTo(90);
        assertEquals("66%", text(home, R.id.progressbar_progress));
        assertTrue(shadowOf(sounds()).wasResourcePlayed(R.raw.next_waypoint_sound));
        // Speech follows the sound after a delay. Two seconds of looper time let it run, and the
        // name and description are spoken back to back.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(speech()).getLastSpokenText().startsWith("FountainCold water"));

        // The last track point, then a fix 0.00005 degrees further east, about 4 m, after which
        // navigation must have ended.
        walkTo(40.0, -73.9988);
        walkTo(40.0, -73.99875);
        assertStopped(home);
    }

    @Test
    public void pointFromPointsIsFollowedOnTheCompassScreenUntilArrivalEndsIt() throws Exception {
        MainActivity home = home();
        chooseOwnPoint(home);
        assertEquals(Status.GOTO, SMTApp.serviceStatus.getStatus());
        assertEquals("Going to Bench", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Bench", text(home, R.id.navigator_title));

        // 0.001 degrees south of the point is about 111 m, the distance shown. The point lies due
        // north, so the desired bearing is exactly 0.
        walkTo(39.999, -74.0);
        CompassActivity compass = compass(home);
        assertTrue(shown(compass) instanceof CompassGotoFragment);
        turnTo(90);
        assertEquals(0, service.getDesiredBearing(), 0);
        assertEquals("Bench", text(compass, R.id.fragment_navigator_goto_title));
        assertEquals("111", text(compass, R.id.fragment_navigator_goto_distance));
        // Facing 90 with the target at 0, the relative bearing shown is 0 - 90 = -90.
        assertEquals("-90º", text(compass, R.id.fragment_navigation_bearing_text));

        // 0.00005 degrees of latitude is about 5.6 m from the point, close enough for arrival to
        // stop navigation.
        walkTo(39.99995, -74.0);
        assertStopped(home);
    }

    @Test
    public void compassScreenWithNothingChosenSteersNorthOrTheMarkedCourseWithPacedCues() throws Exception {
        MainActivity home = home();
        CompassActivity compass = compass(home);
        assertTrue(shown(compass) instanceof CompassBearingFragment);
        // With no course chosen, the bearing fragment shows the raw heading.
        turnTo(30);
        assertEquals("30º", text(compass, R.id.fragment_navigation_bearing_text));

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        ((CheckBox) compass.findViewById(R.id.fragment_navigator_bearing_north)).setChecked(true);
        assertEquals(Status.BEARING, SMTApp.serviceStatus.getStatus());
        // Clearing the record makes each later check see only cues played after it.
        shadowOf(sounds()).clearPlayed();
        turnTo(30);
        assertEquals(0, service.getDesiredBearing(), 0);
        // 30 degrees right of north: the turn-left cue of the chosen (default marimba) set.
        assertTrue(shadowOf(sounds()).wasResourcePlayed(R.raw.marimba_30l));
        shadowOf(sounds()).clearPlayed();
        // A heading change within the pacing window plays no cue. After two seconds the same
        // heading plays it again.
        turnTo(31);
        assertFalse(shadowOf(sounds()).wasResourcePlayed(R.raw.marimba_30l));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        turnTo(30);
        assertTrue(shadowOf(sounds()).wasResourcePlayed(R.raw.marimba_30l));

        ((CheckBox) compass.findViewById(R.id.fragment_navigator_bearing_mark)).setChecked(true);
        // The two course boxes exclude each other, so marking a course clears North.
        assertFalse(((CheckBox) compass.findViewById(R.id.fragment_navigator_bearing_north)).isChecked());
        turnTo(40);
        // The marked course is the heading when the box was checked, 30, not the 40 sent
        // afterwards.
        assertEquals(30, service.getDesiredBearing(), 0);
        assertEquals("Course 30°", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        ((CheckBox) compass.findViewById(R.id.fragment_navigator_bearing_mark)).setChecked(false);
        assertStopped(home);
    }

    @Test
    public void navigationStopsFromHomeTheNotificationAndTheDeletionOfItsOwnPoint() throws Exception {
        MainActivity home = home();
        Waypoint bench = chooseOwnPoint(home);
        home.findViewById(R.id.btn_navigator_stop).performClick();
        assertStopped(home);
        home.findViewById(R.id.btn_navigator_resume).performClick();
        assertEquals(Status.GOTO, SMTApp.serviceStatus.getStatus());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_navigator_stop).getVisibility());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The first action on the foreground notification carries a PendingIntent. Its saved
        // intent starts the stop service directly, with flags 0 and start id 1.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        SMTStopService stopper = Robolectric.buildService(SMTStopService.class, stop).create().startCommand(0, 1).get();
        shadowOf(getMainLooper()).idle();
        assertStopped(home);
        assertTrue(shadowOf(stopper).isStoppedBySelf());

        home.findViewById(R.id.btn_navigator_resume).performClick();
        assertEquals(Status.GOTO, SMTApp.serviceStatus.getStatus());
        // Deleting the point that is being navigated, from its options screen, must also stop
        // navigation.
        SMTApp.selection.setSelectedPoint_provisional(bench);
        Robolectric.buildActivity(PointOptionsActivity.class).setup().get().findViewById(R.id.option_delete).performClick();
        assertStopped(home);
    }

    @Test
    public void leavingTheRouteIsWarnedOnceWhileFarByTheTooFarSetting() throws Exception {
        MainActivity home = home();
        chooseOwnRoute(home);
        walkTo(40.0, -74.0);
        // About 33 m north of the first segment; the setting warns past 20 m.
        walkTo(40.0003, -73.9997);
        assertEquals("Too far from the route", shadowOf(speech()).getLastSpokenText());
        // With the last text cleared, a null result below means nothing new was spoken.
        shadowOf(speech()).clearLastSpokenText();
        // About 44 m away is still too far, but the warning has already been given for this
        // departure.
        walkTo(40.0004, -73.9997);
        assertEquals(null, shadowOf(speech()).getLastSpokenText());
    }

    @Test
    public void arrivalReachesTheCompassTrailScreenBeforeTheServiceStops() throws Exception {
        MainActivity home = home();
        chooseOwnRoute(home);
        CompassActivity compass = compass(home);
        assertTrue(shown(compass) instanceof CompassTrailFragment);
        walkTo(40.0, -74.0);
        walkTo(40.0, -73.9994);
        // Home and compass are both open: the waypoint is shown once, and not again by a screen
        // opened after it.
        assertEquals(1, alertsFor("Fountain"));
        // Opening another screen afterwards must not post the waypoint a second time.
        Robolectric.buildActivity(AboutActivity.class).setup();
        assertEquals(1, alertsFor("Fountain"));
        walkTo(40.0, -73.9988);
        walkTo(40.0, -73.99875);
        // The compass screen must have received the final 100% before the service stopped.
        assertEquals("100%", text(compass, R.id.progressbar_progress));
        assertStopped(home);
    }

    @Test
    public void aNavigationReplacedByAnotherIsTimedForAllItRan() throws Exception {
        MainActivity home = home();
        home.startBearingNavigation(0);
        // Two minutes of looper time is 120000 ms. Replacing the course logs the first
        // navigation's full duration under the SMTrail tag.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        home.startBearingNavigation(90);
        assertTrue(ShadowLog.getLogsForTag("SMTrail").stream().anyMatch(
                log -> log.msg.equals("[track] timing navigation.compass duration compass:0 120000 ms")));
    }

    @Test
    public void aClosedCompassScreenNoLongerFollowsTheSensorOrTheService() throws Exception {
        // As on Android: unbinding tells the connection nothing, so home keeps the service.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        MainActivity home = home();
        // The bearing fragment is itself the sensor listener, so it can be checked against the
        // shadow manager directly.
        SensorEventListener bearing = (SensorEventListener) shown(compass(home));
        compassScreen.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(bearing));
        home.startBearingNavigation(0);
        // Starting and stopping navigation after the screen is destroyed must not register the
        // destroyed fragment again.
        home.stopNavigation();
        assertFalse(shadowOf(sensors).hasListener(bearing));

        // Opened while stopped, closed, then navigation resumes: the closed screen stays as it was.
        for (boolean point : new boolean[] { false, true }) {
            if (point) chooseOwnPoint(home); else chooseOwnRoute(home);
            home.findViewById(R.id.btn_navigator_stop).performClick();
            // The view is captured before the screen is destroyed, so its visibility can be
            // checked after Resume.
            View stop = compass(home).findViewById(R.id.btn_stop);
            compassScreen.pause().stop().destroy();
            home.findViewById(R.id.btn_navigator_resume).performClick();
            assertEquals(View.GONE, stop.getVisibility());
        }
    }

    @Test
    public void theRouteCompassInfoAfterAPointIsChosenNamesThePoint() throws Exception {
        MainActivity home = home();
        chooseOwnRoute(home);
        CompassActivity compass = compass(home);
        // Choosing a point while a route is shown on the compass replaces the navigation, and the
        // info screen must follow the point.
        chooseOwnPoint(home);
        compass.findViewById(R.id.btn_info).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Skips started intents until the route info screen's intent appears, in the same way
        // compass() does.
        while (!intent.getComponent().getClassName().equals(RouteInfoActivity.class.getName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        RouteInfoActivity info = Robolectric.buildActivity(RouteInfoActivity.class, intent).setup().get();
        assertTrue(Host.waitFor(() -> info.findViewById(R.id.activity_stats_title) != null));
        assertEquals("Bench", text(info, R.id.activity_stats_title));
    }
}
