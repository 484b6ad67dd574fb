/*
 * Shows the live navigation readout for a trail on the compass screen. It takes MainActivity and
 * CompassActivity from AppManager, binds the compass views of the activity and its own inflated
 * panel, and registers with the service status. It also registers with the service as a router
 * listener once CompassActivity has a service. Each router bearing callback runs update, which
 * turns router state into the relative angle drawn by the compass, spoken descriptions, distance,
 * precision, side separation, progress and raw router values. The stop and resume buttons drive
 * navigation through MainActivity, and the panel and info button open route details.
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
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTService;
import com.startapp.smtrail.SMTServiceStatus;
import com.startapp.smtrail.activity.CompassActivity;
import com.startapp.smtrail.activity.MainActivity;
import com.startapp.smtrail.activity.RouteInfoActivity;
import com.startapp.smtrail.core.SMTRouterListener;
import com.startapp.smtrail.core.routers.SMTRouter;
import com.startapp.smtrail.utils.AppManager;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.Utils;
import com.startapp.smtrail.view.ProgressBar;

import org.caltelin.gpx.beans.Waypoint;

public class CompassTrailFragment extends Fragment implements SMTServiceStatus.SMTServiceStatusListener, SMTRouterListener, View.OnClickListener {

    private CompassActivity compassActivity;
    private MainActivity mainActivity;

    private TextView bearingText;
    private TextView relativeHeading;
    private View trackWrapper;
    private TextView trackName;
    private TextView activeSegment;
    private TextView alpha;
    private TextView beta;
    private TextView delta;
    private View distanceWrapper;
    private TextView distance;
    private TextView distanceUnits;
    private View precisionWrapper;
    private TextView precision;
    private TextView precisionUnits;
    private TextView separation;
    private TextView separationUnits;
    private View compassView;

    private View btnStop;
    private View btnResume;

    private ProgressBar progressBar;

    /**
     * Time of the last spoken bearing announcement, in milliseconds; update speaks again only when
     * more than 5000 ms have passed since this value.
     */
    private long lastBearingTalkbackSpeaked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // Starting the clock at view creation means no bearing is announced during the first 5
        // seconds after the view is created.
        lastBearingTalkbackSpeaked = System.currentTimeMillis();

        // Both activities come from AppManager's activity lookup rather than from the fragment's
        // host; MainActivity receives the stop and resume actions.
        mainActivity = (MainActivity) AppManager.getAppManager().findActivity(MainActivity.class);

        compassActivity = (CompassActivity) AppManager.getAppManager().findActivity(CompassActivity.class);
        // The bearing text and compass belong to the activity's layout, not to this fragment's
        // view, so they are looked up on compassActivity.
        bearingText = compassActivity.findViewById(R.id.fragment_navigation_bearing_text);
        compassView = compassActivity.findViewById(R.id.fragment_navigator_compass);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_navigator_track, container, false);

        trackWrapper = view.findViewById(R.id.fragment_navigator_track_wrapper);
        trackName = view.findViewById(R.id.fragment_navigator_track_title);
        distanceWrapper = view.findViewById(R.id.fragment_navigator_track_distance_wrapper);
        distance = view.findViewById(R.id.fragment_navigator_track_distance);
        distanceUnits = view.findViewById(R.id.fragment_navigator_track_distance_units);
        precisionWrapper = view.findViewById(R.id.fragment_navigator_track_error_wrapper);
        precision = view.findViewById(R.id.fragment_navigator_track_error);
        precisionUnits = view.findViewById(R.id.fragment_navigator_track_error_units);
        separation = view.findViewById(R.id.fragment_navigator_track_separation);
        separationUnits = view.findViewById(R.id.fragment_navigator_track_separation_units);
        progressBar = view.findViewById(R.id.fragment_navigator_progressbar);
        activeSegment = view.findViewById(R.id.fragment_navigator_track_active_segment);
        alpha = view.findViewById(R.id.fragment_navigator_track_alpha);
        beta = view.findViewById(R.id.fragment_navigator_track_beta);
        delta = view.findViewById(R.id.fragment_navigator_track_delta);
        relativeHeading = view.findViewById(R.id.fragment_navigator_track_relative_heading);

        btnStop = view.findViewById(R.id.btn_stop);
        btnResume = view.findViewById(R.id.btn_resume);

        btnStop.setOnClickListener(this);
        btnResume.setOnClickListener(this);
        trackWrapper.setOnClickListener(this);
        view.findViewById(R.id.btn_info).setOnClickListener(this);

        // Listening for status changes lets the fragment attach to the service later if it is not
        // there yet; tryRegister covers the case where it already is.
        SMTApp.serviceStatus.register(this);

        tryRegister();

        Utils.disableAccessibilityActionClick(trackWrapper);
        Utils.disableAccessibilityActionClick(btnStop);
        Utils.disableAccessibilityActionClick(btnResume);

        return view;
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_stop:
                // Visibility is flipped right away, so exactly one of the stop and resume buttons
                // is shown after each tap.
                mainActivity.stopNavigation();

                btnStop.setVisibility(View.GONE);
                btnResume.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_resume:
                mainActivity.startNavigation();

                btnStop.setVisibility(View.VISIBLE);
                btnResume.setVisibility(View.GONE);
                break;
            case R.id.fragment_navigator_track_wrapper:
            case R.id.btn_info:
                // Navigating details
                SMTApp.selection.setSelectedTrail_provisional(SMTApp.selection.getSelectedTrack());

                Intent intent = new Intent(compassActivity, RouteInfoActivity.class);
                intent.putExtra("fromOptions", false);
                compassActivity.startActivity(intent);
                break;
        }
    }

    @Override
    public void onServiceStatusChange(SMTServiceStatus.Status newStatus) {
        // Only a change to TRAIL triggers registration; every other status is ignored here.
        if (SMTServiceStatus.Status.TRAIL != newStatus)
            return;

        tryRegister();
    }

    /**
     * Registers with CompassActivity's service when it exists and syncs the track title and the
     * stop or resume button with the service's navigating state. With no service it does nothing,
     * and a later change to TRAIL calls it again.
     */
    private void tryRegister() {
        SMTService service = compassActivity.getService();

        if (service != null) {
            service.register(this);

            trackName.setText(service.getTrackName());

            if (service.isNavigating()) {
                btnStop.setVisibility(View.VISIBLE);
                btnResume.setVisibility(View.GONE);
            } else {
                btnStop.setVisibility(View.GONE);
                btnResume.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCurrentBearingChanged(SMTRouter router) {
        update(router);
    }

    private void update(SMTRouter router) {
        // Router callbacks can arrive when the fragment is not attached; getString and getContext
        // below need an attached fragment, so the update stops here.
        if (!isAdded())
            return;

        // Positive offset: turn left; negative offset: turn right
        int bearingOffset = (int) SMTUtils.trunkAngle(router.getCurrentBearing() - router.getDesiredBearing());
        // The compass receives the negated offset; for example, a current bearing 30 and a desired
        // bearing 10 give an offset of 20, meaning turn left, which is drawn as -20.
        int currentBearing = -bearingOffset;
        compassActivity.updateDesiredBearing(currentBearing);

        // When the compass reports hasLimbo the angle is shown as text and spoken; otherwise the
        // text is hidden and the compass loses its description.
        if (compassActivity.compass.hasLimbo()) {
            String degrees = SMT.DEGREES_FORMAT.format(currentBearing);

            bearingText.setVisibility(View.VISIBLE);
            // The º character is appended as the degree mark.
            bearingText.setText(degrees + '\u00ba');

            String compassContentDescription;

            // During a trail the description states the turn; for example, an offset of -15
            // selects the right-turn string with 15. Outside a trail it gives the plain course in
            // formatted degrees.
            if (SMTApp.serviceStatus.getStatus() == SMTServiceStatus.Status.TRAIL) {
                if (bearingOffset == 0)
                    compassContentDescription = getString(R.string.navigation_bearing_course_keep);
                else if (bearingOffset > 0)
                    compassContentDescription = getString(R.string.navigation_bearing_course_left, bearingOffset);
                else
                    compassContentDescription = getString(R.string.navigation_bearing_course_right, -bearingOffset);
            } else
                compassContentDescription = getString(R.string.human_coarse, degrees);

            compassView.setContentDescription(compassContentDescription);

            // Speaking only while the compass has accessibility focus, and at most once every 5
            // seconds, keeps frequent bearing updates from flooding the screen reader.
            if (compassView.isAccessibilityFocused() && System.currentTimeMillis() - lastBearingTalkbackSpeaked > 5000) {
                compassView.announceForAccessibility(compassContentDescription);
                lastBearingTalkbackSpeaked = System.currentTimeMillis();
            }
        } else {
            compassActivity.findViewById(R.id.fragment_navigation_bearing_text).setVisibility(View.GONE);
            compassView.setContentDescription(null);
        }

        // The array from metersToHuman is used as number at index 0, unit at index 1 and spoken
        // form at index 2, which goes into the content description.
        String[] humanMeters = SMTUtils.metersToHuman(router.getDistanceToDestination(), getContext());

        distance.setText(humanMeters[0]);
        distanceUnits.setText(humanMeters[1]);

        distanceWrapper.setContentDescription(getString(R.string.distance_to_next_point) + humanMeters[2]);

        humanMeters = SMTUtils.metersToHuman(router.getPrecision(), getContext());

        precision.setText(humanMeters[0]);
        precisionUnits.setText(humanMeters[1]);

        precisionWrapper.setContentDescription(getString(R.string.precision) + humanMeters[2]);

        // The sign picks the arrow, and the text shows the absolute value; for example, -12 shows
        // the left arrow with the value for 12 meters, and 0 shows the double circle.
        int separationMeters = router.getSeparation();

        if (separationMeters > 0)
            separation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_right_white, 0, 0, 0);
        else if (separationMeters < 0)
            separation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_left_white, 0, 0, 0);
        else
            separation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_double, 0, 0, 0);

        humanMeters = SMTUtils.metersToHuman(Math.abs(separationMeters), getContext());

        separation.setText(humanMeters[0]);
        separationUnits.setText(humanMeters[1]);

        int waypointCount = router.getWaypointCount();
        int waypointIndex = router.getCurrentWaypointIndex();

        // Progress is an integer percent: waypoint index 3 of 8 gives 3*100/8 = 37. Zero waypoints
        // throw ArithmeticException, which is caught to show 0, and a negative index also shows 0.
        if (waypointIndex >= 0)
            try {
                progressBar.setProgress(waypointIndex * 100 / waypointCount);
            } catch (ArithmeticException e) {
                progressBar.setProgress(0);
            }
        else
            progressBar.setProgress(0);

        // These router values are shown unformatted as plain strings.
        activeSegment.setText(router.getActiveSegment());
        alpha.setText(String.valueOf(router.getAlpha()));
        beta.setText(String.valueOf(router.getBeta()));
        delta.setText(String.valueOf(router.getDelta()));
        relativeHeading.setText(String.valueOf(router.getRelativeHeading()));
    }

    @Override
    public void onDestinyReached(SMTRouter router) {
        // Arrival fills the bar to 100 whatever the waypoint index was.
        progressBar.setProgress(100);
    }

    @Override
    public void onDesiredBearingChanged(SMTRouter router) {
        update(router);
    }

    /**
     * Waypoint, location, message and provider events leave this screen unchanged; only bearing
     * changes and arrival update it.
     */
    @Override
    public void onNextWaypointChanged(SMTRouter router, int index) {
    }

    @Override
    public void onLocationChanged(SMTRouter router, Location location) {
    }

    @Override
    public void onFeaturedWaypointReached(SMTRouter router, Waypoint waypoint) {
    }

    @Override
    public void onMessageReceived(SMTRouter router, String text) {
    }

    @Override
    public void onLocationProviderEnabled(SMTRouter router) {
    }

    @Override
    public void onLocationProviderDisabled(SMTRouter router) {
    }

    @Override
    public void onLocationProviderAvailable(SMTRouter router) {
    }

    @Override
    public void onLocationProviderUnavailable(SMTRouter router) {
    }
}
