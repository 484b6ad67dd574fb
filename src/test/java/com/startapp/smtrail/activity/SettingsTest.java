/*
 * Robolectric tests for the Settings hub and its screens: opening and closing each one, the
 * general pages, the choices made in checklist popups, the notification switches, the help
 * accordions, the tracking invite and text-to-speech across the screen lifecycle. Every test
 * starts signed in with the navigation service bound. The public static helpers settings, open and
 * click build screens the way a user reaches them; click empties the started-intent queue before
 * clicking, so the intent it returns comes from that click alone. Choices are made through pick
 * and then checked twice, once in the text the screen shows and once in the value SMTApp.settings
 * returns.
 */
package com.startapp.smtrail.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.startapp.smtrail.Host;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTSounds;
import com.startapp.smtrail.sync.SMTSyncAuthenticator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String EMAIL = "walker@example.org";

    /**
     * Kept so the share test can later expire its token.
     */
    private Account account;

    @Before
    public void signIn() throws Exception {
        // Signs in with a token the ApiServer accepts; the share test relies on it before
        // replacing it.
        account = Host.signIn(EMAIL, "secret", ApiServer.tokenFor(EMAIL, "secret"));
        Host.bindNavigationService();
    }

    /** The Settings screen, as the home screen's Settings button opens it. */
    public static Activity settings() throws Exception {
        // The hub is reached from a real home screen, whose Settings button exists only after
        // start-up loads finish.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> SMT.storage != null && home.findViewById(R.id.btn_settings) != null));
        return open(home, R.id.btn_settings);
    }

    /** Clicks the view and shows the screen it starts. */
    public static Activity open(Activity screen, int id) throws Exception {
        Intent intent = click(screen, id);
        // Turns the started intent's component class name back into an Activity class and builds
        // it. If the click started nothing, the intent is null and this throws.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Clicks the view; gives the screen that click starts, or null. */
    public static Intent click(Activity screen, int id) {
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        screen.findViewById(id).performClick();
        // Earlier starts were drained just above, so this is the first screen this click started,
        // or null if none was.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the row, then the option with this label in the checklist it opens. */
    private static void pick(FragmentActivity screen, int row, int label) {
        screen.findViewById(row).performClick();
        // Idling commits the popup's fragment so it can be found by its tag.
        shadowOf(getMainLooper()).idle();
        DialogFragment popup = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(screen.getString(R.string.popup_bundle));
        RecyclerView options = popup.getDialog().findViewById(R.id.rv_options);
        // measure(0, 0) passes UNSPECIFIED specs; the fixed 1000 x 2000 layout then binds the
        // option rows as children.
        options.measure(0, 0);
        options.layout(0, 0, 1000, 2000);
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            if (((TextView) option.findViewById(R.id.item_check_list_title)).getText().toString()
                    .equals(screen.getString(label))) {
                // The tap goes to the row's inner layout view, not to the row itself.
                option.findViewById(R.id.item_check_list_layout).performClick();
            }
        }
        shadowOf(getMainLooper()).idle();
        // Choosing an option must close the popup; if no label matched, the popup stays and this
        // fails.
        assertFalse(popup.isAdded());
    }

    @Test
    public void theHubOpensEachScreenAndTheCloseIconClosesEach() throws Exception {
        Activity hub = settings();
        // Each pair holds the hub button that opens a screen and that screen's close icon; the
        // classes below are matched by index.
        int[][] screens = {
                {R.id.general, R.id.activity_settings_notifications_back_button},
                {R.id.navigation, R.id.activity_settings_navigation_back_button},
                {R.id.sounds, R.id.activity_settings_sounds_back_button},
                {R.id.notifications, R.id.activity_settings_notifications_back_button}};
        Class<?>[] opened = {SettingsGeneralActivity.class, SettingsNavigationActivity.class,
                SettingsSoundsActivity.class, SettingsNotificationsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = open(hub, screens[i][0]);
            assertEquals(opened[i], screen.getClass());
            screen.findViewById(screens[i][1]).performClick();
            assertTrue(screen.isFinishing());
        }
        // The hub's close icon carries the notifications back button id, as the General screen's
        // does.
        hub.findViewById(R.id.activity_settings_notifications_back_button).performClick();
        assertTrue(hub.isFinishing());
    }

    @Test
    public void generalOpensTermsPrivacyAndAbout() throws Exception {
        Activity general = open(settings(), R.id.general);
        Activity terms = open(general, R.id.terms);
        assertEquals(general.getString(R.string.r_terms_conditions), text(terms, R.id.title));
        // The shadow WebView records the last URL loaded, which must be the terms URL resource.
        assertEquals(general.getString(R.string.tos_url), shadowOf((WebView) terms.findViewById(R.id.web)).getLastLoadedUrl());
        Activity privacy = open(general, R.id.privacy);
        assertEquals(general.getString(R.string.privacy_title), text(privacy, R.id.title));
        assertEquals(general.getString(R.string.privacy_url), shadowOf((WebView) privacy.findViewById(R.id.web)).getLastLoadedUrl());

        Activity about = open(general, R.id.about);
        assertEquals(general.getString(R.string.app_name), text(about, R.id.about_app_name));
        // The About screen shows version 1.0.
        assertEquals("1.0", text(about, R.id.about_version));
        about.findViewById(R.id.activity_settings_notifications_back_button).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void theBearingTypeIsPickedShownAndKept() throws Exception {
        FragmentActivity navigation = (FragmentActivity) open(settings(), R.id.navigation);
        pick(navigation, R.id.activity_settings_navigation_bearing_type_layout, R.string.r_navigation_bearing_type_point_title);

        assertEquals(navigation.getString(R.string.r_navigation_bearing_type_point_title),
                text(navigation, R.id.activity_settings_navigation_bearing_type_title_textview));
        assertEquals(navigation.getString(R.string.r_navigation_bearing_type_point_subtitle),
                text(navigation, R.id.activity_settings_navigation_bearing_type_subtitle_textview));
        // The choice is kept in the settings store as well as shown.
        assertEquals(SMT.NavigationBearingType.NAVIGATION_BEARING_TYPE_POINT, SMTApp.settings.getSettingsNavigationBearingType());
    }

    @Test
    public void aScreenResumedBeforeTheStartUpLoadsEndIsBuiltAndWorksOnceTheyDo() throws Exception {
        // As when Android brings the app back straight onto this screen: its loads still run.
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work now goes into this list instead of running, so the screen comes up before
        // its loads end.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        FragmentActivity navigation = Robolectric.buildActivity(SettingsNavigationActivity.class).setup().get();
        // Building the screen must have queued at least one load.
        assertFalse(background.isEmpty());
        // Tasks run one at a time, with the main looper idled after each so its result is
        // delivered; tasks queued by earlier ones are also run before the loop ends.
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(getMainLooper()).idle();
        }
        // The screen builds its view once the loads end, and the pick below then works.
        assertTrue(Host.waitFor(() -> navigation.findViewById(R.id.activity_settings_navigation_bearing_type_layout) != null));

        pick(navigation, R.id.activity_settings_navigation_bearing_type_layout, R.string.r_navigation_bearing_type_point_title);
        assertEquals(navigation.getString(R.string.r_navigation_bearing_type_point_title),
                text(navigation, R.id.activity_settings_navigation_bearing_type_title_textview));
    }

    @Test
    public void theSoundsHelpStopsItsSpeechWhenClosed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings_enable_voice_labels", true).commit();
        // Prepares app state before the help screen is built.
        Host.appLoaded();
        ActivityController<SettingsSoundsHelpActivity> help = Robolectric.buildActivity(SettingsSoundsHelpActivity.class).setup();
        // The last instance created is the help screen's speech engine.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertFalse(shadowOf(tts).isShutdown());
        help.get().findViewById(R.id.activity_settings_sounds_help_back_button).performClick();
        // Back alone is not enough for the check; speech must be shut down once the screen is
        // paused and stopped.
        help.pause().stop();
        assertTrue(shadowOf(tts).isShutdown());
    }

    /** Taps each section title of a help screen twice: it opens, then closes again. */
    private static void accordion(Activity help, String prefix, int sections) {
        for (int n = 1; n <= sections; n++) {
            // Ids are looked up by name: for example, the prefix
            // "activity_settings_navigation_help_" with n = 1 gives
            // "activity_settings_navigation_help_1_title". A missing name gives id 0, and its view
            // is then null.
            int title = help.getResources().getIdentifier(prefix + n + "_title", "id", help.getPackageName());
            TextView indicator = help.findViewById(help.getResources().getIdentifier(prefix + n + "_title_indicator", "id", help.getPackageName()));
            View content = help.findViewById(help.getResources().getIdentifier(prefix + n + "_content", "id", help.getPackageName()));
            // Every section starts closed.
            assertEquals(View.GONE, content.getVisibility());

            help.findViewById(title).performClick();
            assertEquals(help.getString(R.string.r_help_minus), indicator.getText().toString());
            assertEquals(View.VISIBLE, content.getVisibility());

            help.findViewById(title).performClick();
            // Moves the main looper's clock on by one second so any delayed step of the close runs
            // before it is checked.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(help.getString(R.string.r_help_plus), indicator.getText().toString());
            assertEquals(View.GONE, content.getVisibility());
        }
    }

    @Test
    public void theNavigationHelpOpensAndClosesEachSection() throws Exception {
        Activity help = open(open(settings(), R.id.navigation), R.id.activity_settings_navigation_help_button);
        // The navigation help has seven sections.
        accordion(help, "activity_settings_navigation_help_", 7);
        help.findViewById(R.id.activity_settings_navigation_help_back_button).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void soundTypeSpeedAndCentreCueArePickedShownAndKept() throws Exception {
        FragmentActivity sounds = (FragmentActivity) open(settings(), R.id.sounds);
        pick(sounds, R.id.activity_settings_sounds_type_layout, R.string.r_sounds_type_castanet_title);
        pick(sounds, R.id.activity_settings_sounds_speed_layout, R.string.r_sounds_speed_fast_title);
        pick(sounds, R.id.activity_settings_sounds_central_layout, R.string.r_sounds_central_none_title);

        assertEquals(sounds.getString(R.string.r_sounds_type_castanet_title), text(sounds, R.id.activity_settings_sounds_type_textview));
        assertEquals(sounds.getString(R.string.r_sounds_speed_fast_title), text(sounds, R.id.activity_settings_sounds_speed_textview));
        assertEquals(sounds.getString(R.string.r_sounds_central_none_title), text(sounds, R.id.activity_settings_sounds_central_textview));
        assertEquals(SMTSounds.SoundsTypeRegular.SOUNDS_TYPE_CASTANET, SMTApp.settings.getSettingsSoundsSound());
        // Picking "fast" stores a speed of 150.
        assertEquals(150, SMTApp.settings.getSettingsSoundsSpeed());
        assertEquals(SMTSounds.SoundsTypeCentral.SOUNDS_CENTRAL_NONE, SMTApp.settings.getSoundsCentral());

        Activity help = open(sounds, R.id.activity_settings_sounds_help_button);
        assertEquals(SettingsSoundsHelpActivity.class, help.getClass());
        help.findViewById(R.id.activity_settings_sounds_help_back_button).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    @Config(qualifiers = "tr")
    public void aChoiceStoredInLowercaseIsReadAndShownOnATurkishPhone() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_sounds_type", "sounds_type_haptic").commit();
        Activity sounds = open(settings(), R.id.sounds);
        assertEquals(sounds.getString(R.string.r_sounds_type_haptic_title), text(sounds, R.id.activity_settings_sounds_type_textview));
    }

    @Test
    public void eachNotificationSwitchTypeAndDistanceIsPickedShownAndKept() throws Exception {
        FragmentActivity notifications = (FragmentActivity) open(settings(), R.id.notifications);
        String prefix = "activity_settings_notifications_";
        String[] switches = {"waypoint_enabled", "poi_enabled", "mypoints_enabled", "fullvoice", "toofar_enabled", "popup"};
        for (String name : switches) {
            // Each switch's CheckBox and its clickable wrapper are found by name, with the wrapper
            // id adding "_wrapper".
            CheckBox box = notifications.findViewById(notifications.getResources().getIdentifier(prefix + name, "id", notifications.getPackageName()));
            // Every switch starts on.
            assertTrue(box.isChecked());
            notifications.findViewById(notifications.getResources().getIdentifier(prefix + name + "_wrapper", "id", notifications.getPackageName())).performClick();
            // The switch name is the failure message, so a failure shows which switch did not turn
            // off.
            assertFalse(name, box.isChecked());
        }
        assertFalse(SMTApp.settings.getSettingsNotificationsWaypointEnabled());
        assertFalse(SMTApp.settings.getSettingsNotificationsPoiEnabled());
        assertFalse(SMTApp.settings.getSettingsNotificationsMypointsEnabled());
        assertFalse(SMTApp.settings.getSettingsNotificationsFullvoice());
        assertFalse(SMTApp.settings.getSettingsNotificationsToofarEnabled());
        assertFalse(SMTApp.settings.getSettingsNotificationsPopups());
        // A disabled switch's wrapper is described as its label followed by the disabled suffix.
        assertEquals(notifications.getString(R.string.r_notifications_popups) + notifications.getString(R.string.r_checkbox_wrapper_disabled),
                notifications.findViewById(R.id.activity_settings_notifications_popup_wrapper).getContentDescription());

        // Each row holds the setting's row id, the label to pick and the view that must then show
        // that label.
        int[][] picks = {
                {R.id.activity_settings_notifications_waypoint_type, R.string.r_notifications_waypoint_type_title_sound, R.id.activity_settings_notifications_waypoint_type_text},
                {R.id.activity_settings_notifications_waypoint_distance, R.string.r_notifications_waypoint_distance_title_5, R.id.activity_settings_notifications_waypoint_distance_text},
                {R.id.activity_settings_notifications_poi_type, R.string.r_notifications_poi_type_title_next, R.id.activity_settings_notifications_poi_type_text},
                {R.id.activity_settings_notifications_poi_distance, R.string.r_notifications_poi_distance_title_50, R.id.activity_settings_notifications_poi_distance_text},
                {R.id.activity_settings_notifications_mypoints_type, R.string.r_notifications_mypoints_type_title_sound, R.id.activity_settings_notifications_mypoints_type_text},
                {R.id.activity_settings_notifications_mypoints_distance, R.string.r_notifications_mypoints_distance_title_10, R.id.activity_settings_notifications_mypoints_distance_text},
                {R.id.activity_settings_notifications_toofar_distance, R.string.r_notifications_toofar_title_5, R.id.activity_settings_notifications_toofar_distance_text}};
        for (int[] p : picks) {
            pick(notifications, p[0], p[1]);
            assertEquals(notifications.getString(p[1]), text(notifications, p[2]));
        }
        assertEquals(SMT.NotificationsWaypointType.NOTIFICATIONS_WAYPOINT_TYPE_SOUND, SMTApp.settings.getSettingsNotificationsWaypointType());
        assertEquals(5, SMTApp.settings.getSettingsNotificationsWaypointDistance());
        assertEquals(SMT.NotificationsPoiType.NOTIFICATIONS_POI_TYPE_NEXT, SMTApp.settings.getSettingsNotificationsPoiType());
        assertEquals(50, SMTApp.settings.getSettingsNotificationsPoiDistance());
        assertEquals(SMT.NotificationsMypointsType.NOTIFICATIONS_MYPOINTS_TYPE_SOUND, SMTApp.settings.getSettingsNotificationsMypointsType());
        assertEquals(10, SMTApp.settings.getSettingsNotificationsMypointsDistance());
        // The too-far option labelled with title_5 is stored as 100.
        assertEquals(100, SMTApp.settings.getSettingsNotificationsToofarDistance());

        // Kept: the screen shows the same when it is opened again.
        Activity again = open(settings(), R.id.notifications);
        // A fresh home and notifications screen show the switch still off and the distance still
        // picked.
        assertFalse(((CheckBox) again.findViewById(R.id.activity_settings_notifications_poi_enabled)).isChecked());
        assertEquals(again.getString(R.string.r_notifications_toofar_title_5), text(again, R.id.activity_settings_notifications_toofar_distance_text));

        // The help is opened from the first notifications screen, which is still live; its four
        // sections are checked.
        Activity help = open(notifications, R.id.activity_settings_notifications_help_button);
        accordion(help, "activity_settings_notifications_help_", 4);
    }

    @Test
    public void shareTrackingAsksTheServerForAnInviteAndOffersToShareIt() throws Exception {
        Activity hub = settings();
        // The click starts no screen; it asks for permission, which is read from a separate
        // record.
        click(hub, R.id.share_tracking);
        ShadowActivity.PermissionsRequest request = shadowOf(hub).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
        shadowOf(hub.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The result is granted on the application and then delivered by hand, since the test must
        // call onRequestPermissionsResult itself.
        hub.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The invite comes from the server, so the chooser appears later; peek waits without using
        // it up, then get consumes it.
        assertTrue(Host.waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(hub).getNextStartedActivity();
        assertEquals(hub.getString(R.string.tracking_invite_settings), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String app = hub.getString(R.string.app_name);
        assertEquals(hub.getString(R.string.tracking_invite_subject, app), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text must end in an invite link followed by eight lowercase hex digits.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches(".*http://admin\\.tracking\\.example/invite/[0-9a-f]{8}"));

        // A token the server no longer accepts ends in the error toast.
        AccountManager.get(hub).setAuthToken(account, SMTSyncAuthenticator.FULL_ACCESS_TOKEN_TYPE, "expired");
        // With the permission already granted, the click starts nothing and the request goes
        // straight to the server.
        assertNull(click(hub, R.id.share_tracking));
        assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(hub.getString(R.string.traching_invite_error), ShadowToast.getTextOfLatestToast());
        // After the refused request, no chooser was started.
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void homeSpeaksItsTitleAgainWhenTheUserComesBackFromSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings_enable_voice_labels", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // The wait's result is not checked here.
        Host.waitFor(() -> SMT.storage != null && home.findViewById(R.id.btn_settings) != null);
        // The first resume opened the warning screen; each later one speaks the title.
        for (int i = 0; i < 2; i++) {
            home.findViewById(R.id.btn_settings).performClick();
            // Leaving for Settings and coming back is played through the lifecycle; the Settings
            // screen itself is never built.
            controller.pause().stop().restart().resume();
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // The test fires the init listener itself with SUCCESS so the home screen can speak.
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            assertFalse(shadowOf(tts).isShutdown());
            // Each return speaks the home title again, on both passes of the loop.
            assertEquals(home.getString(R.string.tab_home_home), shadowOf(tts).getLastSpokenText());
        }
    }
}
