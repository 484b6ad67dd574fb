/*
 * Shows a list of options in a popup and reports the user's pick to a listener. The caller sets
 * the list kind with setType before the popup's activity is created. For sponsor lists it also
 * sets the sponsors and sponsor text, and it sets the CheckListInterface. onCreateView binds the
 * close button and the RecyclerView. onActivityCreated then runs initData, which builds the titles
 * and subtitles for that kind and hands them to a CheckListAdapter. The adapter's click callbacks
 * forward to the listener and close the popup, while the close button only closes it.
 */
package com.startapp.smtrail.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.startapp.smtrail.R;
import com.startapp.smtrail.utils.Constants;
import com.startapp.smtrail.adapter.CheckListAdapter;
import com.startapp.smtrail.model.Sponsor;

import java.util.ArrayList;
import java.util.List;

public class CheckListPopup extends BasePopup implements android.view.View.OnClickListener {

    /**
     * Source of the names listed for FILTER_SPONSOR. It must be non-null when that type is shown,
     * since initData iterates it without a check.
     */
    ArrayList<Sponsor> sponsorList;
    /**
     * Passed unchanged to the adapter together with the type; this class never reads it otherwise.
     */
    String sponsorText;
    ImageView close;
    RecyclerView checkRecyclerView;
    CheckListAdapter checkListAdapter;
    /**
     * Selects which option set initData builds. A value that matches none of the switch cases
     * leaves both lists empty, so the adapter receives empty lists.
     */
    int type = -1;

    /**
     * Receives the selection. It must be set before any option is clicked, because the adapter
     * callbacks call it without a null check.
     */
    private CheckListInterface checkListInterface;

    /**
     * Two callback shapes: one carries only the position, the other also carries the clicked row's
     * title and subtitle. Which one is invoked is decided by the adapter.
     */
    public interface CheckListInterface {
        public void optionSelected(int checkedPosition);
        public void optionSelected(String title, String subtitle, int checkedPosition);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lists are built here, after onCreateView has bound the views, so checkRecyclerView
        // is already non-null and getString has an attached context.
        initData();
    }

    /**
     * Must be called before the popup is shown. initData reads type once, so a later change does
     * not rebuild the list.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        close = v.findViewById(R.id.activity_settings_notifications_back_button);
        checkRecyclerView = v.findViewById(R.id.rv_options);
        // Routes the close button to this class's onClick, which dismisses without notifying the
        // listener.
        close.setOnClickListener(this::onClick);
        return v;
    }

    /**
     * Builds the option titles for the current type, and subtitles only for the bearing type, then
     * attaches a new adapter. Each case adds entries in a fixed order, so adding, removing or
     * reordering lines changes which index each string has in the lists the adapter receives.
     */
    public void initData(){
        List<String> listOptions;
        List<String> listSubtitles;
        listOptions = new ArrayList<>();
        listSubtitles = new ArrayList<>();

        switch (type){
            case Constants.SETTINGS_SOUNDS_TYPE:
                listOptions.add(getString(R.string.r_sounds_type_mute_title));
                listOptions.add(getString(R.string.r_sounds_type_bell_title));
                listOptions.add(getString(R.string.r_sounds_type_clef_title));
                listOptions.add(getString(R.string.r_sounds_type_cue_title));
                listOptions.add(getString(R.string.r_sounds_type_haptic_title));
                listOptions.add(getString(R.string.r_sounds_type_castanet_title));
                break;
            case Constants.SETTINGS_SOUNDS_SPEED:
                listOptions.add(getString(R.string.r_sounds_speed_slow_title));
                listOptions.add(getString(R.string.r_sounds_speed_regular_title));
                listOptions.add(getString(R.string.r_sounds_speed_fast_title));
                break;
            case Constants.SETTINGS_SOUNDS_CENTRAL:
                listOptions.add(getString(R.string.r_sounds_central_same_title));
                listOptions.add(getString(R.string.r_sounds_central_different_title));
                listOptions.add(getString(R.string.r_sounds_central_none_title));
                break;
            case Constants.FILTER_SORT_POINTS:
                listOptions.add(getString(R.string.r_sort_1));
                listOptions.add(getString(R.string.r_sort_2));
                break;
            // Sponsor names come from setSponsors instead of string resources, one title per
            // sponsor in list order. An empty list yields no options.
            case Constants.FILTER_SPONSOR:
                for (Sponsor s: sponsorList) {
                    listOptions.add(s.getEntity_name());
                }
                break;
            // The only case that fills listSubtitles. It adds four titles and four subtitles in
            // matching order, so index i of each list belongs together; every other case passes an
            // empty subtitle list.
            case Constants.SETTINGS_NAVIGATION_BEARING_TYPE:
                listOptions.add(getString(R.string.r_navigation_bearing_type_corridor_narrow_title));
                listOptions.add(getString(R.string.r_navigation_bearing_type_corridor_regular_title));
                listOptions.add(getString(R.string.r_navigation_bearing_type_corridor_wide_title));
                listOptions.add(getString(R.string.r_navigation_bearing_type_point_title));
                listSubtitles.add(getString(R.string.r_navigation_bearing_type_corridor_narrow_subtitle));
                listSubtitles.add(getString(R.string.r_navigation_bearing_type_corridor_regular_subtitle));
                listSubtitles.add(getString(R.string.r_navigation_bearing_type_corridor_wide_subtitle));
                listSubtitles.add(getString(R.string.r_navigation_bearing_type_point_subtitle));
                break;
            case Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_TYPE:
                listOptions.add(getString(R.string.r_notifications_waypoint_type_title_distance));
                listOptions.add(getString(R.string.r_notifications_waypoint_type_title_next));
                listOptions.add(getString(R.string.r_notifications_waypoint_type_title_sound));
                break;
            case Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_DISTANCE:
                listOptions.add(getString(R.string.r_notifications_waypoint_distance_title_5));
                listOptions.add(getString(R.string.r_notifications_waypoint_distance_title_10));
                listOptions.add(getString(R.string.r_notifications_waypoint_distance_title_15));
                listOptions.add(getString(R.string.r_notifications_waypoint_distance_title_25));
                break;
            case Constants.SETTINGS_NOTIFICATIONS_POI_TYPE:
                listOptions.add(getString(R.string.r_notifications_poi_type_title_distance));
                listOptions.add(getString(R.string.r_notifications_poi_type_title_next));
                listOptions.add(getString(R.string.r_notifications_poi_type_title_sound));
                break;
            case Constants.SETTINGS_NOTIFICATIONS_POI_DISTANCE:
                listOptions.add(getString(R.string.r_notifications_poi_distance_title_10));
                listOptions.add(getString(R.string.r_notifications_poi_distance_title_25));
                listOptions.add(getString(R.string.r_notifications_poi_distance_title_50));
                break;
            case Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_TYPE:
                listOptions.add(getString(R.string.r_notifications_mypoints_type_title_distance));
                listOptions.add(getString(R.string.r_notifications_mypoints_type_title_next));
                listOptions.add(getString(R.string.r_notifications_mypoints_type_title_sound));
                break;
            case Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_DISTANCE:
                listOptions.add(getString(R.string.r_notifications_mypoints_distance_title_10));
                listOptions.add(getString(R.string.r_notifications_mypoints_distance_title_25));
                listOptions.add(getString(R.string.r_notifications_mypoints_distance_title_50));
                break;
            case Constants.SETTINGS_NOTIFICATIONS_TOOFAR_DISTANCE:
                listOptions.add(getString(R.string.r_notifications_toofar_title_1));
                listOptions.add(getString(R.string.r_notifications_toofar_title_2));
                listOptions.add(getString(R.string.r_notifications_toofar_title_3));
                listOptions.add(getString(R.string.r_notifications_toofar_title_4));
                listOptions.add(getString(R.string.r_notifications_toofar_title_5));
                break;
        }

        // Both callbacks call checkListInterface first and dismiss afterwards, so the listener
        // runs while the popup is still showing.
        checkListAdapter = new CheckListAdapter(getContext(), listOptions, listSubtitles, sponsorText, type, new CheckListAdapter.CheckListAdapterInterface() {
            @Override
            public void optionClicked(String title, String subtitle, int checkedPosition) {
                checkListInterface.optionSelected(title, subtitle, checkedPosition);
                dismiss();
            }

            @Override
            public void optionClicked(int checkedPosition) {
                checkListInterface.optionSelected(checkedPosition);
                dismiss();
            }
        });
        checkRecyclerView.setAdapter(checkListAdapter);
        checkRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Used only when type is FILTER_SPONSOR. The reference is stored as given, and it must be set
     * before initData runs.
     */
    public void setSponsors(ArrayList<Sponsor> sponsorList) {
        this.sponsorList = sponsorList;
    }

    public void setSponsorText(String sponsorText) {
        this.sponsorText = sponsorText;
    }

    /**
     * Only the close button is wired here; it closes the popup without calling checkListInterface.
     */
    @Override
    public void onClick(View view) {
        dismiss();
    }

    public void setCheckListInterface(CheckListInterface checkListInterface) {
        this.checkListInterface = checkListInterface;
    }

    @Override
    public int getLayoutId() {
        return R.layout.popup_checklist;
    }

}
