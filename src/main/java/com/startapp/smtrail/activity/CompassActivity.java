package com.startapp.smtrail.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTService;
import com.startapp.smtrail.SMTServiceStatus;
import com.startapp.smtrail.core.routers.SMTRouter;
import com.startapp.smtrail.fragment.CompassBearingFragment;
import com.startapp.smtrail.fragment.CompassGotoFragment;
import com.startapp.smtrail.fragment.CompassTrailFragment;
import com.startapp.smtrail.utils.AppManager;
import com.startapp.smtrail.view.CompassView;

import org.caltelin.gpx.beans.Waypoint;

/**
 * Compass screen. The north needle follows the orientation sensor; the fragment picked from the
 * selection (point, else route, else free bearing) turns the limb through updateDesiredBearing.
 */
public class CompassActivity extends SMTServiceActivity implements SensorEventListener,
        SMTServiceStatus.SMTServiceStatusListener {

    /**
     * Public because the fragments, in another package, read it.
     */
    public CompassView compass;
    private SensorManager sman;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_compass);
        // The fragments look this screen up on the stack as soon as their views are built.
        AppManager.getAppManager().addActivity(this);
        super.onCreateView(savedInstanceState);

        compass = findViewById(R.id.fragment_navigator_compass);

        sman = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without this sensor; the north needle then never moves.
        Sensor sensor = sman.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (sensor != null) {
            // SENSOR_DELAY_UI is a rate suited to on-screen updates.
            sman.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
        // Paired with the unregister in onDestroy.
        SMTApp.serviceStatus.register(this);

        // Same precedence as MainActivity.startNavigation: a selected point wins over a route.
        Fragment fragment;
        if (SMTApp.selection.getSelectedPoint() != null) {
            fragment = new CompassGotoFragment();
        } else if (SMTApp.selection.getSelectedTrack() != null) {
            fragment = new CompassTrailFragment();
        } else {
            fragment = new CompassBearingFragment();
        }
        // replace, not add: on recreation, any restored fragment is swapped for the new one, so
        // the container holds just one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.compass_fragment_container, fragment)
                .commit();
    }

    @Override
    protected void onDestroy() {
        // Null only if the screen is destroyed before onCreateView has set it.
        if (sman != null) {
            sman.unregisterListener(this);
        }
        SMTApp.serviceStatus.unregister(this);
        // Paired with the addActivity in onCreateView.
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Lets the fragments reach the bound service. It is null until the service connects.
     */
    public SMTService getService() {
        return service;
    }

    /**
     * Turns the limb by the deviation from the current heading. The limb is drawn only while the
     * router can give a desired bearing: the point and trail routers need a location fix for it,
     * otherwise the compass shows the no-signal text.
     */
    public void updateDesiredBearing(int deviation) {
        // Before the service binds, or after it disconnects, there is no router and the limb is
        // hidden.
        SMTRouter router = service != null ? service.getRouter() : null;
        // BEARING and NORTH routers need no location fix to give a bearing.
        compass.hasLimbo(router != null && (router.getLocation() != null
                || router.getType() == SMTRouter.Type.BEARING || router.getType() == SMTRouter.Type.NORTH));
        // The deviation is set even while the limb is hidden, so the limb is already correct when
        // it reappears.
        compass.setDeviation(deviation);
    }

    /**
     * Facing east, values[0] is 90 and north is drawn at -90, a quarter turn to the left.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the heading; north lies that many degrees to the left of it.
        compass.setNorthAngle(-event.values[0]);
    }

    /**
     * Accuracy changes are ignored; every reading is drawn as it comes.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onServiceStatusChange(SMTServiceStatus.Status status) {
        // With no navigation there is no desired bearing, so the limb goes away.
        if (status == SMTServiceStatus.Status.IDLE) {
            // Other statuses leave the limb as updateDesiredBearing last set it.
            compass.setLimboEnabled(false);
        }
    }

    @Override
    public void onServiceConnected() {
        // The base connection has already registered this screen with the router.
    }

    @Override
    public void onServiceDisconnected() {
    }

    /**
     * The remaining router callbacks are empty: this screen draws nothing from them.
     */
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
    }

    @Override
    public void onDesiredBearingChanged(SMTRouter router) {
    }

    @Override
    public void onLocationChanged(SMTRouter router, Location location) {
    }

    @Override
    public void onFeaturedWaypointReached(SMTRouter router, Waypoint waypoint) {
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
