/*
 * Robolectric tests of the Bluetooth GNSS receiver link, where the receiver is a bonded shadow
 * device and send writes NMEA text into the input of its shadow RFCOMM socket for the manager's
 * reader thread to pick up. Tests drive the link through the settings screens, the home and map
 * screens, or manager.start directly. They then check the manager's state, saved preferences, the
 * foreground service's notification, the fixes the router or route recorder gets, and publishing
 * as the GPS test provider. The manager outlives each test, so tearDown stops any link left
 * running.
 */
package es.zalrolia.gnss.bt.device;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.startapp.smtrail.Host;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTService;
import com.startapp.smtrail.SMTServiceStatus.Status;
import com.startapp.smtrail.activity.MainActivity;
import com.startapp.smtrail.activity.MapActivity;
import com.startapp.smtrail.activity.SettingsActivity;
import com.startapp.smtrail.activity.SettingsBluetoothActivity;
import com.startapp.smtrail.core.SMTRouterListener;
import com.startapp.smtrail.core.routers.SMTRouter;

import org.caltelin.gpx.beans.Waypoint;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
public class GNSSBluetoothTest {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // 48°07.038' N 11°31.000' E at 22.4 knots, course 84.4.
    private static final String RMC = "GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W";
    /**
     * Degrees and decimal minutes as decimal degrees: 4807.038 is 48 plus 7.038/60 ≈ 48.1173, and
     * 01131.000 is 11 plus 31/60 ≈ 11.5167.
     */
    private static final double LAT = 48 + 7.038 / 60, LON = 11 + 31.0 / 60;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The instance GNSSBluetoothManager.getInstance returns; the screen tests wait on this same
     * object after a screen connects, so screens are expected to start it too.
     */
    private final GNSSBluetoothManager manager = GNSSBluetoothManager.getInstance();
    private BluetoothDevice receiver;

    @Before
    public void setUp() {
        Host.signIn("walker@example.org", "secret", "token");
        // One bonded device with a fixed address and the name the picker and notification
        // assertions look for.
        receiver = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(receiver).setName("GNSS receiver");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(receiver));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // Stops only a link that is started or still being made; a link left running would carry
        // its reader and state into the next test.
        if (manager.isStarted() || manager.isStarting()) {
            manager.stop();
        }
    }

    /** What the receiver sends, in one read: each body as a whole NMEA sentence with its checksum. */
    private void send(String... bodies) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String body : bodies) {
            // NMEA checksum: XOR of every character between $ and *, written as two upper-case hex
            // digits; for the body "A" the sum is 0x41 and the line is $A*41 followed by CR LF.
            int sum = 0;
            for (char c : body.toCharArray()) {
                sum ^= c;
            }
            text.append(String.format("$%s*%02X\r\n", body, sum));
        }
        // Writes to the feeder of the socket this call returns for the receiver and port; the text
        // reaches the manager only if its reader holds that same socket, and all sentences go in
        // one write.
        OutputStream in = shadowOf(receiver.createRfcommSocketToServiceRecord(SERIAL_PORT)).getInputStreamFeeder();
        in.write(text.toString().getBytes("US-ASCII"));
        in.flush();
    }

    /** The receiver as chosen on an earlier day, for the screens that reconnect to it. */
    private void saveReceiver() {
        // The same keys the settings flow saves, so a screen that reconnects finds this address
        // and UUID; apply writes in the background but later reads of these preferences already
        // see the values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefs_last_device_address), receiver.getAddress())
                .putString(app.getString(R.string.prefs_last_device_uuid), SERIAL_PORT.toString())
                .apply();
    }

    /** Settings' receiver row, with the mock-location switch turned on first when asked. */
    private void chooseReceiverInSettings(boolean mock) throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> settings.findViewById(R.id.gnss_device) != null));
        if (mock) {
            settings.findViewById(R.id.gnss_mock).performClick();
        }
        // Tapping the receiver row must open the picker for a result with request code 3; the
        // result is delivered by hand below.
        settings.findViewById(R.id.gnss_device).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);

        Activity picker = Robolectric.buildActivity(SettingsBluetoothActivity.class, request.intent).setup().get();
        assertTrue(Host.waitFor(() -> picker.findViewById(R.id.bluetooth_devices) != null));
        ListView devices = picker.findViewById(R.id.bluetooth_devices);
        assertEquals("GNSS receiver", devices.getAdapter().getItem(0));
        devices.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        // Handing the picker's result code and intent back to settings completes the
        // startActivityForResult round trip; without it settings never learns the choice.
        shadowOf(settings).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void theReceiverChosenInSettingsIsSavedAndConnected() throws Exception {
        chooseReceiverInSettings(false);

        // The choice persists as the receiver's address and the UUID it was reached on, the two
        // values saveReceiver writes by hand for the reconnect tests.
        assertEquals(receiver.getAddress(), PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.prefs_last_device_address), null));
        assertEquals(SERIAL_PORT.toString(), PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.prefs_last_device_uuid), null));
        assertTrue(Host.waitFor(manager::isStarted));
        assertEquals("GNSS receiver", manager.getDeviceName());
    }

    @Test
    public void theHomeScreenReconnectsAndTheServiceNotifiesOnItsChannel() throws Exception {
        saveReceiver();
        Host.bindNavigationService();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.waitFor(manager::isStarted));

        Intent started = null;
        // The loop keeps the last started intent naming GNSSBluetoothService; the service is then
        // run from that intent so its start path is the one the app requested.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (GNSSBluetoothService.class.getName().equals(intent.getComponent().getClassName())) {
                started = intent;
            }
        }
        assertNotNull(started);
        ServiceController<GNSSBluetoothService> service =
                Robolectric.buildService(GNSSBluetoothService.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The notification must use a channel that has been created, since Android 8 and later
        // refuse to show it otherwise; its text is the receiver's name.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()));
        assertEquals("GNSS receiver", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        service.destroy();
        home.pause().stop();
    }

    @Test
    public void theLinkEndsWhenTheReceiverClosesIt() throws Exception {
        manager.start(app, receiver, SERIAL_PORT);
        assertTrue(Host.waitFor(manager::isStarted));

        // Closing the feeder ends the socket's input, so the reader's read sees end of stream and
        // the manager must report the link as no longer started.
        shadowOf(receiver.createRfcommSocketToServiceRecord(SERIAL_PORT)).getInputStreamFeeder().close();
        assertTrue(Host.waitFor(() -> !manager.isStarted()));
    }

    /** The threads reading a link, of this test or any other. */
    private static List<Thread> readers() {
        // Matched by class name, so any nested class called ReaderThread counts, including readers
        // left from earlier tests, which the callers wait on as well.
        List<Thread> readers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$ReaderThread")) {
                readers.add(thread);
            }
        }
        return readers;
    }

    @Test
    public void aSecondStartWhileConnectingLeavesNoReaderAfterStop() throws Exception {
        // A reader takes its socket under this lock: held here, the first link is still being made.
        synchronized (ShadowBluetoothDevice.class) {
            manager.start(app, receiver, SERIAL_PORT);
            // A second start while the first is still connecting; the test then requires that stop
            // leaves no reader of either attempt alive.
            manager.start(app, receiver, SERIAL_PORT);
        }
        assertTrue(Host.waitFor(manager::isStarted));

        List<Thread> readers = readers();
        manager.stop();
        for (Thread reader : readers) {
            // Up to 5 s each for a reader to end; any still alive fails the test.
            reader.join(5000);
            assertFalse(reader.isAlive());
        }
    }

    @Test
    public void aLinkStartedAgainOutlivesTheReaderOfTheStoppedOne() throws Exception {
        manager.start(app, receiver, SERIAL_PORT);
        assertTrue(Host.waitFor(manager::isStarted));
        List<Thread> oldReaders = readers();
        InputStream oldLink = receiver.createRfcommSocketToServiceRecord(SERIAL_PORT).getInputStream();

        // As on a device, the new link has a socket of its own, and the old reader's blocked read
        // ends only once the new link is up.
        ShadowBluetoothDevice.reset();
        synchronized (oldLink) {
            manager.stop();
            manager.start(app, receiver, SERIAL_PORT);
            assertTrue(Host.waitFor(manager::isStarted));
        }
        for (Thread reader : oldReaders) {
            reader.join(5000);
        }
        // Once the old readers have ended, the new link must still be up: the old reader finishing
        // must not mark the restarted link as stopped.
        assertTrue(manager.isStarted());
    }

    /** The receiver connected and the navigation service bound, after the start-up loads. */
    private SMTService connectedWithTheService() throws Exception {
        Host.appLoaded();
        manager.start(app, receiver, SERIAL_PORT);
        assertTrue(Host.waitFor(manager::isStarted));
        return Host.bindNavigationService();
    }

    /** A screen's router listener, for navigations started with no screen open. */
    private static final SMTRouterListener NO_SCREEN = (SMTRouterListener) Proxy.newProxyInstance(
            GNSSBluetoothTest.class.getClassLoader(), new Class<?>[]{SMTRouterListener.class}, (proxy, method, args) -> null);

    @Test
    public void fixesReachTheRouterDuringNavigationWithSpeedAndBearing() throws Exception {
        SMTService service = connectedWithTheService();
        service.startNorthNavigation(NO_SCREEN);
        SMTRouter router = service.getRouter();

        // GGA and RMC with no time, as before the first fix, and a sentence the parser does not
        // know, ahead of the RMC of the fix in the same read.
        send("GPGGA,,,,,,0,00,99.99,,,,,,", "GPRMC,,V,,,,,,,,,,N", "GPVTG,084.4,T,,M,022.4,N,041.5,K,A", RMC);
        // Only the final RMC carries a fix; since the wait ends at the first location the router
        // gets, the checks below also show the sentences before it gave none.
        assertTrue(Host.waitFor(() -> router.getLocation() != null));
        Location fix = router.getLocation();
        assertEquals(LAT, fix.getLatitude(), 1e-6);
        assertEquals(LON, fix.getLongitude(), 1e-6);
        // 22.4 knots at 0.514444 m/s per knot is about 11.52 m/s.
        assertEquals(22.4 * 0.514444, fix.getSpeed(), 1e-3);
        assertEquals(84.4, fix.getBearing(), 1e-3);
        // Walking faster than 1 m/s, the heading comes from the receiver's course.
        assertEquals(84, router.getCurrentBearing());

        service.stopNavigation();
    }

    @Test
    public void aGotoNavigationFedByTheReceiverEndsOnArrival() throws Exception {
        SMTService service = connectedWithTheService();
        // The goal is the point of the fix, LAT and LON, so the second RMC below lands on it.
        service.startGotoNavigation(new Waypoint("Bench", LAT, LON), NO_SCREEN);

        // About 70 m south of the point, then at it: arrival stops the router inside the receiver's loop.
        send("GPRMC,123519,A,4807.000,N,01131.000,E,002.0,000.0,230394,003.1,W");
        // 0.038 minutes of latitude is about 0.038 × 1852 m ≈ 70 m; this second fix, ten seconds
        // later, is exactly at the waypoint.
        send("GPRMC,123529,A,4807.038,N,01131.000,E,002.0,000.0,230394,003.1,W");
        assertTrue(Host.waitFor(() -> !service.isNavigating()));
        assertEquals(Status.IDLE, SMTApp.serviceStatus.getStatus());
    }

    @Test
    public void theRecordScreenReconnectsAndRecordsTheReceiversFixes() throws Exception {
        saveReceiver();
        Host.appLoaded();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class,
                new Intent(app, MapActivity.class).putExtra("record_route", true)).setup();
        MapActivity map = controller.get();
        assertTrue(Host.waitFor(manager::isStarted));
        GoogleMap[] shown = new GoogleMap[1];
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(m -> shown[0] = m);

        map.findViewById(R.id.btn_start_record).performClick();
        // A multi-constellation receiver talks as GN.
        send("GNRMC,123519,A,4807.038,N,01131.000,E,003.0,010.0,230394,003.1,W",
                "GNGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,");
        // The route is the polyline drawn last, and its last point must be the GN fix, so GN
        // talkers have to be handled like GP.
        assertTrue(Host.waitFor(() -> shown[0] != null && !shown[0].getPolylines().isEmpty()));
        List<LatLng> route = shown[0].getPolylines().get(shown[0].getPolylines().size() - 1).getPoints();
        assertEquals(LAT, route.get(route.size() - 1).latitude, 1e-5);
        assertEquals(LON, route.get(route.size() - 1).longitude, 1e-5);

        // Back from another screen (the naming one, say) with the receiver still on: its fixes are
        // recorded once each, and the device's own GPS fixes not at all.
        int recorded = route.size();
        // Leaves and re-enters the screen, as returning from another screen does, with the
        // receiver link left running.
        controller.pause().stop().restart().start().resume();
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(40.0);
        device.setLongitude(-3.0);
        device.setTime(System.currentTimeMillis());
        // A device GPS fix far from the route; if it were recorded the count or the last point
        // below would be wrong.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(device);
        send("GNRMC,123529,A,4808.000,N,01131.000,E,003.0,010.0,230394,003.1,W",
                "GNGGA,123529,4808.000,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,");
        assertTrue(Host.waitFor(() -> points(shown[0]).size() >= 2 * recorded));
        // The wait only proves enough points arrived; the pause and main-looper idle let any extra
        // point land before the exact count is checked.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2 * recorded, points(shown[0]).size());
        // 4808.000 is 48 + 8/60 ≈ 48.1333, the second receiver fix, not the device's 40.
        assertEquals(48 + 8 / 60.0, points(shown[0]).get(2 * recorded - 1).latitude, 1e-5);

        controller.pause().stop().destroy();
    }

    /** The recorded route: the points of the polyline drawn last. */
    private static List<LatLng> points(GoogleMap map) {
        return map.getPolylines().get(map.getPolylines().size() - 1).getPoints();
    }

    /** The system side of the GPS test provider: a fix it accepts becomes the provider's location. */
    @Implements(LocationManager.class)
    public static class TestProvider extends ShadowLocationManager {
        @RealObject
        private LocationManager real;

        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            // System here is the nested reflector interface, not java.lang.System; its @Direct
            // method calls the framework's own setTestProviderLocation, bypassing this shadow
            // method so it does not call itself.
            reflector(System.class, real).setTestProviderLocation(provider, location);
            // The shadow then reports the same fix as a location, which is what makes
            // getLastKnownLocation return it.
            simulateLocation(location);
        }

        @ForType(LocationManager.class)
        interface System {
            @Direct
            void setTestProviderLocation(String provider, Location location);
        }
    }

    @Test
    @Config(shadows = TestProvider.class)
    public void withTheMockSwitchOnEachFixIsPublishedAsTheGpsTestProvider() throws Exception {
        chooseReceiverInSettings(true);
        assertTrue(Host.waitFor(manager::isStarted));

        send(RMC);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // With TestProvider installed, a fix the app publishes as the GPS test provider shows up
        // as the last known GPS location.
        assertTrue(Host.waitFor(() -> locations.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null));
        assertEquals(LAT, locations.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude(), 1e-6);
    }
}
