/*
 * Shows the current heading and lets the user start bearing navigation, either due north or along
 * the heading on screen. Two check boxes make the choice, and at most one stays checked. While no
 * router is active the heading comes from the orientation sensor. Once the service reports bearing
 * navigation, router callbacks supply it and the sensor is released. Listeners set up in
 * onCreateView are removed in onDestroyView, and the heading label doubles as accessibility text
 * announced at most every five seconds.
 */
package com.startapp.smtrail.fragment;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTService;
import com.startapp.smtrail.SMTServiceStatus;
import com.startapp.smtrail.activity.CompassActivity;
import com.startapp.smtrail.activity.MainActivity;
import com.startapp.smtrail.core.SMTRouterListener;
import com.startapp.smtrail.core.routers.SMTRouter;
import com.startapp.smtrail.utils.AppManager;

import org.caltelin.gpx.beans.Waypoint;

public class CompassBearingFragment extends Fragment implements SensorEventListener,
    CompoundButton.OnCheckedChangeListener, SMTServiceStatus.SMTServiceStatusListener, SMTRouterListener {
    private CheckBox northBtn;
    private CheckBox markBtn;
    private TextView bearingText;
    private MainActivity mainActivity;
    private CompassActivity compassActivity;
    private SensorManager sensorManager;
    /**
     * Time the heading was last spoken; it starts at view creation, so nothing is announced in the
     * first five seconds.
     */
    private long lastBearingTalkbackSpeaked;

    /**
     * Heading in whole degrees, from the sensor or the router; the mark button starts navigation
     * along it.
     */
    private int currentBearing = 0;
    private View compassView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity = (MainActivity) AppManager.getAppManager().findActivity(MainActivity.class);
        compassActivity = (CompassActivity) AppManager.getAppManager().findActivity(CompassActivity.class);

        View v = inflater.inflate(R.layout.fragment_navigator_bearing, container, false);

        northBtn = v.findViewById(R.id.fragment_navigator_bearing_north);
        markBtn = v.findViewById(R.id.fragment_navigator_bearing_mark);
        // These two views are looked up in the host compass activity's layout, not in the inflated
        // fragment view.
        compassView = compassActivity.findViewById(R.id.fragment_navigator_compass);
        bearingText = compassActivity.findViewById(R.id.fragment_navigation_bearing_text);

        northBtn.setOnCheckedChangeListener(this);
        markBtn.setOnCheckedChangeListener(this);

        SMTApp.serviceStatus.register(this);
        tryRegister();

        sensorManager = (SensorManager) compassActivity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor;

        lastBearingTalkbackSpeaked = System.currentTimeMillis();

        // The sensor is only needed when no router supplies a heading. With a router running, or
        // no service yet, it stays off until a status change.
        if (mainActivity.getService() != null && mainActivity.getService().getRouter() == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            Log.d("SMTrail", ">>>>>>>>> registering sensor");
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }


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
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.fragment_navigator_bearing_north) {
            if (isChecked) {
                // Unchecking the other box fires its listener first, which stops the current
                // navigation before the new one starts; a box that is already unchecked fires
                // nothing.
                markBtn.setChecked(false);
                Log.d("SMTrail", "[CompassBearingFragment] Start bearing navigation: 0");
                mainActivity.startBearingNavigation(0);
            }
            else {
                mainActivity.stopNavigation();
            }
        }
        else if (id == R.id.fragment_navigator_bearing_mark) {
            if (isChecked) {
                northBtn.setChecked(false);
                Log.d("SMTrail", "[CompassBearingFragment] Start bearing navigation: " + currentBearing);
                mainActivity.startBearingNavigation(currentBearing);
            }
            else {
                mainActivity.stopNavigation();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For the orientation sensor values[0] is the azimuth in degrees, and the fraction is
        // dropped here.
        currentBearing = (int) event.values[0];
        updateBearingLabel();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onServiceStatusChange(SMTServiceStatus.Status s) {
        Log.d("SMTrail", ">>>> service status change: " + s);
        switch (s) {
            // Bearing navigation has begun, so the router now reports the heading: the sensor is
            // released and the fragment subscribes to router callbacks instead.
            case BEARING:
                Log.d("SMTrail", ">>>>>>>>> unregistering sensor");
                sensorManager.unregisterListener(this);
                tryRegister();
                break;
            default:
                // Any other status hands the heading back to the sensor.
                Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                Log.d("SMTrail", ">>>>>>>>> registering sensor");
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
                break;
        }
    }

    /**
     * Does nothing while the activity has no service; registration is tried again on the BEARING
     * status.
     */
    private void tryRegister() {
        SMTService s = compassActivity.getService();
        if (s != null) {
            s.register(this);
        }
    }

    @Override
    public void onMessageReceived(SMTRouter router, String message) {

    }

    @Override
    public void onDestinyReached(SMTRouter router) {

    }

    @Override
    public void onNextWaypointChanged(SMTRouter router, int waypoint) {

    }

    @Override
    public void onCurrentBearingChanged(SMTRouter router) {
        update(router);
    }

    private void update(SMTRouter router) {
        int bear = router.getCurrentBearing();
        int desiredBearing = router.getDesiredBearing();

        // The raw difference is not normalised: heading 90 and desired 30 give diff 60, and the
        // compass receives -60.
        int diff = bear - desiredBearing;
        compassActivity.updateDesiredBearing(-diff);

        // Stores the router's heading so the label and the mark button use it.
        currentBearing = bear;
        updateBearingLabel();
    }

    private void updateBearingLabel() {
        String bearingStr = SMT.DEGREES_FORMAT.format(currentBearing);
        bearingText.setText(bearingStr + "º");
        // getString needs an attached fragment; without one only the visible text is updated.
        if (getContext() != null) {
            compassView.setContentDescription(getString(R.string.human_coarse, bearingStr));


            if (compassView.isAccessibilityFocused()) {
                // Spoken announcements are limited to one per 5000 ms while the compass has
                // accessibility focus, though the content description is refreshed on every call.
                if (System.currentTimeMillis() - lastBearingTalkbackSpeaked > 5000) {
                    compassView.announceForAccessibility(getString(R.string.human_coarse, bearingStr));
                    lastBearingTalkbackSpeaked = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void onDesiredBearingChanged(SMTRouter router) {
        update(router);
    }

    @Override
    public void onLocationChanged(SMTRouter router, Location l) {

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
}
