package com.startapp.smtrail.core;

import android.location.Location;

import com.startapp.smtrail.SMTBus;
import com.startapp.smtrail.SMTService;
import com.startapp.smtrail.core.routers.SMTRouter;

import org.caltelin.gpx.beans.Waypoint;

/**
 * Listener that SMTService registers first on each router it starts. It announces the featured
 * waypoints reached, which the screens notify and speak.
 */
public class SMTLeader implements SMTRouterListener {

    private final SMTService service;

    public SMTLeader(SMTService service) {
        this.service = service;
    }

    @Override
    public void onFeaturedWaypointReached(SMTRouter router, Waypoint waypoint) {
        float[] meters = new float[1];
        Location location = router.getLocation();
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                waypoint.getLatitude(), waypoint.getLongitude(), meters);
        SMTBus.getDefault().postSticky(new SMTBus.SMTNearWaypointEvent(waypoint, String.format("%.1f", meters[0])));
    }

    @Override
    public void onCurrentBearingChanged(SMTRouter router) {
    }

    @Override
    public void onDesiredBearingChanged(SMTRouter router) {
    }

    @Override
    public void onDestinyReached(SMTRouter router) {
    }

    @Override
    public void onLocationProviderAvailable(SMTRouter router) {
    }

    @Override
    public void onLocationProviderDisabled(SMTRouter router) {
    }

    @Override
    public void onLocationProviderEnabled(SMTRouter router) {
    }

    @Override
    public void onLocationProviderUnavailable(SMTRouter router) {
    }

    @Override
    public void onNextWaypointChanged(SMTRouter router, int nextWaypointIndex) {
    }

    @Override
    public void onLocationChanged(SMTRouter router, Location location) {
    }

    @Override
    public void onMessageReceived(SMTRouter router, String message) {
    }
}
