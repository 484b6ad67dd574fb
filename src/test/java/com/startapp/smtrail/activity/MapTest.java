/*
 * Robolectric tests of the map screen. Each test reaches the screen the way a user would: from the
 * home screen's Map button in browse mode, or from the add-route screen's record button in record
 * mode. The tests then check what the map draws and how its buttons behave. The shared setup signs
 * in, grants location permissions, turns on voice labels and gives the GPS provider a last known
 * position, and the where-am-I test expects the camera to centre on that position. The helpers
 * idle the main looper after each step so that posted callbacks run before anything is asserted.
 */
package com.startapp.smtrail.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.startapp.smtrail.Host;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.core.SMTTrail;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.model.Poi;
import com.startapp.smtrail.utils.SMTUtils;

import org.caltelin.gpx.beans.Waypoint;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * One START waypoint named Fountain plus a one-segment track of two points; the browse test
     * expects exactly one polyline of two points and Fountain as the first marker.
     */
    private static final String ROUTE_GPX = "<gpx><wpt lat=\"42.10\" lon=\"-8.60\"><name>Fountain</name><sym>START</sym></wpt>"
            + "<trk><name>Riverside</name><trkseg><trkpt lat=\"42.00\" lon=\"-8.70\"/><trkpt lat=\"42.20\" lon=\"-8.50\"/></trkseg></trk></gpx>";

    private Application app;
    private LocationManager locations;

    @Before
    public void signedInWithLocation() {
        app = RuntimeEnvironment.getApplication();
        Host.signIn("walker@example.org", "secret", "token");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Voice labels must be on for the where-am-I test to hear the address spoken.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_enable_voice_labels", true).commit();
        locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Latitude 42.24 is the value the where-am-I test expects the camera target to have.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(42.24, -8.72));
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        // Accuracy 5 and the current time are set on every location handed to the screens by these
        // tests.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** An SMTActivity, once KickOff's loads are done and its view (one with this id) is built. */
    private static <T extends Activity> T ready(Class<T> screen, Intent intent, int view) throws Exception {
        // setup() drives the activity through create, start, postCreate, resume and visible. The
        // wait then covers work that finishes later: SMT.storage being set and the given view
        // existing.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertTrue(Host.waitFor(() -> SMT.storage != null && activity.findViewById(view) != null));
        return activity;
    }

    private void move(double lat, double lon) {
        shadowOf(locations).simulateLocation(fix(lat, lon));
        // Idling delivers the listener callbacks posted by the simulated location before the
        // caller asserts anything.
        shadowOf(getMainLooper()).idle();
    }

    private static Intent started(Class<?> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Intents for other screens are taken off the queue and dropped, so a later call cannot
        // see them again.
        while (intent != null && !intent.getComponent().getClassName().equals(screen.getName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The assertion fails with the screen's name when the queue runs out without a match.
        assertNotNull(screen.getSimpleName() + " not started", intent);
        return intent;
    }

    private static GoogleMap mapOf(Activity screen) {
        shadowOf(getMainLooper()).idle();
        // A one-element array lets the lambda store the map, since a lambda can only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(m -> map[0] = m);
        // The second idle lets the async callback run; without it the method returns null.
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    private static DialogFragment popup(androidx.fragment.app.FragmentActivity screen) {
        shadowOf(getMainLooper()).idle();
        // Dialogs are found by the popup_bundle string used as the fragment tag.
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(screen.getString(R.string.popup_bundle));
    }

    /** Home's Map button: the one-time advice first, whose OK opens the map in browse mode. */
    private Intent mapIntentFromHome() throws Exception {
        Host.bindNavigationService();
        MainActivity home = ready(MainActivity.class, null, R.id.btn_map);
        // The home builds its view at once; its splash goes once this run's loads are done.
        assertTrue(Host.waitFor(() -> home.getWindow().getDecorView().getBackground() == null));
        home.findViewById(R.id.btn_map).performClick();
        popup(home).getView().findViewById(R.id.btn_ok).performClick();
        Intent intent = started(MapActivity.class);
        // The default of true means a missing extra also fails, so browse mode must be requested
        // explicitly.
        assertFalse(intent.getBooleanExtra("record_route", true));
        return intent;
    }

    private static MTrack route(SMTTrail trail) {
        // Id 7 and the title Riverside match the trail parsed with id "7". The other fields are
        // left at -1 or null.
        MTrack track = new MTrack(7, "Riverside", null, null, 1, 0, null, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, -1);
        track.setTrail(trail);
        return track;
    }

    @Test
    public void browseDrawsTheSelectedRouteOwnPointsGreenAndServerPointsAndRedrawsOnChanges() throws Exception {
        SMTTrail trail = SMTUtils.trailFromStream(new ByteArrayInputStream(ROUTE_GPX.getBytes()), "7");
        // The route is selected before the map opens, so the first draw already includes it.
        SMTApp.selection.setSelectedTrack(route(trail));
        Intent intent = mapIntentFromHome();
        // The own point is saved after the home screen has loaded and before the map is built, so
        // the map's first load picks it up.
        SMT.storage.saveLocalPoint(new Waypoint("Bench", 42.05, -8.65));

        MapActivity screen = ready(MapActivity.class, intent, R.id.btn_map_type);
        GoogleMap map = mapOf(screen);
        assertEquals(1, map.getPolylines().size());
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        // The camera is expected to fit the trail's bounds rather than the last known position.
        assertEquals(trail.getBounds(), map.getCamera().bounds);
        assertEquals("Fountain", map.getMarkers().get(0).getTitle());
        Marker own = map.getMarkers().get(1);
        assertEquals("Bench", own.getTitle());
        // Own points use the green hue, and markers are ordered with the route waypoint first and
        // the own point second.
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, own.getIcon().hue, 0);

        SMTApp.selection.setServer_pois(Collections.singletonList(
                new Poi(3, 42.15, -8.55, 0, null, null, null, null, null, null, 0, "Mill", "Old mill")));
        shadowOf(getMainLooper()).idle();
        Marker server = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals("Mill", server.getTitle());
        // A server point is the last marker added, and its null icon means it uses the default
        // marker rather than a coloured one.
        assertNull(server.getIcon());

        SMTApp.selection.setSelectedTrack(null);
        shadowOf(getMainLooper()).idle();
        assertTrue(map.getPolylines().isEmpty());
        // Clearing the selection removes the route's line and its waypoint marker, leaving Bench
        // and Mill.
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void whereAmICentresOnTheFixShowsAndSpeaksTheAddressAndTheButtonsRepeatAndHideIt() throws Exception {
        // Only create() runs at first so the geocoder can be given its answer before start and
        // resume ask it for the address.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, mapIntentFromHome()).create();
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, "Rua Nova 1");
        address.setAddressLine(1, "Vigo");
        // The geocoder is reached through reflection on the field named geocoder, and its shadow
        // returns this single two-line address.
        shadowOf((Geocoder) ReflectionHelpers.getField(controller.get(), "geocoder")).setFromLocation(Collections.singletonList(address));
        MapActivity screen = controller.start().postCreate(null).resume().visible().get();
        GoogleMap map = mapOf(screen);

        View card = screen.findViewById(R.id.card_my_position);
        TextView text = screen.findViewById(R.id.tv_my_position);
        // The two address lines are expected joined with a comma and a space.
        assertTrue(Host.waitFor(() -> card.getVisibility() == View.VISIBLE && text.getText().toString().equals("Rua Nova 1, Vigo")));
        assertEquals(42.24, map.getCamera().position.target.latitude, 1e-9);
        assertEquals(17, map.getCamera().position.zoom, 0);
        // Two seconds of looper time pass so that the delayed speech has run before its text is
        // checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(tts).getSpokenTextList().contains("Your position: Rua Nova 1, Vigo"));

        screen.findViewById(R.id.btn_close).performClick();
        assertEquals(View.GONE, card.getVisibility());
        // After the card is closed, the device moves, and the location button must recentre on the
        // new latitude 42.30 and show the card again.
        move(42.30, -8.80);
        screen.findViewById(R.id.btn_location).performClick();
        assertEquals(42.30, map.getCamera().position.target.latitude, 1e-9);
        assertTrue(Host.waitFor(() -> card.getVisibility() == View.VISIBLE));
    }

    @Test
    public void mapTypeSwitchesBetweenSatelliteAndNormal() throws Exception {
        MapActivity screen = ready(MapActivity.class, mapIntentFromHome(), R.id.btn_map_type);
        GoogleMap map = mapOf(screen);
        screen.findViewById(R.id.btn_map_type).performClick();
        // Each tap toggles the map type, starting from normal.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        screen.findViewById(R.id.btn_map_type).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    /** AddRouteActivity's record button: the map in record mode, with the record controls. */
    private MapActivity recordScreen() throws Exception {
        AddRouteActivity add = ready(AddRouteActivity.class, null, R.id.add_route_record);
        add.findViewById(R.id.add_route_record).performClick();
        // The add-route screen finishes itself as it hands over to the map.
        assertTrue(add.isFinishing());
        Intent intent = started(MapActivity.class);
        // Here the default is false, so the extra must be explicitly true for record mode.
        assertTrue(intent.getBooleanExtra("record_route", false));
        MapActivity screen = ready(MapActivity.class, intent, R.id.btn_map_type);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.record_route_options).getVisibility());
        return screen;
    }

    @Test
    public void recordedRouteIsNamedSavedAndOpensFromTheRoutesListAsTheUsersOwn() throws Exception {
        // The recorded-routes folders must exist before saving, because the save writes its GPX
        // file into SMT.subFolderRecorded.
        SMTUtils.createTracksFolders(app);
        MapActivity screen = recordScreen();
        GoogleMap map = mapOf(screen);
        screen.findViewById(R.id.btn_start_record).performClick();
        move(42.00, -8.70);
        move(42.01, -8.71);
        // The recording is the last polyline, and it grows by one point for each simulated
        // location.
        assertEquals(2, map.getPolylines().get(map.getPolylines().size() - 1).getPoints().size());
        screen.findViewById(R.id.btn_cancel_record).performClick();
        // Cancelling removes the recorded line entirely.
        assertTrue(map.getPolylines().isEmpty());

        screen.findViewById(R.id.btn_start_record).performClick();
        for (int i = 0; i < 3; i++) {
            // Three locations at latitudes 42.00, 42.01 and 42.02 give the three track points
            // checked at the end.
            move(42.00 + i / 100.0, -8.70);
        }
        screen.findViewById(R.id.btn_save_record).performClick();
        Intent edit = started(EditRouteActivity.class);
        EditRouteActivity naming = ready(EditRouteActivity.class, edit, R.id.save_button);
        ((TextView) naming.findViewById(R.id.name)).setText("Morning walk");
        naming.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(naming).getResultCode());
        // The naming screen's OK result is handed back to the map by hand, and the map then
        // finishes.
        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        // The file, as shared with other apps, names the route as the user typed it.
        assertEquals("Morning walk", SMTUtils.trailFromFile(new File(SMT.subFolderRecorded, "Morning walk.gpx").getPath()).getName());

        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        RecyclerView list = routes.findViewById(R.id.rv_routes);
        View[] row = new View[1];
        // Each poll measures and lays out the list again so rows loaded after the first pass get
        // views, and stops once a row titled Morning walk exists.
        assertTrue(Host.waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.item_route_title);
                if (title.getText().toString().equals("Morning walk")) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        }));
        assertEquals(View.VISIBLE, row[0].findViewById(R.id.item_route_personal).getVisibility());
        row[0].findViewById(R.id.item_route_title).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        started(RouteOptionsActivity.class);
        MTrack opened = SMTApp.selection.getSelectedTrail_provisional();
        assertEquals("Morning walk", opened.getTitle());
        // The opened route keeps all three recorded points.
        assertEquals(3, opened.getTrail().getTrackPoints().size());
    }

    @Test
    public void receiverFixesBeforeStartAreNotRecordedSoSaveShowsTheErrorAndBackWhileRecordingAsksFirst() throws Exception {
        MapActivity screen = recordScreen();
        // What the Bluetooth receiver's location provider hands the map for each fix.
        screen.onGPSBTLocationUpdate(fix(42.00, -8.70));
        screen.findViewById(R.id.btn_start_record).performClick();
        screen.findViewById(R.id.btn_save_record).performClick();
        DialogFragment error = popup(screen);
        assertEquals(screen.getString(R.string.route_record_error_no_points),
                ((TextView) error.getView().findViewById(R.id.error_description)).getText().toString());
        error.getView().findViewById(R.id.error_ok).performClick();

        screen.onBackPressed();
        // While recording, back only asks for confirmation; the screen finishes after confirm_yes.
        assertFalse(screen.isFinishing());
        popup(screen).getView().findViewById(R.id.confirm_yes).performClick();
        assertTrue(screen.isFinishing());
    }
}
