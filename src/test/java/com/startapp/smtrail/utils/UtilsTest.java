/*
 * Tests the two-way mapping in Utils between a setting's stored value and the label its option
 * list shows. locatePreference turns a label into the value to store, and locateOption turns a
 * stored value back into a label, or an empty string when none matches. Values go through the
 * shared SMTApp.settings, which the tests write with setPreferences and read back with stored, so
 * each check depends on the settings state left by the calls before it.
 */
package com.startapp.smtrail.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * The Robolectric application, used both to resolve the label strings and as the context the
     * Utils lookups need.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    // Each setting code with the labels CheckListPopup lists for it.
    private static final int[][] OPTIONS = {
            {0, R.string.r_sounds_type_mute_title, R.string.r_sounds_type_bell_title, R.string.r_sounds_type_clef_title,
                    R.string.r_sounds_type_cue_title, R.string.r_sounds_type_haptic_title, R.string.r_sounds_type_castanet_title},
            {1, R.string.r_sounds_speed_slow_title, R.string.r_sounds_speed_regular_title, R.string.r_sounds_speed_fast_title},
            {2, R.string.r_sounds_central_same_title, R.string.r_sounds_central_different_title, R.string.r_sounds_central_none_title},
            {10, R.string.r_sort_1, R.string.r_sort_2},
            {20, R.string.r_navigation_bearing_type_corridor_narrow_title, R.string.r_navigation_bearing_type_corridor_regular_title,
                    R.string.r_navigation_bearing_type_corridor_wide_title, R.string.r_navigation_bearing_type_point_title},
            {25, R.string.r_notifications_waypoint_type_title_distance, R.string.r_notifications_waypoint_type_title_next,
                    R.string.r_notifications_waypoint_type_title_sound},
            {26, R.string.r_notifications_waypoint_distance_title_5, R.string.r_notifications_waypoint_distance_title_10,
                    R.string.r_notifications_waypoint_distance_title_15, R.string.r_notifications_waypoint_distance_title_25},
            {28, R.string.r_notifications_poi_type_title_distance, R.string.r_notifications_poi_type_title_next,
                    R.string.r_notifications_poi_type_title_sound},
            {29, R.string.r_notifications_poi_distance_title_10, R.string.r_notifications_poi_distance_title_25,
                    R.string.r_notifications_poi_distance_title_50},
            {31, R.string.r_notifications_mypoints_type_title_distance, R.string.r_notifications_mypoints_type_title_next,
                    R.string.r_notifications_mypoints_type_title_sound},
            {32, R.string.r_notifications_mypoints_distance_title_10, R.string.r_notifications_mypoints_distance_title_25,
                    R.string.r_notifications_mypoints_distance_title_50},
            {34, R.string.r_notifications_toofar_title_1, R.string.r_notifications_toofar_title_2,
                    R.string.r_notifications_toofar_title_3, R.string.r_notifications_toofar_title_4,
                    R.string.r_notifications_toofar_title_5},
    };

    /**
     * The value SMTSettings holds for a code, as the screens pass it to locateOption.
     */
    private static String stored(int code) {
        SMTSettings s = SMTApp.settings;
        // Each case reads the getter for one setting code; numeric settings are turned into text
        // by concatenation with an empty string, so a distance of 25 becomes "25".
        switch (code) {
            case 0: return s.getSettingsSoundsSound().toString();
            case 1: return "" + s.getSettingsSoundsSpeed();
            case 2: return s.getSoundsCentral().toString();
            case 10: return s.getSortTypePoints();
            case 20: return s.getSettingsNavigationBearingType().toString();
            case 25: return s.getSettingsNotificationsWaypointType().toString();
            case 26: return "" + s.getSettingsNotificationsWaypointDistance();
            case 28: return s.getSettingsNotificationsPoiType().toString();
            case 29: return "" + s.getSettingsNotificationsPoiDistance();
            case 31: return s.getSettingsNotificationsMypointsType().toString();
            case 32: return "" + s.getSettingsNotificationsMypointsDistance();
            // Any code not listed, including 34, falls here and reads the too-far distance.
            default: return "" + s.getSettingsNotificationsToofarDistance();
        }
    }

    @Test
    public void everyOptionIsStoredAndShownBackUnderItsLabel() {
        for (int[] option : OPTIONS) {
            int code = option[0];
            // The bearing type is stored as 20 and shown as 21
            int shownCode = code == 20 ? 21 : code;
            // Before this row's labels are set, the value already held for the code must map to
            // some label, so the starting value has to be one of the listed options.
            assertNotEquals("default of " + code, "", Utils.locateOption(ctx, stored(code), shownCode));

            for (int i = 1; i < option.length; i++) {
                String label = ctx.getString(option[i]);
                // Label to value and back: the value locatePreference finds is stored under the
                // setting code, and reading it back through stored must yield the very label it
                // came from.
                SMTApp.settings.setPreferences(Utils.locatePreference(ctx, label, code), code);
                assertEquals(label, Utils.locateOption(ctx, stored(code), shownCode));
            }
        }
        // The last label set for code 20 in the loop is the point bearing type, so code 22 on that
        // stored value gives the point type's subtitle rather than its title.
        assertEquals(ctx.getString(R.string.r_navigation_bearing_type_point_subtitle),
                Utils.locateOption(ctx, stored(20), 22));
    }

    @Test
    public void unknownLabelResetsTheSettingToItsDefault() {
        // Start from a non-default value, so a later reading of 25 can only come from the reset.
        SMTApp.settings.setPreferences("50", 29);
        String value = Utils.locatePreference(ctx, "no such option", 29);
        assertNull(value);

        // Storing the null returned for an unknown label brings the POI distance back to 25, as
        // the assertion below expects.
        SMTApp.settings.setPreferences(value, 29);
        assertEquals(25, SMTApp.settings.getSettingsNotificationsPoiDistance());
        // A stored value that matches no option yields an empty label rather than null.
        assertEquals("", Utils.locateOption(ctx, "7", 29));
    }
}
