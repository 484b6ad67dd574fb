/*
 * Robolectric tests of the points screens, reached from the home screen's Points button. Setup
 * signs in with a token from ApiServer, saves two own points, reports DiscoverService as running
 * and stores a last location with the server's points near it, as that service would. Each test
 * then opens screens through taps. It reads the list rows as "title distance mine|online" strings
 * and compares them with ALL or a variation of it. Every screen opened goes through open(), which
 * keeps its controller so resume() can bring it back and closeScreens() can destroy it.
 */
package com.startapp.smtrail.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.startapp.smtrail.Host;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.api.Api;
import com.startapp.smtrail.api.LocTemp;
import com.startapp.smtrail.events.ChangeServerPoisEvent;
import com.startapp.smtrail.model.Poi;
import com.startapp.smtrail.service.DiscoverService;
import com.startapp.smtrail.utils.SMTNotificationManager;

import org.caltelin.gpx.beans.Waypoint;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The points jobs, from the home screen's Points button. The replacement server's points near the
 * user are handed on as DiscoverService does: SMTApp.selection and ChangeServerPoisEvent.
 */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    /** Where the user stands: the server's points near them and the user's own, by distance. */
    private static final List<String> ALL = Arrays.asList("Main square clock 28 m online", "Fuente 111 m mine",
            "Market hall 338 m online", "Steep stairs 901 m online", "Arco 1.1 km mine");

    /**
     * A row's distance is measured from the last location. Fuente sits 0.001° of latitude north of
     * it, about 111 m, and Arco 0.01° north, about 1.1 km.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every screen opened, in order, including home. resume() finds screens here by
     * identity.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();
    private MainActivity home;
    /**
     * The intent of the last screen opened by next(), kept so its result can be fed back to the
     * screen that started it.
     */
    private Intent started;
    private String token;

    @Before
    public void signInAndOpenHome() throws Exception {
        // The token comes from ApiServer so that listPois calls made with it are accepted.
        token = ApiServer.tokenFor("walker@example.org", "secret");
        Host.signIn("walker@example.org", "secret", token);
        Host.bindNavigationService();
        // As Android does at start, from the manifest: Picasso takes its context from it.
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        home = open(MainActivity.class, null);
        assertTrue(Host.waitFor(() -> SMT.storage != null && home.findViewById(R.id.btn_points) != null));
        SMT.storage.saveLocalPoint(new Waypoint("Fuente", 40.4178f, -3.7038f));
        SMT.storage.saveLocalPoint(new Waypoint("Arco", 40.4268f, -3.7038f));
        // DiscoverService runs, knows where the user is and has the server's points near them.
        ActivityManager.RunningServiceInfo discover = new ActivityManager.RunningServiceInfo();
        discover.service = new ComponentName(app, DiscoverService.class);
        // The shadow's running-services list holds only DiscoverService, which the app can check
        // before using the server points.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(discover));
        SMTApp.selection.setLastLocation(at(40.4168, -3.7038));
        SMTApp.selection.setServer_pois(nearby(40.4168, -3.7038));
    }

    /** The replacement server's points near there, asked for as DiscoverService asks. */
    private List<Poi> nearby(double lat, double lon) throws Exception {
        // Runs the call synchronously with a Bearer header and returns the decoded body, which is
        // null if the response is not a success.
        return Api.service.listPois("Bearer " + token, new LocTemp(lat, lon)).execute().body();
    }

    @After
    public void closeScreens() {
        // Destroying every kept controller stops screens from one test outliving it.
        for (ActivityController<?> c : open) c.pause().stop().destroy();
    }

    @Test
    public void listShowsOwnAndNearPointsByDistanceAndRefreshesWhenServerPointsChange() throws Exception {
        Activity points = openPoints();
        assertEquals(ALL, rows(points));

        // The server points move to another city while the last location stays put, so the single
        // far point is listed last at 506.4 km. A refresh happens only after the change event is
        // posted.
        SMTApp.selection.setServer_pois(nearby(41.3870, 2.1700));
        SMT.bus.post(new ChangeServerPoisEvent(true));
        assertEquals(Arrays.asList("Fuente 111 m mine", "Arco 1.1 km mine", "Harbour gate 506.4 km online"), rows(points));
    }

    @Test
    public void withNoFixTheListShowsEveryPointWithItsMarkAndNoDistance() {
        SMTApp.selection.setLastLocation(null);
        // With no location every distance reads "-". The expected order lists the server points
        // before the user's own, in the order stored.
        assertEquals(Arrays.asList("Main square clock - online", "Market hall - online", "Steep stairs - online",
                "Fuente - mine", "Arco - mine"), rows(openPoints()));
    }

    @Test
    public void filtersSortByNameHideNearPointsAndRestore() {
        Activity points = openPoints();
        // check_near_points hides the server points. Option index 1 of the order popup is the
        // second sort, shown as r_sort_2.
        FragmentActivity filters = (FragmentActivity) next(points, FilterPointsActivity.class, R.id.filters_button);
        filters.findViewById(R.id.check_near_points).performClick();
        filters.findViewById(R.id.filter_order).performClick();
        shadowOf(getMainLooper()).idle();
        DialogFragment popup = (DialogFragment) filters.getSupportFragmentManager().findFragmentByTag(filters.getString(R.string.popup_bundle));
        rowsOf(popup.getDialog().findViewById(R.id.rv_options)).get(1).performClick();
        assertEquals(filters.getString(R.string.r_sort_2), ((TextView) filters.findViewById(R.id.filter_order_text)).getText().toString());

        resume(points);
        // With only own points left, the list is sorted by name, so Arco comes before Fuente.
        assertEquals(Arrays.asList("Arco 1.1 km mine", "Fuente 111 m mine"), rows(points));

        // Restore resets the filters, and the full distance-sorted list returns once the points
        // screen resumes.
        filters.findViewById(R.id.restore_button).performClick();
        resume(points);
        assertEquals(ALL, rows(points));
    }

    @Test
    public void searchNarrowsTheListByNameAndKeepsItOnRefresh() {
        Activity points = openPoints();
        ((EditText) points.findViewById(R.id.search)).setText("arc");
        // Lowercase "arc" matches Arco, so the search ignores case.
        assertEquals(Collections.singletonList("Arco 1.1 km mine"), rows(points));

        SMT.bus.post(new ChangeServerPoisEvent(true));
        // A refresh triggered by the change event keeps the typed search.
        assertEquals(Collections.singletonList("Arco 1.1 km mine"), rows(points));
    }

    @Test
    public void addPointPrefilledFromTheLastFixIsSavedAndListed() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, at(40.4169, -3.7039));
        Activity points = openPoints();
        Activity edit = next(points, EditPointActivity.class, R.id.add_button);
        // The fields are expected to match SMT.COORD_FORMAT applied to the float form of the
        // coordinates.
        assertEquals(SMT.COORD_FORMAT.format(40.4169f), text(edit, R.id.latitude));
        assertEquals(SMT.COORD_FORMAT.format(-3.7039f), text(edit, R.id.longitude));

        ((EditText) edit.findViewById(R.id.name)).setText("Banco");
        edit.findViewById(R.id.save_button).performClick();
        assertTrue(edit.isFinishing());
        resume(points);
        // 0.0001° north and west of the last location: about 11.1 m of latitude and 8.5 m of
        // longitude at 40.4°, which is about 14 m, so the new point comes first.
        assertEquals("Banco 14 m mine", rows(points).get(0));
    }

    @Test
    public void addPointRefusesAnEmptyNameAndUnreadableCoordinates() {
        Activity points = openPoints();
        Activity edit = next(points, EditPointActivity.class, R.id.add_button);
        edit.findViewById(R.id.save_button).performClick();
        // With the name empty, the save is refused with the invalid_data toast.
        assertEquals(edit.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.name)).setText("Banco");
        ((EditText) edit.findViewById(R.id.latitude)).setText("north");
        edit.findViewById(R.id.save_button).performClick();
        assertFalse(edit.isFinishing());
        // A latitude that cannot be parsed also blocks the save; storage still holds only the two
        // points from setup.
        assertEquals(2, SMT.storage.getLocalPois().size());
    }

    @Test
    public void navigateReturnsHomeWithThePointSelectedToStartNavigating() {
        Activity points = openPoints();
        Activity options = openOptions(points, 0);
        options.findViewById(R.id.option_navigate).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        // The options screen's OK result goes back to the points screen with the intent that
        // opened it. That makes the points screen finish with NAVIGATING set to start_navigating.
        shadowOf(points).receiveResult(started, Activity.RESULT_OK, null);

        assertTrue(points.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(points).getResultCode());
        assertEquals("start_navigating", shadowOf(points).getResultIntent().getStringExtra("NAVIGATING"));
        // Row 0, the nearest point, becomes the selected point.
        assertEquals("Main square clock", SMTApp.selection.getSelectedPoint().getName());
    }

    @Test
    public void deleteIsOfferedForOwnPointsOnlyAndRemovesThePoint() {
        Activity points = openPoints();
        Activity online = openOptions(points, 0);
        // Row 0 is a server point, so delete is hidden there.
        assertEquals(View.GONE, online.findViewById(R.id.option_delete).getVisibility());
        online.findViewById(R.id.activity_settings_notifications_back_button).performClick();

        Activity mine = openOptions(points, 1);
        mine.findViewById(R.id.option_delete).performClick();
        assertTrue(mine.isFinishing());
        resume(points);
        List<String> left = new ArrayList<>(ALL);
        left.remove("Fuente 111 m mine");
        // Row 1 is Fuente, the first own point, and only it disappears.
        assertEquals(left, rows(points));
    }

    @Test
    public void infoShowsThePointAndOffersEditAndDeleteForOwnPointsOnly() {
        Activity points = openPoints();
        Activity info = next(openOptions(points, 0), PointInfoActivity.class, R.id.option_info);
        assertEquals("Main square clock", text(info, R.id.activity_info_poi_title));
        assertEquals("The clock that strikes the hours.", text(info, R.id.activity_info_poi_desc));
        // The expected coordinates are formatted with the default locale to three decimals, the
        // same way the info screen formats them.
        assertEquals(String.format("%.3f %.3f", 40.417, -3.704),
                text(info, R.id.activity_info_poi_latitude) + " " + text(info, R.id.activity_info_poi_longitude));
        assertEquals("28 m", text(info, R.id.distance_to_point) + " " + text(info, R.id.distance_to_point_unit));
        assertEquals(View.GONE, info.findViewById(R.id.btn_edit).getVisibility());

        Activity mineInfo = next(openOptions(points, 1), PointInfoActivity.class, R.id.option_info);
        assertEquals(View.VISIBLE, mineInfo.findViewById(R.id.btn_edit).getVisibility());
        mineInfo.findViewById(R.id.btn_trash).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(mineInfo).getResultCode());
        // Trash on an own point's info screen deletes it, leaving one of the two own points.
        assertEquals(1, SMT.storage.getLocalPois().size());
    }

    @Test
    public void editChangesThatPointAndNoOther() {
        Activity points = openPoints();
        Activity info = next(openOptions(points, 1), PointInfoActivity.class, R.id.option_info);
        Activity edit = next(info, EditPointActivity.class, R.id.btn_edit);
        assertEquals("Fuente", text(edit, R.id.name));
        ((EditText) edit.findViewById(R.id.name)).setText("Fuente vieja");
        edit.findViewById(R.id.save_button).performClick();
        assertTrue(edit.isFinishing());

        resume(points);
        List<String> edited = new ArrayList<>(ALL);
        // Index 1 of ALL is Fuente; only its title changes, and its distance and position in the
        // list stay the same.
        edited.set(1, "Fuente vieja 111 m mine");
        assertEquals(edited, rows(points));
    }

    @Test
    public void nearPointNotificationOpensThatPointsInfo() throws Exception {
        // The notification is built for the nearest server point, Main square clock.
        new SMTNotificationManager(app).createNearPoiNotification(nearby(40.4168, -3.7038).get(0));
        Notification near = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The pending intent's saved intent is opened directly, as tapping the notification would.
        Activity info = open(PointInfoActivity.class, shadowOf(near.contentIntent).getSavedIntent());
        assertEquals("Main square clock", text(info, R.id.activity_info_poi_title));
        // The point came from the server, so trash is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.btn_trash).getVisibility());
    }

    @Test
    public void deletingSeveralOwnPointsRemovesThemAll() {
        SMT.storage.saveLocalPoint(new Waypoint("Banco", 40.4169f, -3.7039f));
        // The waypoints passed in share only their names with the stored ones, and all three
        // stored points are still expected to go.
        SMT.storage.deleteMyPois(Arrays.asList(new Waypoint("Fuente", 0, 0), new Waypoint("Arco", 0, 0), new Waypoint("Banco", 0, 0)));
        assertTrue(SMT.storage.getLocalPois().isEmpty());
    }

    // --- the user's moves

    private Activity openPoints() {
        return next(home, PointsActivity.class, R.id.btn_points);
    }

    /** Taps the row at that position of the list: its options open. */
    private Activity openOptions(Activity points, int row) {
        // Row positions follow the list's current order, so index 0 is the nearest point.
        rowsOf(points.findViewById(R.id.rv_routes)).get(row).performClick();
        return next(points, PointOptionsActivity.class);
    }

    /** Taps that view: the screen it opens. */
    private Activity next(Activity from, Class<? extends Activity> screen, int click) {
        from.findViewById(click).performClick();
        return next(from, screen);
    }

    private Activity next(Activity from, Class<? extends Activity> screen) {
        // Throws a NullPointerException when the tap started no screen, and the assertion fails
        // when it started a different one.
        started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return open(screen, started);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() drives the new screen through create, start, postCreate, resume and visible.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        open.add(c);
        return c.get();
    }

    /** Back on that screen from the one opened over it. */
    private void resume(Activity screen) {
        // Walks the screen back to resumed through restart, as Android does when the screen over
        // it closes, so its onRestart and onResume code reloads the list.
        for (ActivityController<?> c : open) if (c.get() == screen) c.pause().stop().restart().start().resume();
    }

    // --- what the screens show

    private static List<String> rows(Activity points) {
        List<String> rows = new ArrayList<>();
        for (View row : rowsOf(points.findViewById(R.id.rv_routes))) {
            // The distance text is trimmed, and the personal marker's visibility decides between
            // mine and online.
            rows.add(text(row, R.id.item_point_title) + " " + text(row, R.id.item_point_distance).trim()
                    + (row.findViewById(R.id.item_point_personal).getVisibility() == View.VISIBLE ? " mine" : " online"));
        }
        return rows;
    }

    private static List<View> rowsOf(RecyclerView list) {
        // Idling first lets pending adapter updates land before the rows are read.
        shadowOf(getMainLooper()).idle();
        // An exact 480×2000 size makes the RecyclerView create views; only rows that fit in that
        // height become children and are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Unlike MapTest's location helper, this one sets no accuracy.
        l.setTime(System.currentTimeMillis());
        return l;
    }

}
