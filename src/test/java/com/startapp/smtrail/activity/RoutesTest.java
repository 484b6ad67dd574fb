/*
 * Robolectric tests that reach the routes list through the home screen's Routes button, then drive
 * the filter, option, info, edit and add screens from it. They check the list's titles in order,
 * the icons on each row, the GPX files on disk and the track left in SMTApp.selection. Each test
 * starts signed in at home through the @Before method, so openRoutes must run before tap, filters
 * or backShowing, which all read the routes and routesScreen fields it sets. The helpers that find
 * a started screen empty the shadow's started-intent queue as they search it. toRoutes and
 * toOptions are kept so that results can be handed back by hand with receiveResult.
 */
package com.startapp.smtrail.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.startapp.smtrail.Host;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTService;
import com.startapp.smtrail.popup.DescriptionPopup;
import com.startapp.smtrail.sync.SMTSyncAuthenticator;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.view.ProfileView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPath;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The routes jobs, from the home screen's Routes button, against the replacement server: sponsor 1
 * has "Old town walk" and "Park loop", sponsor 2 "River trail".
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    /**
     * A two-point track named "Stairs", at elevations 600 and 610. It is written as the file of
     * every own route and served as the imported document, which is why those tests expect two
     * track points and, after an import, the title "Stairs". The flat-profile test swaps 610 for
     * 600 so that both points share one elevation.
     */
    private static final String OWN_GPX = "<gpx><trk><name>Stairs</name><trkseg>"
            + "<trkpt lat=\"40.0\" lon=\"-3.5\"><ele>600</ele></trkpt>"
            + "<trkpt lat=\"40.001\" lon=\"-3.5\"><ele>610</ele></trkpt></trkseg></trk></gpx>";

    /**
     * Used to save local tracks, to reach the AccountManager and to register the imported content
     * URI.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The signed-in account; some tests later expire its token or remove it.
     */
    private Account account;
    /**
     * Bound in setup so the navigation test can poll isNavigating.
     */
    private SMTService service;
    private MainActivity home;
    /**
     * The intent home started for the routes screen, kept so home can later receive the routes
     * screen's result.
     */
    private Intent toRoutes;
    /**
     * Kept as a controller so backShowing can pause and resume the same routes screen.
     */
    private ActivityController<RoutesActivity> routesScreen;
    private RoutesActivity routes;
    /**
     * The intent the routes screen started for the last tapped route's options, handed back in
     * receiveResult.
     */
    private Intent toOptions;

    @Before
    public void signedInAtHome() throws Exception {
        ApiServer.startOnce();
        // Android creates the manifest's providers at start; Robolectric only when asked.
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        // Signs in with the token the ApiServer issues for these credentials, so requests that
        // need the account's token are accepted until a test replaces it.
        account = Host.signIn("walker@example.org", "secret", ApiServer.tokenFor("walker@example.org", "secret"));
        service = Host.bindNavigationService();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Storage and the home view's Routes button appear only after start-up work, so clicking
        // any earlier would find no button.
        assertTrue(Host.waitFor(() -> SMT.storage != null && home.findViewById(R.id.btn_routes) != null));
    }

    /** A route recorded on the map: its GPX in the recorded folder and its row. */
    private void ownRoute(String title) throws Exception {
        // Both the GPX in the recorded folder and the saved local row are written, and together
        // they make the route show up with the personal icon.
        write(new File(SMT.subFolderRecorded, title + ".gpx"));
        SMTUtils.saveLocalTrack(title + ".gpx", "Mine", app);
    }

    /**
     * Always writes OWN_GPX, whatever the file is called, so a test that only needs a file to
     * exist under a given name also uses this.
     */
    private static void write(File file) throws Exception {
        // The stream is closed before the app reads the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(OWN_GPX.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void openRoutes(String... titles) throws Exception {
        // Clicks the real button, so the routes screen is opened by the intent home actually
        // builds rather than by one the test makes.
        home.findViewById(R.id.btn_routes).performClick();
        toRoutes = started(home, RoutesActivity.class);
        // setup runs create, start and resume; the titles are then awaited because the list fills
        // in after that.
        routesScreen = Robolectric.buildActivity(RoutesActivity.class, toRoutes).setup();
        routes = routesScreen.get();
        showing(titles);
    }

    /** Back on the list from another screen: it reloads and shows these titles. */
    private void backShowing(String... titles) throws Exception {
        // Pausing then resuming stands in for returning from another screen; the list reloads on
        // resume, so filter, edit and delete changes show only after this.
        routesScreen.pause().resume();
        showing(titles);
    }

    private void showing(String... titles) throws Exception {
        // The wait's result is ignored on purpose: the assertEquals that follows reports both
        // lists when they differ.
        Host.waitFor(() -> titles(routes.findViewById(R.id.rv_routes), R.id.item_route_title).equals(Arrays.asList(titles)));
        assertEquals(Arrays.asList(titles), titles(routes.findViewById(R.id.rv_routes), R.id.item_route_title));
    }

    private static List<String> titles(RecyclerView list, int titleId) {
        // Robolectric draws no frames, so the list is measured and laid out by hand to bind its
        // rows; 4000 px is tall enough here for every route to become a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        // Children come in display order, so the returned list keeps the order the user sees.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    private static View row(RecyclerView list, int titleId, String title) {
        // A title that is not shown gives index -1, getChildAt returns null, and the caller then
        // fails when it looks inside the row.
        return list.getChildAt(titles(list, titleId).indexOf(title));
    }

    private int icon(String title, int iconId) {
        // Returns the icon's visibility so tests can compare it with View.VISIBLE.
        return row(routes.findViewById(R.id.rv_routes), R.id.item_route_title, title).findViewById(iconId).getVisibility();
    }

    /** Taps the route; its options open once its trail is loaded. */
    private RouteOptionsActivity tap(String title) throws Exception {
        row(routes.findViewById(R.id.rv_routes), R.id.item_route_title, title).performClick();
        // Options open only once the route's trail is loaded, so this waits for the intent rather
        // than reading it straight after the click.
        toOptions = started(routes, RouteOptionsActivity.class);
        return Robolectric.buildActivity(RouteOptionsActivity.class, toOptions).setup().get();
    }

    private static Intent started(Activity from, Class<?> to) throws Exception {
        return started(from, to.getName());
    }

    /** The next screen or action started (the started list also holds permission requests). */
    private static Intent started(Activity from, String name) throws Exception {
        // A one-element array lets the lambda store the match it finds.
        Intent[] found = new Intent[1];
        assertTrue(Host.waitFor(() -> {
            // Each intent read here is removed from the queue; ones that do not match, such as
            // permission requests, are dropped, and the loop stops at the first match.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                // Matching by action or by component class name lets the same helper find an
                // explicit screen, a chooser or a document picker. && binds tighter than ||, so
                // the null check guards only the class-name comparison.
                if (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private static <T extends SMTActivity> T screen(Activity from, Class<T> type) throws Exception {
        // Builds the screen of the requested type from the intent the previous screen actually
        // started.
        T screen = Robolectric.buildActivity(type, started(from, type)).setup().get();
        // SMTActivity screens build their view once KickOff's loads are ready.
        assertTrue(Host.waitFor(() -> ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0));
        return screen;
    }

    private FilterRoutesActivity filters() throws Exception {
        // Opens the filter screen from the routes screen; filter choices reach the list only once
        // routes is resumed.
        routes.findViewById(R.id.filters_button).performClick();
        return screen(routes, FilterRoutesActivity.class);
    }

    private static void pickSponsor(FilterRoutesActivity filters, String name) {
        // Opens the sponsor checklist popup and taps the row carrying this sponsor's name.
        filters.findViewById(R.id.filter_sponsor).performClick();
        row(popup(filters).getView().findViewById(R.id.rv_options), R.id.item_check_list_title, name).performClick();
    }

    private static Fragment popup(FragmentActivity screen) {
        // Idling the main looper commits the popup's fragment transaction; without it
        // findFragmentByTag returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportFragmentManager().findFragmentByTag(screen.getString(R.string.popup_bundle));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listMergesServerDownloadedAndOwnRoutesByNameAndSearchNarrowsIt() throws Exception {
        ownRoute("Attic stairs");
        // A file in the server folder named after River trail marks that route as downloaded,
        // which the saved icon shows below.
        write(new File(SMT.subFolderServer, "river_trail.gpx"));

        // Own and server routes are merged into one list sorted by name, so the own route comes
        // first.
        openRoutes("Attic stairs", "Old town walk", "Park loop", "River trail");
        assertEquals(View.VISIBLE, icon("Attic stairs", R.id.item_route_personal));
        assertEquals(View.VISIBLE, icon("Park loop", R.id.item_route_online));
        assertEquals(View.VISIBLE, icon("River trail", R.id.item_route_saved));

        ((EditText) routes.findViewById(R.id.search)).setText("PARK");
        // The query is typed in capitals yet still matches "Park loop", so search ignores case.
        showing("Park loop");
    }

    @Test
    public void withTheServerRefusingThePickedSponsorsCachedRoutesShow() throws Exception {
        openRoutes("Old town walk", "Park loop", "River trail");
        // Replaces the account's token with one the server refuses, so requests made after this
        // fail.
        AccountManager.get(app).setAuthToken(account, SMTSyncAuthenticator.FULL_ACCESS_TOKEN_TYPE, "expired");

        pickSponsor(filters(), "Parks Department");
        // The two Parks Department routes still show, taken from what was stored while the server
        // still accepted the token.
        backShowing("Old town walk", "Park loop");
    }

    @Test
    public void withNoAccountLeftTheStoredSponsorsAndRoutesShow() throws Exception {
        openRoutes("Old town walk", "Park loop", "River trail");
        // Removing the account leaves no token at all; the second openRoutes clicks home again and
        // builds a fresh routes screen.
        AccountManager.get(app).removeAccountExplicitly(account);

        openRoutes("Old town walk", "Park loop", "River trail");
    }

    @Test
    public void filtersFollowMyRoutesSponsorsVisualPhysicalAndRestore() throws Exception {
        ownRoute("Attic stairs");
        openRoutes("Attic stairs", "Old town walk", "Park loop", "River trail");
        // The filter screen stays open for the whole test; each change is checked by resuming the
        // routes list.
        FilterRoutesActivity filters = filters();

        filters.findViewById(R.id.check_my_routes).performClick();
        // Unchecking My routes hides the own route.
        backShowing("Old town walk", "Park loop", "River trail");
        filters.findViewById(R.id.check_my_routes).performClick();
        filters.findViewById(R.id.check_sponsors).performClick();
        // Unchecking Sponsors leaves only the own route.
        backShowing("Attic stairs");
        filters.findViewById(R.id.check_sponsors).performClick();
        pickSponsor(filters, "Hiking Club");
        // Picking the Hiking Club sponsor keeps the own route plus River trail.
        backShowing("Attic stairs", "River trail");
        filters.findViewById(R.id.filter_visual_wrapper).performClick();
        // With the visual filter added to the sponsor choice, only River trail remains.
        backShowing("River trail");

        // Restore clears every filter, bringing back all four routes.
        filters.findViewById(R.id.restore_button).performClick();
        backShowing("Attic stairs", "Old town walk", "Park loop", "River trail");
        // The physical filter alone drops the own route.
        filters.findViewById(R.id.filter_physical_wrapper).performClick();
        backShowing("Old town walk", "Park loop", "River trail");
    }

    @Test
    public void anOpenedOnlineRouteIsNavigatedFromTheHomeScreen() throws Exception {
        // Granting location up front, background included, lets navigation start without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        openRoutes("Old town walk", "Park loop", "River trail");

        RouteOptionsActivity options = tap("Park loop");
        assertEquals("Park loop", text(options, R.id.route_name));
        // An online route that is not yet downloaded offers download but not share.
        assertEquals(View.VISIBLE, options.findViewById(R.id.option_download).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.option_share).getVisibility());
        options.findViewById(R.id.option_navigate).performClick();

        // Results are not passed between activities built separately, so each is handed on by
        // hand: from options to routes, then from routes to home with its result intent.
        shadowOf(routes).receiveResult(toOptions, shadowOf(options).getResultCode(), null);
        assertTrue(routes.isFinishing());
        shadowOf(home).receiveResult(toRoutes, shadowOf(routes).getResultCode(), shadowOf(routes).getResultIntent());
        assertTrue(Host.waitFor(() -> service.isNavigating()));
        // Navigation runs on Park loop's server trail, which has five points, not the two of
        // OWN_GPX.
        assertEquals(5, SMTApp.selection.getSelectedTrack().getTrail().getTrackPoints().size());
    }

    @Test
    public void aDownloadedRouteKeepsItsGpxShowsSavedAndOpensFromItsFile() throws Exception {
        openRoutes("Old town walk", "Park loop", "River trail");
        RouteOptionsActivity options = tap("Park loop");
        options.findViewById(R.id.option_download).performClick();
        // The download is named from the title in lower case with an underscore, like the River
        // trail file in the first test.
        assertTrue(new File(SMT.subFolderServer, "park_loop.gpx").isFile());
        assertEquals(View.GONE, options.findViewById(R.id.option_download).getVisibility());
        assertEquals(View.VISIBLE, options.findViewById(R.id.option_delete).getVisibility());
        // This back button id also closes the options screen.
        options.findViewById(R.id.activity_settings_notifications_back_button).performClick();

        backShowing("Old town walk", "Park loop", "River trail");
        // Awaited because the saved icon can update after the reload.
        assertTrue(Host.waitFor(() -> icon("Park loop", R.id.item_route_saved) == View.VISIBLE));
        tap("Park loop");
        // The trail's id is the file name, so the second tap loaded the route from the downloaded
        // file.
        assertEquals("park_loop.gpx", SMTApp.selection.getSelectedTrail_provisional().getTrail().getId());
    }

    @Test
    public void anOwnRouteOpensFromItsFileAgainAfterBackIsSharedAndDeleted() throws Exception {
        ownRoute("Attic stairs");
        openRoutes("Attic stairs", "Old town walk", "Park loop", "River trail");
        RouteOptionsActivity options = tap("Attic stairs");
        // Two points, the count in OWN_GPX, so the trail came from the recorded file.
        assertEquals(2, SMTApp.selection.getSelectedTrail_provisional().getTrail().getTrackPoints().size());
        assertEquals(View.GONE, options.findViewById(R.id.option_download).getVisibility());
        options.findViewById(R.id.activity_settings_notifications_back_button).performClick();

        // A second tap after back must load the route from its file again.
        options = tap("Attic stairs");
        options.findViewById(R.id.option_share).performClick();
        // Sharing goes through a chooser whose EXTRA_INTENT is the actual send intent.
        Intent send = started(options, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("Attic stairs.gpx"));

        options.findViewById(R.id.option_delete).performClick();
        // Deleting removes the GPX from the recorded folder, and the list then drops the row.
        assertFalse(new File(SMT.subFolderRecorded, "Attic stairs.gpx").exists());
        backShowing("Old town walk", "Park loop", "River trail");
    }

    @Test
    public void routeInfoShowsTheDetailsAndTheMideAndAccessibilityIconsOpenTheirPopups() throws Exception {
        openRoutes("Old town walk", "Park loop", "River trail");
        RouteOptionsActivity options = tap("Park loop");
        options.findViewById(R.id.option_info).performClick();
        // Waits until the info screen has built its view before reading it.
        RouteInfoActivity info = screen(options, RouteInfoActivity.class);

        assertEquals("Park loop", text(info, R.id.activity_stats_title));
        assertTrue(text(info, R.id.activity_stats_desc).startsWith("A flat loop around the big park."));
        // The distance text and its unit are shown in separate views.
        assertEquals("1.2", text(info, R.id.activity_stats_trail_distance));
        assertEquals("km", text(info, R.id.activity_stats_trail_distance_units));
        assertEquals("665", text(info, R.id.activity_stats_trail_max_altitude));
        assertEquals("660", text(info, R.id.activity_stats_trail_min_altitude));
        assertEquals("Parks Department", text(info, R.id.tv_sponsor));
        assertEquals("Level 1", text(info, R.id.tv_mide_severity));

        info.findViewById(R.id.iv_mide_severity).performClick();
        // popup idles the looper first, so the fragment the tap adds can be found.
        assertTrue(popup(info) instanceof DescriptionPopup);
        info.findViewById(R.id.iv_access_blind).performClick();
        // The blind-access icon opens a description popup titled with the title_filter_2_0 string.
        assertEquals(info.getString(R.string.title_filter_2_0),
                ((TextView) popup(info).getView().findViewById(R.id.description_title)).getText().toString());
    }

    @Test
    public void aFlatRoutesProfileRunsAlongTheFootOfTheView() throws Exception {
        // Written directly rather than through ownRoute because this file's content differs: both
        // points sit at elevation 600.
        try (FileOutputStream out = new FileOutputStream(new File(SMT.subFolderRecorded, "Level walk.gpx"))) {
            out.write(OWN_GPX.replace("610", "600").getBytes(StandardCharsets.UTF_8));
        }
        SMTUtils.saveLocalTrack("Level walk.gpx", "Mine", app);
        openRoutes("Level walk", "Old town walk", "Park loop", "River trail");
        RouteOptionsActivity options = tap("Level walk");
        options.findViewById(R.id.option_info).performClick();
        RouteInfoActivity info = screen(options, RouteInfoActivity.class);

        ProfileView profile = info.findViewById(R.id.activity_stats_profile);
        // Laid out by hand at 300 x 120 since nothing lays it out on screen.
        profile.layout(0, 0, 300, 120);
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888));
        profile.draw(canvas);
        // Robolectric's legacy canvas shadow records the paths drawn, and the first one's points
        // are read back.
        List<ShadowPath.Point> drawn = shadowOf(((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnPath(0)).getPoints();
        assertEquals(4, drawn.size());
        for (ShadowPath.Point point : drawn) {
            // With zero elevation range, every point must lie at y = 120, the view's full height,
            // so the line runs along its foot.
            assertEquals(120, point.getY(), 0);
        }
    }

    @Test
    public void editingARouteRenamesItAndItsFile() throws Exception {
        ownRoute("Attic stairs");
        openRoutes("Attic stairs", "Old town walk", "Park loop", "River trail");
        RouteOptionsActivity options = tap("Attic stairs");
        options.findViewById(R.id.option_info).performClick();
        RouteInfoActivity info = screen(options, RouteInfoActivity.class);
        info.findViewById(R.id.btn_edit).performClick();
        EditRouteActivity edit = screen(info, EditRouteActivity.class);
        // The edit screen starts from the route's current name.
        assertEquals("Attic stairs", text(edit, R.id.name));

        ((EditText) edit.findViewById(R.id.name)).setText("Roof stairs");
        edit.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Renaming moves the GPX to a file named after the new title.
        assertTrue(new File(SMT.subFolderRecorded, "Roof stairs.gpx").isFile());
        // The renamed route now sorts last.
        backShowing("Old town walk", "Park loop", "River trail", "Roof stairs");
    }

    @Test
    public void addRouteRecordsOnTheMapOrImportsAGpxThatOpensFromItsUri() throws Exception {
        openRoutes("Old town walk", "Park loop", "River trail");
        routes.findViewById(R.id.add_button).performClick();
        AddRouteActivity add = screen(routes, AddRouteActivity.class);
        add.findViewById(R.id.add_route_record).performClick();
        // Recording opens the map with the record_route extra set to true.
        assertTrue(started(add, MapActivity.class).getBooleanExtra("record_route", false));

        // A second add screen is opened from routes, since the first one started the map.
        routes.findViewById(R.id.add_button).performClick();
        add = screen(routes, AddRouteActivity.class);
        add.findViewById(R.id.add_route_import).performClick();
        Intent picker = started(add, Intent.ACTION_OPEN_DOCUMENT);
        Uri picked = Uri.parse("content://com.example.files/walks/stairs.gpx");
        // The picked URI is served by the content resolver, so the app reads OWN_GPX through it.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(OWN_GPX.getBytes(StandardCharsets.UTF_8)));
        // Delivers the picker's result with the chosen URI as its data; the add screen then
        // finishes.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(add.isFinishing());

        // The imported route is titled "Stairs", the track name inside OWN_GPX.
        backShowing("Old town walk", "Park loop", "River trail", "Stairs");
        RouteOptionsActivity options = tap("Stairs");
        assertEquals(2, SMTApp.selection.getSelectedTrail_provisional().getTrail().getTrackPoints().size());
        options.findViewById(R.id.option_share).performClick();
        Intent send = started(options, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing an imported route passes on the picked URI itself as the stream.
        assertEquals(picked, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
