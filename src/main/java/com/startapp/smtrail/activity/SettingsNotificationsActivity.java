/*
 * Runs the notification settings screen: six on/off switches for waypoint, point-of-interest,
 * my-points, full-voice, too-far and popup notices, plus seven rows that pick a type or distance
 * for waypoints, points of interest, my points and the too-far check. onCreateView inflates the
 * layout, speaks the screen title and wires every view to a handler. onResume copies the values
 * held in SMTApp.settings into the checkboxes, the row texts and the spoken descriptions. A
 * checkbox change, from a tap on the box or on its wrapper row, rebuilds that row's content
 * description and stores "true" or "false" through the boolean setPreferences. A tap on a type or
 * distance row opens a CheckListPopup; the choice is written into the row text and stored through
 * the string setPreferences after Utils.locatePreference maps it.
 */
package com.startapp.smtrail.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.popup.CheckListPopup;
import com.startapp.smtrail.utils.SpeakerManager;
import com.startapp.smtrail.utils.Constants;
import com.startapp.smtrail.utils.Utils;

/**
 * Settings activity that extends SMTActivity and builds its views in the overridden onCreateView;
 * it is its own click listener, so every clickable view lands in the single onClick switch.
 */
public class SettingsNotificationsActivity extends SMTActivity implements View.OnClickListener {

    private static final int REQUEST_ACCOUNTS_PERMISSION = 5;
    private SharedPreferences prefs;
    /**
     * Header buttons: back finishes the screen and help opens SettingsNotificationsHelpActivity,
     * both through onClick.
     */
    private ImageView back, help;
    /**
     * Full-width rows around each checkbox; a tap on a row flips its box, and each row carries the
     * label plus on/off state as its content description.
     */
    private View waypointEnabledWrapper, poiEnabledWrapper, mypointsEnabledWrapper, fullvoiceWrapper, toofarEnabledWrapper, popupWrapper;
    /**
     * The checkboxes hold the on/off state, and their change listeners, not click handlers,
     * persist each flag.
     */
    private CheckBox waypointEnabled, poiEnabled, mypointsEnabled, fullvoice, toofarEnabled, popup;
    /**
     * Rows that open a CheckListPopup; each has a TextView child, looked up by id when needed,
     * that shows the current choice.
     */
    private LinearLayout waypointType, waypointDistance, poiType, poiDistance, mypointsType, mypointsDistance, toofarDistance;
    public AccessibilityManager amanager;
    /**
     * Speaks the screen title here and again on each resume; it is only assigned in onCreateView.
     */
    private SpeakerManager spm;

    /*
     * On create view
     */
    @Override
    public void onCreateView(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or the lookups find no views.
        setContentView(R.layout.activity_settings_notifications);


        // Kept in a field so onResume can speak the title again; QUEUE_ADD appends the title after
        // any speech already queued instead of cutting it off.
        spm = new SpeakerManager(this);
        spm.playSMSwithTTS(getString(R.string.r_notifications), TextToSpeech.QUEUE_ADD);

        back = findViewById(R.id.activity_settings_notifications_back_button);
        help = findViewById(R.id.activity_settings_notifications_help_button);

        // Each switch has a wrapper row that takes the tap and a CheckBox that holds the state;
        // four of the six switches also have one or two rows that open a choice popup.
        waypointEnabledWrapper = findViewById(R.id.activity_settings_notifications_waypoint_enabled_wrapper);
        waypointEnabled = findViewById(R.id.activity_settings_notifications_waypoint_enabled);
        waypointType = findViewById(R.id.activity_settings_notifications_waypoint_type);
        waypointDistance = findViewById(R.id.activity_settings_notifications_waypoint_distance);

        poiEnabledWrapper = findViewById(R.id.activity_settings_notifications_poi_enabled_wrapper);
        poiEnabled = findViewById(R.id.activity_settings_notifications_poi_enabled);
        poiType = findViewById(R.id.activity_settings_notifications_poi_type);
        poiDistance = findViewById(R.id.activity_settings_notifications_poi_distance);

        mypointsEnabledWrapper = findViewById(R.id.activity_settings_notifications_mypoints_enabled_wrapper);
        mypointsEnabled = findViewById(R.id.activity_settings_notifications_mypoints_enabled);
        mypointsType = findViewById(R.id.activity_settings_notifications_mypoints_type);
        mypointsDistance = findViewById(R.id.activity_settings_notifications_mypoints_distance);

        fullvoiceWrapper = findViewById(R.id.activity_settings_notifications_fullvoice_wrapper);
        fullvoice = findViewById(R.id.activity_settings_notifications_fullvoice);

        toofarEnabledWrapper = findViewById(R.id.activity_settings_notifications_toofar_enabled_wrapper);
        toofarEnabled = findViewById(R.id.activity_settings_notifications_toofar_enabled);
        toofarDistance = findViewById(R.id.activity_settings_notifications_toofar_distance);

        popupWrapper = findViewById(R.id.activity_settings_notifications_popup_wrapper);
        popup = findViewById(R.id.activity_settings_notifications_popup);

        // A method reference to onClick behaves the same as passing this, since the activity
        // implements View.OnClickListener; every clickable view goes to one switch on its id.
        back.setOnClickListener(this::onClick);
        help.setOnClickListener(this::onClick);

        waypointEnabledWrapper.setOnClickListener(this::onClick);
        // Saving happens in the checkbox listener, not in the wrapper click: the wrapper case in
        // onClick only flips the box, and that flip fires this listener.
        waypointEnabled.setOnCheckedChangeListener(this::notificationsWaypointEnabledChanged);
        waypointType.setOnClickListener(this::onClick);
        waypointDistance.setOnClickListener(this::onClick);

        poiEnabledWrapper.setOnClickListener(this::onClick);
        poiEnabled.setOnCheckedChangeListener(this::notificationsPoiEnabledChanged);
        poiType.setOnClickListener(this::onClick);
        poiDistance.setOnClickListener(this::onClick);

        mypointsEnabledWrapper.setOnClickListener(this::onClick);
        mypointsEnabled.setOnCheckedChangeListener(this::notificationsMypointsEnabledChanged);
        mypointsType.setOnClickListener(this::onClick);
        mypointsDistance.setOnClickListener(this::onClick);

        fullvoiceWrapper.setOnClickListener(this::onClick);
        fullvoice.setOnCheckedChangeListener(this::notificationsFullvoiceChanged);

        toofarEnabledWrapper.setOnClickListener(this::onClick);
        toofarEnabled.setOnCheckedChangeListener(this::notificationsToofarEnabledChanged);
        toofarDistance.setOnClickListener(this::onClick);

        popupWrapper.setOnClickListener(this::onClick);
        popup.setOnCheckedChangeListener(this::notificationsPopupChanged);

        // Each wrapper row is passed to Utils.disableAccessibilityActionClick after its listeners
        // are set; the row still holds the description that onResume and the change handlers keep
        // in step with the box.
        Utils.disableAccessibilityActionClick(waypointEnabledWrapper);
        Utils.disableAccessibilityActionClick(poiEnabledWrapper);
        Utils.disableAccessibilityActionClick(mypointsEnabledWrapper);
        Utils.disableAccessibilityActionClick(toofarEnabledWrapper);
        Utils.disableAccessibilityActionClick(fullvoiceWrapper);
        Utils.disableAccessibilityActionClick(popupWrapper);
    }//end onCreateView

    @Override
    public void onResume() {
        // Refreshes every control from SMTApp.settings each time the screen comes to the front,
        // for example after returning from the help screen.
        super.onResume();
        // spm is only set in onCreateView, so this check skips speech when resume runs before it.
        if (spm != null) {
            spm.playSMSwithTTS(getString(R.string.r_notifications), TextToSpeech.QUEUE_ADD);
        }
        // The views come from onCreateView too, so the same early resume stops here.
        if (waypointEnabledWrapper == null) {
            return;
        }

        // The description is the row label with an enabled or disabled suffix appended, so a
        // screen reader announces both; with the stored waypoint flag true it reads the waypoint
        // label followed by r_checkbox_wrapper_enabled.
        String waypointAction = getString(R.string.r_notifications_waypoint);
        if (SMTApp.settings.getSettingsNotificationsWaypointEnabled()) {
            waypointAction += getString(R.string.r_checkbox_wrapper_enabled);
        } else {
            waypointAction += getString(R.string.r_checkbox_wrapper_disabled);
        }
        waypointEnabledWrapper.setContentDescription(waypointAction);
        // setChecked only calls the change listener when the state actually differs, so a box
        // whose layout default differs from the stored value runs
        // notificationsWaypointEnabledChanged, which rebuilds the same description and writes the
        // same value back.
        waypointEnabled.setChecked(SMTApp.settings.getSettingsNotificationsWaypointEnabled());

        TextView waypointTypeText = waypointType.findViewById(R.id.activity_settings_notifications_waypoint_type_text);
        // The stored value is turned into a string and passed with the setting id to
        // Utils.locateOption, and its result becomes the row text; the string setPreferences goes
        // the other way through Utils.locatePreference.
        waypointTypeText.setText(Utils.locateOption(SettingsNotificationsActivity.this, String.valueOf(SMTApp.settings.getSettingsNotificationsWaypointType()), Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_TYPE));

        TextView waypointDistanceText = waypointDistance.findViewById(R.id.activity_settings_notifications_waypoint_distance_text);
        waypointDistanceText.setText(Utils.locateOption(SettingsNotificationsActivity.this, String.valueOf(SMTApp.settings.getSettingsNotificationsWaypointDistance()), Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_DISTANCE));

        String poiAction = getString(R.string.r_notifications_poi);
        if (SMTApp.settings.getSettingsNotificationsPoiEnabled()) {
            poiAction += getString(R.string.r_checkbox_wrapper_enabled);
        } else {
            poiAction += getString(R.string.r_checkbox_wrapper_disabled);
        }
        poiEnabledWrapper.setContentDescription(poiAction);
        poiEnabled.setChecked(SMTApp.settings.getSettingsNotificationsPoiEnabled());

        TextView poiTypeText = poiType.findViewById(R.id.activity_settings_notifications_poi_type_text);
        poiTypeText.setText(Utils.locateOption(SettingsNotificationsActivity.this, String.valueOf(SMTApp.settings.getSettingsNotificationsPoiType()), Constants.SETTINGS_NOTIFICATIONS_POI_TYPE));

        TextView poiDistanceText = poiDistance.findViewById(R.id.activity_settings_notifications_poi_distance_text);
        poiDistanceText.setText(Utils.locateOption(SettingsNotificationsActivity.this, String.valueOf(SMTApp.settings.getSettingsNotificationsPoiDistance()), Constants.SETTINGS_NOTIFICATIONS_POI_DISTANCE));

        String mypointsAction = getString(R.string.r_notifications_mypoints);
        if (SMTApp.settings.getSettingsNotificationsMypointsEnabled()) {
            mypointsAction += getString(R.string.r_checkbox_wrapper_enabled);
        } else {
            mypointsAction += getString(R.string.r_checkbox_wrapper_disabled);
        }
        mypointsEnabledWrapper.setContentDescription(mypointsAction);
        mypointsEnabled.setChecked(SMTApp.settings.getSettingsNotificationsMypointsEnabled());

        TextView mypointsTypeText = mypointsType.findViewById(R.id.activity_settings_notifications_mypoints_type_text);
        mypointsTypeText.setText(Utils.locateOption(SettingsNotificationsActivity.this, String.valueOf(SMTApp.settings.getSettingsNotificationsMypointsType()), Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_TYPE));

        TextView mypointsDistanceText = mypointsDistance.findViewById(R.id.activity_settings_notifications_mypoints_distance_text);
        mypointsDistanceText.setText(Utils.locateOption(SettingsNotificationsActivity.this, String.valueOf(SMTApp.settings.getSettingsNotificationsMypointsDistance()), Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_DISTANCE));

        // Full voice has no type or distance row, so only its description and box are refreshed.
        String fullvoiceAction = getString(R.string.r_notifications_fullvoice);
        if (SMTApp.settings.getSettingsNotificationsFullvoice()) {
            fullvoiceAction += getString(R.string.r_checkbox_wrapper_enabled);
        } else {
            fullvoiceAction += getString(R.string.r_checkbox_wrapper_disabled);
        }
        fullvoiceWrapper.setContentDescription(fullvoiceAction);
        fullvoice.setChecked(SMTApp.settings.getSettingsNotificationsFullvoice());

        // The too-far switch has a distance row but no type row.
        String toofarAction = getString(R.string.r_notifications_toofar);
        if (SMTApp.settings.getSettingsNotificationsToofarEnabled()) {
            toofarAction += getString(R.string.r_checkbox_wrapper_enabled);
        } else {
            toofarAction += getString(R.string.r_checkbox_wrapper_disabled);
        }
        toofarEnabledWrapper.setContentDescription(toofarAction);
        toofarEnabled.setChecked(SMTApp.settings.getSettingsNotificationsToofarEnabled());

        TextView toofarDistanceText = toofarDistance.findViewById(R.id.activity_settings_notifications_toofar_distance_text);
        toofarDistanceText.setText(Utils.locateOption(SettingsNotificationsActivity.this, String.valueOf(SMTApp.settings.getSettingsNotificationsToofarDistance()), Constants.SETTINGS_NOTIFICATIONS_TOOFAR_DISTANCE));

        // Popups, like full voice, is a bare switch with no choice row.
        String popupAction = getString(R.string.r_notifications_popups);
        if (SMTApp.settings.getSettingsNotificationsPopups()) {
            popupAction += getString(R.string.r_checkbox_wrapper_enabled);
        } else {
            popupAction += getString(R.string.r_checkbox_wrapper_disabled);
        }
        popupWrapper.setContentDescription(popupAction);
        popup.setChecked(SMTApp.settings.getSettingsNotificationsPopups());
    }

    /**
     * Runs for every change of the waypoint box: a tap on the box, a tap on its wrapper, or
     * onResume setting a different stored state. It rebuilds the wrapper description from the new
     * state and saves it as true or false.
     */
    private void notificationsWaypointEnabledChanged(View view, boolean isChecked) {
        String waypointAction = getString(R.string.r_notifications_waypoint);
        if (isChecked) {
            waypointAction += getString(R.string.r_checkbox_wrapper_enabled);
        } else {
            waypointAction += getString(R.string.r_checkbox_wrapper_disabled);
        }
        waypointEnabledWrapper.setContentDescription(waypointAction);
        // Stored under SETTINGS_NOTIFICATIONS_WAYPOINT_ENABLED through the boolean overload, which
        // touches no row text.
        setPreferences(isChecked, Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_ENABLED);
    }

    /**
     * Same pattern as the waypoint handler, keyed to SETTINGS_NOTIFICATIONS_POI_ENABLED.
     */
    private void notificationsPoiEnabledChanged(View view, boolean isChecked) {
        String poiAction = getString(R.string.r_notifications_poi);
        if (isChecked) {
            poiAction += getString(R.string.r_checkbox_wrapper_enabled);
        } else {
            poiAction += getString(R.string.r_checkbox_wrapper_disabled);
        }
        poiEnabledWrapper.setContentDescription(poiAction);
        setPreferences(isChecked, Constants.SETTINGS_NOTIFICATIONS_POI_ENABLED);
    }

    /**
     * Same pattern for the my-points switch, keyed to SETTINGS_NOTIFICATIONS_MYPOINTS_ENABLED.
     */
    private void notificationsMypointsEnabledChanged(View view, boolean isChecked) {
        String mypointsAction = getString(R.string.r_notifications_mypoints);
        if (isChecked) {
            mypointsAction += getString(R.string.r_checkbox_wrapper_enabled);
        } else {
            mypointsAction += getString(R.string.r_checkbox_wrapper_disabled);
        }
        mypointsEnabledWrapper.setContentDescription(mypointsAction);
        setPreferences(isChecked, Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_ENABLED);
    }

    /**
     * Same pattern for full voice, keyed to SETTINGS_NOTIFICATIONS_FULLVOICE.
     */
    private void notificationsFullvoiceChanged(View view, boolean isChecked) {
        String fullvoiceAction = getString(R.string.r_notifications_fullvoice);
        if (isChecked) {
            fullvoiceAction += getString(R.string.r_checkbox_wrapper_enabled);
        } else {
            fullvoiceAction += getString(R.string.r_checkbox_wrapper_disabled);
        }
        fullvoiceWrapper.setContentDescription(fullvoiceAction);
        setPreferences(isChecked, Constants.SETTINGS_NOTIFICATIONS_FULLVOICE);
    }

    /**
     * Same pattern for the too-far switch, keyed to SETTINGS_NOTIFICATIONS_TOOFAR_ENABLED.
     */
    private void notificationsToofarEnabledChanged(View view, boolean isChecked) {
        String toofarAction = getString(R.string.r_notifications_toofar);
        if (isChecked) {
            toofarAction += getString(R.string.r_checkbox_wrapper_enabled);
        } else {
            toofarAction += getString(R.string.r_checkbox_wrapper_disabled);
        }
        toofarEnabledWrapper.setContentDescription(toofarAction);
        setPreferences(isChecked, Constants.SETTINGS_NOTIFICATIONS_TOOFAR_ENABLED);
    }

    /**
     * Same pattern for popups, keyed to SETTINGS_NOTIFICATIONS_POPUPS.
     */
    private void notificationsPopupChanged(View view, boolean isChecked) {
        String popupAction = getString(R.string.r_notifications_popups);
        if (isChecked) {
            popupAction += getString(R.string.r_checkbox_wrapper_enabled);
        } else {
            popupAction += getString(R.string.r_checkbox_wrapper_disabled);
        }
        popupWrapper.setContentDescription(popupAction);
        setPreferences(isChecked, Constants.SETTINGS_NOTIFICATIONS_POPUPS);
    }

    /*
     * On click
     */
    @Override
    public void onClick(View view) {

        // Dispatches on view id; an id without a case leaves the switch with no action.
        switch (view.getId()) {

            case R.id.activity_settings_notifications_back_button:
                // Closes the screen with nothing to save, because each change was stored when it
                // was made.
                finish();
                break;


            case R.id.activity_settings_notifications_help_button:
                // Opens the help screen on top; when it closes, onResume runs again and refreshes
                // all controls.
                Intent help = new Intent(SettingsNotificationsActivity.this, SettingsNotificationsHelpActivity.class);
                startActivity(help);
                break;

            case R.id.activity_settings_notifications_waypoint_enabled_wrapper:
                // Flipping the box fires notificationsWaypointEnabledChanged, which saves; this
                // case only toggles.
                waypointEnabled.setChecked(!waypointEnabled.isChecked());
                break;

            case R.id.activity_settings_notifications_waypoint_type:
                // Popup pattern shared by every type and distance row: one transaction removes any
                // fragment still registered under the popup_bundle tag, is added to the back stack
                // so back reverses it, and is then given to show with that same tag. A popup left
                // over under that tag is replaced rather than stacked.
                FragmentTransaction transTaskType = getSupportFragmentManager().beginTransaction();
                Fragment prevWaypointType = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                if (prevWaypointType != null) {
                    transTaskType.remove(prevWaypointType);
                }
                transTaskType.addToBackStack(null);
                // This local shadows the waypointType row field to the end of the switch block;
                // setPreferences still reads the field, but a later case here that needs the row
                // would have to write this.waypointType.
                CheckListPopup waypointType = new CheckListPopup();
                // setType chooses the option list the popup shows; the same constant is used again
                // as the setting id when the choice is stored.
                waypointType.setType(Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_TYPE);
                waypointType.setCheckListInterface(new CheckListPopup.CheckListInterface() {
                    @Override
                    public void optionSelected(String value, String setting, int position) {
                        // Only the three-argument callback is acted on: the chosen string goes to
                        // setPreferences with this row's constant, which updates the row text and
                        // then stores it. The setting and position arguments are not used.
                        setPreferences(value, Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_TYPE);
                    }

                    // The index-only callback is left empty for this popup.
                    @Override
                    public void optionSelected(int index) {
                    }
                });
                // show is given the transaction prepared above, so the removal, the back-stack
                // entry and the new popup go through together.
                waypointType.show(transTaskType, getString(R.string.popup_bundle));
                break;

            case R.id.activity_settings_notifications_waypoint_distance:
                FragmentTransaction transTaskDist = getSupportFragmentManager().beginTransaction();
                Fragment prevWaypointDist = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                if (prevWaypointDist != null) {
                    transTaskDist.remove(prevWaypointDist);
                }
                transTaskDist.addToBackStack(null);
                CheckListPopup waypointDis = new CheckListPopup();
                // Distance rows use their own constant, so the popup lists distances and the
                // choice is stored under the distance setting.
                waypointDis.setType(Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_DISTANCE);
                waypointDis.setCheckListInterface(new CheckListPopup.CheckListInterface() {
                    @Override
                    public void optionSelected(String distance, String setting, int position) {
                        // distance arrives as the popup's chosen string, not a number;
                        // locatePreference inside setPreferences maps it before it is stored.
                        setPreferences(distance, Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_DISTANCE);
                    }

                    @Override
                    public void optionSelected(int index) {
                    }

                });
                waypointDis.show(transTaskDist, getString(R.string.popup_bundle));
                break;

            case R.id.activity_settings_notifications_poi_enabled_wrapper:
                // Same toggle pattern as the waypoint wrapper; notificationsPoiEnabledChanged does
                // the saving.
                poiEnabled.setChecked(!poiEnabled.isChecked());
                break;

            case R.id.activity_settings_notifications_poi_type:
                FragmentTransaction transTaskPoiType = getSupportFragmentManager().beginTransaction();
                Fragment prevPoiType = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                if (prevPoiType != null) {
                    transTaskPoiType.remove(prevPoiType);
                }
                transTaskPoiType.addToBackStack(null);
                // Shadows the poiType row field for the rest of the switch, like the waypoint
                // popup local above.
                CheckListPopup poiType = new CheckListPopup();
                poiType.setType(Constants.SETTINGS_NOTIFICATIONS_POI_TYPE);
                poiType.setCheckListInterface(new CheckListPopup.CheckListInterface() {
                    @Override

                    public void optionSelected(String value, String setting, int position) {
                        setPreferences(value, Constants.SETTINGS_NOTIFICATIONS_POI_TYPE);
                    }

                    @Override
                    public void optionSelected(int index) {
                    }

                });
                poiType.show(transTaskPoiType, getString(R.string.popup_bundle));
                break;

            case R.id.activity_settings_notifications_poi_distance:
                FragmentTransaction transTaskPoiDist = getSupportFragmentManager().beginTransaction();
                Fragment prevPoiDist = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                if (prevPoiDist != null) {
                    transTaskPoiDist.remove(prevPoiDist);
                }
                transTaskPoiDist.addToBackStack(null);
                // Same popup pattern, with the choice stored under
                // SETTINGS_NOTIFICATIONS_POI_DISTANCE.
                CheckListPopup poiDist = new CheckListPopup();
                poiDist.setType(Constants.SETTINGS_NOTIFICATIONS_POI_DISTANCE);
                poiDist.setCheckListInterface(new CheckListPopup.CheckListInterface() {
                    @Override
                    public void optionSelected(String distance, String setting, int position) {
                        setPreferences(distance, Constants.SETTINGS_NOTIFICATIONS_POI_DISTANCE);
                    }

                    @Override
                    public void optionSelected(int index) {
                    }

                });
                poiDist.show(transTaskPoiDist, getString(R.string.popup_bundle));
                break;

            case R.id.activity_settings_notifications_mypoints_enabled_wrapper:
                // Toggling fires notificationsMypointsEnabledChanged, which stores the flag.
                mypointsEnabled.setChecked(!mypointsEnabled.isChecked());
                break;

            case R.id.activity_settings_notifications_mypoints_type:
                FragmentTransaction transTaskMypointsType = getSupportFragmentManager().beginTransaction();
                Fragment prevMypointsType = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                if (prevMypointsType != null) {
                    transTaskMypointsType.remove(prevMypointsType);
                }
                transTaskMypointsType.addToBackStack(null);
                // Shadows the mypointsType row field in the same way for the rest of the switch.
                CheckListPopup mypointsType = new CheckListPopup();
                mypointsType.setType(Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_TYPE);
                mypointsType.setCheckListInterface(new CheckListPopup.CheckListInterface() {
                    @Override
                    public void optionSelected(String value, String setting, int position) {
                        setPreferences(value, Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_TYPE);
                    }

                    @Override
                    public void optionSelected(int index) {
                    }
                });
                mypointsType.show(transTaskMypointsType, getString(R.string.popup_bundle));
                break;

            case R.id.activity_settings_notifications_mypoints_distance:
                FragmentTransaction transTaskMypointsDist = getSupportFragmentManager().beginTransaction();
                Fragment prevMypointsDist = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                if (prevMypointsDist != null) {
                    transTaskMypointsDist.remove(prevMypointsDist);
                }
                transTaskMypointsDist.addToBackStack(null);
                // Same popup pattern, with the choice stored under
                // SETTINGS_NOTIFICATIONS_MYPOINTS_DISTANCE.
                CheckListPopup mypointsDist = new CheckListPopup();
                mypointsDist.setType(Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_DISTANCE);
                mypointsDist.setCheckListInterface(new CheckListPopup.CheckListInterface() {
                    @Override
                    public void optionSelected(String distance, String setting, int position) {
                        setPreferences(distance, Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_DISTANCE);
                    }

                    @Override
                    public void optionSelected(int index) {
                    }
                });
                mypointsDist.show(transTaskMypointsDist, getString(R.string.popup_bundle));
                break;

            case R.id.activity_settings_notifications_fullvoice_wrapper:
                // Toggling fires notificationsFullvoiceChanged, which stores the flag; this switch
                // has no popup row.
                fullvoice.setChecked(!fullvoice.isChecked());



                break;

            case R.id.activity_settings_notifications_toofar_enabled_wrapper:
                // Toggling fires notificationsToofarEnabledChanged, which stores the flag.
                toofarEnabled.setChecked(!toofarEnabled.isChecked());
                break;

            case R.id.activity_settings_notifications_toofar_distance:
                FragmentTransaction transTaskToofarDist = getSupportFragmentManager().beginTransaction();
                Fragment prevToofarDist = getSupportFragmentManager().findFragmentByTag(getString(R.string.popup_bundle));
                if (prevToofarDist != null) {
                    transTaskToofarDist.remove(prevToofarDist);
                }
                transTaskToofarDist.addToBackStack(null);
                // Too-far has only a distance popup; its choice goes to
                // SETTINGS_NOTIFICATIONS_TOOFAR_DISTANCE.
                CheckListPopup toofarDist = new CheckListPopup();
                toofarDist.setType(Constants.SETTINGS_NOTIFICATIONS_TOOFAR_DISTANCE);
                toofarDist.setCheckListInterface(new CheckListPopup.CheckListInterface() {
                    @Override
                    public void optionSelected(String distance, String setting, int position) {
                        setPreferences(distance, Constants.SETTINGS_NOTIFICATIONS_TOOFAR_DISTANCE);
                    }

                    @Override
                    public void optionSelected(int index) {
                    }
                });
                toofarDist.show(transTaskToofarDist, getString(R.string.popup_bundle));
                break;

            case R.id.activity_settings_notifications_popup_wrapper:
                // Toggling fires notificationsPopupChanged, which stores the flag.
                popup.setChecked(!popup.isChecked());
                break;

        }
    }//end onClick


    /*
     * set string preferences
     */
    private void setPreferences(String value, int setting) {

        // Updates the row text first, then stores. The row shows exactly the string the popup
        // returned, while storage gets that string after locatePreference maps it; onResume later
        // rebuilds the text from the stored value with locateOption.
        switch (setting) {

            case Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_TYPE:
                // Each case finds the text child inside its row field, so this relies on the
                // fields, not on the popup locals that shadow them in onClick.
                TextView waypointTypeText = waypointType.findViewById(R.id.activity_settings_notifications_waypoint_type_text);
                waypointTypeText.setText(value);
                break;

            case Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_DISTANCE:
                TextView waypointDistanceText = waypointDistance.findViewById(R.id.activity_settings_notifications_waypoint_distance_text);
                waypointDistanceText.setText(value);
                break;

            case Constants.SETTINGS_NOTIFICATIONS_POI_TYPE:
                TextView poiTypeText = poiType.findViewById(R.id.activity_settings_notifications_poi_type_text);
                poiTypeText.setText(value);
                break;

            case Constants.SETTINGS_NOTIFICATIONS_POI_DISTANCE:
                TextView poiDistanceText = poiDistance.findViewById(R.id.activity_settings_notifications_poi_distance_text);
                poiDistanceText.setText(value);
                break;

            case Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_TYPE:
                TextView mypointsTypeText = mypointsType.findViewById(R.id.activity_settings_notifications_mypoints_type_text);
                mypointsTypeText.setText(value);
                break;

            case Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_DISTANCE:
                TextView mypointsDistanceText = mypointsDistance.findViewById(R.id.activity_settings_notifications_mypoints_distance_text);
                mypointsDistanceText.setText(value);
                break;

            case Constants.SETTINGS_NOTIFICATIONS_TOOFAR_DISTANCE:
                TextView toofarDistanceText = toofarDistance.findViewById(R.id.activity_settings_notifications_toofar_distance_text);
                toofarDistanceText.setText(value);
                break;

            // Any other setting id changes no row text but is still stored below.
            default:
                break;

        }

        // Utils.locatePreference converts the chosen string for this setting id into the form
        // passed to SMTApp.settings.setPreferences, the same store the boolean overload writes to.
        SMTApp.settings.setPreferences(Utils.locatePreference(SettingsNotificationsActivity.this, value, setting), setting);

    }//end setPreferences


    /*
     * set boolean preferences
     */
    private void setPreferences(boolean value, int setting) {
        // Booleans are stored as the literal strings "true" and "false" through the same
        // string-based store. No row text is touched, because the checkbox already shows its own
        // state and its handler has set the description before calling here.
        SMTApp.settings.setPreferences(value ? "true" : "false", setting);
    }//end setPreferences

}//end SettingsNotificationsActivity class
