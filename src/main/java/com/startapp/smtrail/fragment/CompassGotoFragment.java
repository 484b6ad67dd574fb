/*
 * Shows the goto target's name, the remaining distance and the turn needed toward it. Buttons stop
 * or resume navigation or open the target's details. The fragment listens for service status and,
 * once the service exists, for router callbacks; bearing changes from the router drive every
 * display update. Listeners added in onCreateView are removed in onDestroyView.
 */
package com.startapp.smtrail.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTService;
import com.startapp.smtrail.SMTServiceStatus;
import com.startapp.smtrail.activity.CompassActivity;
import com.startapp.smtrail.activity.MainActivity;
import com.startapp.smtrail.activity.PointInfoActivity;
import com.startapp.smtrail.core.SMTRouterListener;
import com.startapp.smtrail.core.routers.SMTRouter;
import com.startapp.smtrail.utils.AppManager;
import com.startapp.smtrail.utils.SMTUtils;

import java.util.Locale;

import org.caltelin.gpx.beans.Waypoint;

public class CompassGotoFragment extends Fragment
    implements SMTServiceStatus.SMTServiceStatusListener, SMTRouterListener, View.OnClickListener {
    private TextView pointName;
    private View distanceWrapper;
    private TextView distance;
    private TextView distanceUnits;
    private MainActivity mainActivity;
    private CompassActivity compassActivity;
    private TextView btnStop;
    private TextView btnResume;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity = (MainActivity) AppManager.getAppManager().findActivity(MainActivity.class);
        compassActivity = (CompassActivity) AppManager.getAppManager().findActivity(CompassActivity.class);

        final View v = inflater.inflate(R.layout.fragment_navigator_goto, container, false);

        pointName = v.findViewById(R.id.fragment_navigator_goto_title);
        distanceWrapper = v.findViewById(R.id.fragment_navigator_goto_distance_wrapper);
        distance = v.findViewById(R.id.fragment_navigator_goto_distance);
        distanceUnits = v.findViewById(R.id.fragment_navigator_goto_distance_units);
        btnStop = v.findViewById(R.id.btn_stop);
        btnResume = v.findViewById(R.id.btn_resume);


        btnStop.setOnClickListener(this);
        btnResume.setOnClickListener(this);

        View info = v.findViewById(R.id.btn_info);
        info.setOnClickListener(this);

        SMTApp.serviceStatus.register(this);
        tryRegister();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes what onCreateView set up, so a closed screen's fragment gets no more callbacks.
        SMTApp.serviceStatus.unregister(this);
        SMTService service = compassActivity.getService();
        if (service != null) {
            service.unregister(this);
        }
    }

    @Override
    public void onServiceStatusChange(SMTServiceStatus.Status s) {
        // Only the GOTO status reruns registration, so the name and buttons follow the service
        // state; other statuses leave the display unchanged.
        if (SMTServiceStatus.Status.GOTO == s) {
            tryRegister();
        }
    }

    /**
     * Registers for router callbacks and syncs the title and buttons with the service; it does
     * nothing until the activity has a service.
     */
    private void tryRegister() {
        SMTService service = compassActivity.getService();
        if (service != null) {
            service.register(this);
            pointName.setText(service.getNextWaypointName());

            // Exactly one of stop and resume is visible, matching whether the service is
            // navigating.
            if (service.isNavigating()) {
                btnStop.setVisibility(View.VISIBLE);
                btnResume.setVisibility(View.GONE);
            }
            else {
                btnStop.setVisibility(View.GONE);
                btnResume.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onMessageReceived(SMTRouter l, String message) {

    }

    @Override
    public void onDestinyReached(SMTRouter l) {

    }

    @Override
    public void onNextWaypointChanged(SMTRouter l, int waypoint) {

    }

    @Override
    public void onCurrentBearingChanged(SMTRouter r) {
        update(r);
    }

    private void update(SMTRouter r) {
        // Router callbacks can arrive after the fragment is detached, when getString and
        // getContext no longer work.
        if (!isAdded()) return;

        int bear = r.getCurrentBearing();
        int desiredBearing = r.getDesiredBearing();

        // The heading difference goes through SMTUtils.trunkAngle before the compass receives its
        // negation.
        int diff = (int) SMTUtils.trunkAngle(bear - desiredBearing);
        compassActivity.updateDesiredBearing(-diff);

        // The numeric turn is shown only when the compass reports a limbo; otherwise the text view
        // is hidden.
        if (compassActivity.compass.hasLimbo()) {
            compassActivity.findViewById(R.id.fragment_navigation_bearing_text).setVisibility(View.VISIBLE);
            ((TextView) compassActivity.findViewById(R.id.fragment_navigation_bearing_text))
                .setText(String.format(Locale.getDefault(), "%d\u00BA", -diff));

            // Locales whose language code starts with en get an English spoken description, and
            // every other locale gets the fixed Spanish phrase.
            if (Locale.getDefault().getLanguage().startsWith("en")) {
                compassActivity.findViewById(R.id.fragment_navigation_bearing_text).setContentDescription(
                    String.format(Locale.getDefault(), "%d degrees coarse", -diff));
            }
            else {
                compassActivity.findViewById(R.id.fragment_navigation_bearing_text).setContentDescription(
                    String.format(Locale.getDefault(), "Rumbo %d grados", -diff));
            }
        }
        else {
            compassActivity.findViewById(R.id.fragment_navigation_bearing_text).setVisibility(View.GONE);
        }

        // metersToHuman splits the router's destination distance into a value, a unit and a spoken
        // form, and the spoken form is appended to the accessibility label.
        int distToDestination = r.getDistanceToDestination();
        String[] humanDist = SMTUtils.metersToHuman(distToDestination, getContext());
        distance.setText(humanDist[0]);
        distanceUnits.setText(humanDist[1]);
        distanceWrapper.setContentDescription(getString(R.string.distance_to_next_point) + humanDist[2]);
    }

    @Override
    public void onDesiredBearingChanged(SMTRouter r) {
        update(r);
    }

    @Override
    public void onLocationChanged(SMTRouter l, Location location) {

    }

    @Override
    public void onFeaturedWaypointReached(SMTRouter router, Waypoint w) {

    }

    @Override
    public void onLocationProviderDisabled(SMTRouter router) {

    }

    @Override
    public void onLocationProviderEnabled(SMTRouter router) {

    }

    @Override
    public void onLocationProviderAvailable(SMTRouter router) {

    }

    @Override
    public void onLocationProviderUnavailable(SMTRouter router) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_stop) {
            mainActivity.stopNavigation();
            // The buttons swap at once instead of waiting for a status change.
            btnStop.setVisibility(View.GONE);
            btnResume.setVisibility(View.VISIBLE);
        }
        else if (id == R.id.btn_resume) {
            mainActivity.startNavigation();
            btnStop.setVisibility(View.VISIBLE);
            btnResume.setVisibility(View.GONE);
        }
        else if (id == R.id.btn_info) {
            // show the info of the selected point
            SMTApp.selection.setSelectedPoint_provisional(SMTApp.selection.getSelectedPoint());
            // Opens the details screen after the current selection has been copied into the
            // provisional selection, with the extra fromOptions set to false.
            Intent intent = new Intent(compassActivity, PointInfoActivity.class);
            intent.putExtra("fromOptions", false);
            compassActivity.startActivity(intent);
        }
    }
}
