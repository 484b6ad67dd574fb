/*
 * Runs DiscoverService against the stub ApiServer and Robolectric's location, sensor, Bluetooth,
 * notification and accessibility shadows, checking which nearby points it fetches, caches,
 * notifies, speaks and opens. Each test signs in through Host, usually opens the settings screen,
 * then builds the service with startService, which waits for the foreground notification. walkTo,
 * shake and a beacon scan result feed the service input, and the query helpers read its output
 * back from the shadows. tearDown destroys whatever controller and screen still hold, so a test
 * that destroys the service itself sets controller to null. SMT.bus is shared across tests, so
 * setUp clears its sticky point events.
 */
package com.startapp.smtrail.service;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.startapp.smtrail.Host;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTBus;
import com.startapp.smtrail.SMTSounds;
import com.startapp.smtrail.activity.PointInfoActivity;
import com.startapp.smtrail.activity.SettingsNotificationsHelpActivity;
import com.startapp.smtrail.events.ChangeServerPoisEvent;
import com.startapp.smtrail.model.Poi;
import com.startapp.smtrail.utils.Constants;

import org.caltelin.gpx.beans.Waypoint;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import es.zalrolia.gnss.bt.device.GNSSBluetoothService;
import stubserver.ApiServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverServiceTest {

    // The walker's first fix: about 100 m south of the server's "Main square clock".
    private static final double LAT = 40.4160, LON = -3.7035;

    private Application app;
    private LocationManager locations;
    private ServiceController<DiscoverService> controller;
    private ActivityController<SettingsNotificationsHelpActivity> screen;
    /**
     * Counts ChangeServerPoisEvent posts; only the first test registers on the bus, so in every
     * other test the count stays zero.
     */
    private int serverPoisChanges;

    @Before
    public void setUp() {
        ApiServer.startOnce();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Sticky events outlive a test on the shared bus, so a near point or own point left by an
        // earlier test could otherwise reach the new service.
        SMT.bus.removeStickyEvent(SMTBus.SMTNearPoiEvent.class);
        SMT.bus.removeStickyEvent(SMTBus.SMTMyPointEvent.class);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Gives the service a fix before any walkTo, so the first fetch is made around LAT, LON.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LAT, LON));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        if (screen != null) screen.destroy();
        // The bus keeps its subscribers from one test to the next, so this test object is
        // unregistered here.
        if (SMT.bus.isRegistered(this)) SMT.bus.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerPois(ChangeServerPoisEvent event) {
        serverPoisChanges++;
    }

    @Test
    public void signedInItRunsInTheForegroundAndKeepsThePointsNearTheWalker() throws Exception {
        SMT.bus.register(this);
        openScreen(ApiServer.tokenFor("walker@example.org", "secret"));
        // Opening the screen with a valid token is expected to request DiscoverService;
        // Robolectric only records that request, so startService builds the service from the
        // recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DiscoverService.class.getName(), started.getComponent().getClassName());

        DiscoverService service = startService(started);
        assertEquals(app.getString(R.string.foreground_notification_title_discover),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Points come from the server asynchronously, so the check is polled through Host.waitFor;
        // Harbour gate, far from the walker, must be left out.
        assertTrue(Host.waitFor(() -> pointNames().contains("Main square clock")));
        assertFalse(pointNames().contains("Harbour gate"));
        assertTrue(serverPoisChanges > 0);
        // This cached answer has the same form that the refused-server test seeds by hand.
        assertTrue(app.getSharedPreferences("be_preferences", Context.MODE_PRIVATE)
                .getString("nearPois", "").contains("Main square clock"));

        // In Barcelona now: the next ask, five minutes on, brings the points there.
        walkTo(41.3871, 2.1701);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(Host.waitFor(() -> pointNames().contains("Harbour gate")));
    }

    @Test
    public void whenTheServerRefusesItUsesTheLastAnswer() throws Exception {
        // Seeds the cache with one point 0.0001 degrees, about 11 m, north of the walker, in the
        // JSON form stored under nearPois.
        app.getSharedPreferences("be_preferences", Context.MODE_PRIVATE).edit()
                .putString("nearPois", "[{\"id\":7,\"poi_lat\":40.4161,\"poi_lon\":-3.7035,\"poi_name\":\"Old bridge\"}]")
                .commit();
        // The token "expired" is refused by the stub server, so the cache is the only source for
        // Old bridge.
        Host.signIn("walker@example.org", "secret", "expired");
        startService(new Intent(app, DiscoverService.class));
        assertTrue(Host.waitFor(() -> pointNames().contains("Old bridge")));
    }

    @Test
    public void walkingNearAServerPointNotifiesAndSpeaksItOnceAndAShakeOpensIt() throws Exception {
        Sensor accelerometer = accelerometer();
        openScreen(ApiServer.tokenFor("walker@example.org", "secret"));
        startService(new Intent(app, DiscoverService.class));
        assertTrue(Host.waitFor(() -> pointNames().contains("Main square clock")));

        walkTo(40.4170, -3.7035);  // 11 m from the clock
        // The count is taken after the first approach; the next fix, 0.0001 degrees further west,
        // is still near the clock, and an unchanged count afterwards shows the point is not
        // notified twice.
        int shown = titlesWith("Main square clock");
        walkTo(40.4170, -3.7036);
        assertTrue(shown > 0);
        assertEquals(shown, titlesWith("Main square clock"));
        String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        // The spoken text opens with the distance to one decimal, 0.0001 degrees of latitude
        // giving 11.1 m, and ends with the name and description joined with no separator.
        assertTrue(spoken.startsWith(app.getString(R.string.sms_speak_near_poi_distance, "11.1")));
        assertTrue(spoken.endsWith("Main square clockThe clock that strikes the hours."));

        // An x acceleration of 30 m/s², about three times gravity, is what the test expects the
        // service to treat as a shake.
        shake(accelerometer);
        // The point screen is then built from the very intent the shake started, so that intent's
        // extras decide which point is shown.
        Intent opened = shadowOf(app).getNextStartedActivity();
        // As Android does at start, from the manifest: Picasso takes its context from it.
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        PointInfoActivity info = Robolectric.buildActivity(PointInfoActivity.class, opened).setup().get();
        assertTrue(Host.waitFor(() -> info.findViewById(R.id.activity_info_poi_title) != null));
        assertEquals("Main square clock", ((TextView) info.findViewById(R.id.activity_info_poi_title)).getText().toString());
    }

    @Test
    public void ownPointsAddedAreAnnouncedWithinTheMyPointsDistanceAndDeletedOnesAreNot() throws Exception {
        // With TalkBack and touch exploration on, the service's announcements appear as
        // accessibility events that announcements() reads.
        talkBack();
        openScreen(ApiServer.tokenFor("walker@example.org", "secret"));
        // A my-points distance of 50 m and a sound notification type are set before the service
        // starts.
        SMTApp.settings.setPreferences("50", Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_DISTANCE);
        SMTApp.settings.setPreferences("NOTIFICATIONS_MYPOINTS_TYPE_SOUND", Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_TYPE);
        startService(new Intent(app, DiscoverService.class));

        // Both 40 m from the walker: beyond the points distance (25 m), within the my-points one.
        Waypoint bench = new Waypoint("Bench", LAT + 0.00036, LON);
        bench.setDescription("In the shade.");
        Waypoint fountain = new Waypoint("Fountain", LAT - 0.00036, LON);
        SMT.storage.saveLocalPoint(bench);
        SMT.storage.saveLocalPoint(fountain);
        // Fountain is deleted before the walker's fix arrives, so it must be neither notified nor
        // announced, while Bench, added and kept, is both.
        SMT.storage.deleteMyPois(Collections.singletonList(fountain));
        walkTo(LAT, LON);

        assertTrue(titlesWith("Bench") > 0);
        assertEquals(0, titlesWith("Fountain"));
        // The chime comes from the sound type chosen above; the spoken announcement follows later,
        // hence the 1500 ms idle before it is checked.
        assertTrue(chimed(R.raw.next_mypoint_sound));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(announcements().contains("BenchIn the shade."));
    }

    @Test
    public void aBeaconInRangeIsSpokenNotifiedAndOpensItsPointOnTapOrShake() throws Exception {
        Sensor accelerometer = accelerometer();
        BluetoothAdapter bluetooth = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // The scan returns one iBeacon advertisement with major 1 and minor 2, received at -60
        // dBm, which the test expects to resolve to the Market hall point, id 1002.
        shadowOf(bluetooth.getBluetoothLeScanner()).addScanResult(iBeacon(bluetooth, 1, 2, -60));
        talkBack();
        openScreen(ApiServer.tokenFor("walker@example.org", "secret"));
        startService(new Intent(app, DiscoverService.class));

        // At least two notifications must carry the name, and none may lack a title, which
        // titles() would render as "null".
        assertTrue(Host.waitFor(() -> titlesWith("Market hall") >= 2));
        assertFalse(titles().toString().contains("null"));
        assertTrue(announcements().contains("Market hall. Pulsa o agita para saber más. Covered market with many stalls."));
        assertEquals(1002, SMT.bus.getStickyEvent(SMTBus.SMTNearPoiEvent.class).nearPoi.getId());

        // Clears the activities started so far, so assertOpensPointInfo sees only the one started
        // by the tap.
        shadowOf(app).clearNextStartedActivities();
        notification("Market hall").contentIntent.send();
        assertOpensPointInfo(1002);

        shake(accelerometer);
        assertOpensPointInfo(1002);

        // Once the service has ended, a shake opens nothing.
        controller.destroy();
        // Set to null so that tearDown does not destroy the service a second time.
        controller = null;
        shake(accelerometer);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void itWaitsWithoutSpinningBesideTheGnssNotificationAndStopEndsIt() throws Exception {
        Host.signIn("walker@example.org", "secret", "expired");
        ServiceController<GNSSBluetoothService> gnss =
                Robolectric.buildService(GNSSBluetoothService.class).create().startCommand(0, 1);
        // Threads alive before the start are remembered, so the worker found below belongs to this
        // service and not to an earlier test.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        DiscoverService service = startService(new Intent(app, DiscoverService.class));
        Thread worker = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // IntentService names its worker thread "IntentService[" plus the service name, which
            // is how this thread is picked out.
            if (t.getName().equals("IntentService[DiscoverService]") && !before.contains(t)) worker = t;
        }
        Thread discovering = worker;
        // WAITING rather than RUNNABLE shows that the worker blocks while idle instead of looping;
        // the two notifications are the GNSS one and this service's foreground one.
        assertTrue(Host.waitFor(() -> discovering.getState() == Thread.State.WAITING));
        assertEquals(2, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // The first action of the foreground notification is the stop action; once the main looper
        // has run it, the service must have stopped itself, and after destroy its worker must end
        // within 2 s.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        controller = null;
        discovering.join(2000);
        assertFalse(discovering.isAlive());
        gnss.destroy();
    }

    @Test
    public void withoutLocationPermissionStopStillEndsIt() throws Exception {
        // Follows the same stop path, with the location permission refused.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.signIn("walker@example.org", "secret", "expired");
        DiscoverService service = startService(new Intent(app, DiscoverService.class));
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        controller = null;
    }

    /**
     * Signs in with the given token and opens the settings help screen, then waits until storage
     * exists and the screen's back button is laid out.
     */
    private void openScreen(String token) throws Exception {
        Host.signIn("walker@example.org", "secret", token);
        screen = Robolectric.buildActivity(SettingsNotificationsHelpActivity.class).setup();
        assertTrue(Host.waitFor(() -> SMT.storage != null
                && screen.get().findViewById(R.id.activity_settings_notifications_help_back_button) != null));
    }

    /**
     * Creates the service and delivers one start command, returning only once the foreground
     * notification is posted; controller is kept for tearDown.
     */
    private DiscoverService startService(Intent intent) throws Exception {
        controller = Robolectric.buildService(DiscoverService.class, intent).create().startCommand(0, 1);
        DiscoverService service = controller.get();
        assertTrue(Host.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null));
        return service;
    }

    /**
     * Registers a new accelerometer with the sensor shadow; the tests that shake call this before
     * starting the service.
     */
    private Sensor accelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        return accelerometer;
    }

    private void shake(Sensor accelerometer) {
        // Sends the reading to every registered listener, then idles the main looper so that
        // anything the shake posted has run.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{30, 0, 0}).build());
        shadowOf(getMainLooper()).idle();
    }

    private void walkTo(double lat, double lon) {
        // Feeds the fix to the location listeners and idles the main looper, so that work posted
        // there has run before the test checks.
        shadowOf(locations).simulateLocation(fix(lat, lon));
        shadowOf(getMainLooper()).idle();
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static List<String> pointNames() {
        List<String> names = new ArrayList<>();
        // Reads the names of the server points currently held by SMTApp.selection.
        for (Poi poi : SMTApp.selection.getServer_pois()) names.add(poi.getName());
        return names;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // String.valueOf turns a missing title into "null", which one test checks for.
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    private int titlesWith(String name) {
        int count = 0;
        for (String title : titles()) if (title.contains(name)) count++;
        return count;
    }

    private Notification notification(String title) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Only a notification with exactly this title and a tap intent qualifies; if none
            // matches, the test fails.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))) && n.contentIntent != null) return n;
        }
        throw new AssertionError("no notification " + title);
    }

    private void assertOpensPointInfo(int id) {
        // Idles first so that an activity start posted to the main looper has happened; -1 marks a
        // missing nearPoi extra.
        shadowOf(getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PointInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getIntExtra("nearPoi", -1));
    }

    /** TalkBack on, as a blind walker has it. */
    private void talkBack() {
        AccessibilityManager accessibility = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(accessibility).setEnabled(true);
        shadowOf(accessibility).setTouchExplorationEnabled(true);
    }

    private List<String> announcements() {
        List<String> said = new ArrayList<>();
        for (AccessibilityEvent e : shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).getSentAccessibilityEvents()) {
            // Keeps only announcement events, and from each only its first text.
            if (e.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) said.add(e.getText().get(0).toString());
        }
        return said;
    }

    private static boolean chimed(int sound) throws Exception {
        // The SoundPool sits in a private static field of SMTSounds and is reached by reflection,
        // so that its shadow can tell whether the resource was played.
        Field pool = SMTSounds.class.getDeclaredField("pool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(sound);
    }

    /** An iBeacon advertisement: flags, then Apple's (76) data with the UUID, major, minor and power. */
    private static ScanResult iBeacon(BluetoothAdapter bluetooth, int major, int minor, int rssi) {
        ByteBuffer record = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        UUID uuid = UUID.fromString("FE201873-6791-5254-5250-316462130390");
        record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        record.putShort((short) major).putShort((short) minor).put((byte) -59);
        return new ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record.array()), rssi, 0);
    }
}
