/*
 * Callbacks a running SMTRouter makes on its listeners. Every method gets the router itself, so a
 * listener reads the location, bearings or separation it needs from it. SMTLeader implements it to
 * pace its cues, announce waypoints and stop at arrival.
 */
package com.startapp.smtrail.core;

import android.location.Location;

import com.startapp.smtrail.core.routers.SMTRouter;

import org.caltelin.gpx.beans.Waypoint;

/**
 * Receives the events of a running SMTRouter.
 */
public interface SMTRouterListener {

    void onCurrentBearingChanged(SMTRouter router);

    /**
     * SMTLeader starts playing cues only after the first call to this method.
     */
    void onDesiredBearingChanged(SMTRouter router);

    void onFeaturedWaypointReached(SMTRouter router, Waypoint waypoint);

    void onDestinyReached(SMTRouter router);

    void onLocationProviderAvailable(SMTRouter router);

    void onLocationProviderDisabled(SMTRouter router);

    void onLocationProviderEnabled(SMTRouter router);

    void onLocationProviderUnavailable(SMTRouter router);

    void onNextWaypointChanged(SMTRouter router, int nextWaypointIndex);

    void onLocationChanged(SMTRouter router, Location location);

    void onMessageReceived(SMTRouter router, String message);
}
