package com.startapp.smtrail.core;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTBus;
import com.startapp.smtrail.SMTService;
import com.startapp.smtrail.SMTSounds;
import com.startapp.smtrail.core.routers.SMTRouter;

import org.caltelin.gpx.beans.Waypoint;

/**
 * Listener that SMTService registers first on each router it starts. It plays the direction cues,
 * announces the featured waypoints reached, which the screens notify and speak, warns when the
 * walker leaves the route, and ends the navigation on arrival.
 */
public class SMTLeader implements SMTRouterListener {

    private final SMTService service;
    /**
     * Main-looper handler, so the stop runs after the router's current callback has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * No cue plays before the router has given a desired bearing (a point or route needs a fix).
     */
    private boolean guiding;
    /**
     * Elapsed-realtime ms of the last cue; it starts at 0, so the first cue is never held back.
     */
    private long lastPlay;
    private boolean tooFar;

    public SMTLeader(SMTService service) {
        this.service = service;
    }

    /**
     * Plays the cue for the deviation, paced as ActiveCoach does: every sounds-speed ms at 90
     * degrees off or more, up to eight times slower on course, and every 5 s beyond 135 degrees.
     */
    private void guide() {
        if (!guiding) return;
        final float deviation = service.getDeviation();
        final float deviationAbs = Math.abs(deviation);
        final long speed = SMTApp.settings.getSettingsSoundsSpeed();
        // This value is kept only beyond 135 degrees off.
        long interval = 5000;
        if (deviationAbs <= 135) {
            // From 90 to 135 degrees the pace stays at its fastest, speed ms.
            final float x = deviationAbs > 90 ? 90 : deviationAbs;
            // Linear from 8 × speed on course to speed at 90 degrees; e.g. speed 300 at 45 degrees
            // gives 45 × 2100 / 90 + 300 = 1350 ms.
            interval = (long) (((90 - x) * (speed * 8 - speed) / 90) + speed);
        }
        // elapsedRealtime only moves forward, so a changed wall clock neither silences cues nor
        // bunches them.
        final long now = SystemClock.elapsedRealtime();
        if (now - lastPlay > interval) {
            SMTSounds.play(deviation);
            lastPlay = now;
        }
    }

    @Override
    public void onFeaturedWaypointReached(SMTRouter router, Waypoint waypoint) {
        float[] meters = new float[1];
        Location location = router.getLocation();
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                waypoint.getLatitude(), waypoint.getLongitude(), meters);
        // Sticky, so a screen that subscribes later still gets the last waypoint. The distance is
        // meters with one decimal in the default locale, so the separator may be a comma.
        SMTBus.getDefault().postSticky(new SMTBus.SMTNearWaypointEvent(waypoint, String.format("%.1f", meters[0])));
    }

    @Override
    public void onCurrentBearingChanged(SMTRouter router) {
        guide();
    }

    @Override
    public void onDesiredBearingChanged(SMTRouter router) {
        // Never set back to false, so once any desired bearing has arrived, cues continue for this
        // leader's life.
        guiding = true;
        guide();
    }

    /**
     * The router has stopped itself; the service is stopped once the router's listener loop is
     * over, since stopping clears the listeners still to be told.
     */
    @Override
    public void onDestinyReached(final SMTRouter router) {
        handler.post(() -> {
            // If the router was replaced before the post ran, the current navigation is left
            // alone.
            if (service.getRouter() == router) {
                service.stopNavigation();
            }
        });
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

    /**
     * Warns once each time the walker goes farther from the route than the too-far setting.
     */
    @Override
    public void onLocationChanged(SMTRouter router, Location location) {
        // Only the size of the separation counts, not its sign. With the warning setting off, the
        // walker never counts as far.
        boolean far = SMTApp.settings.getSettingsNotificationsToofarEnabled()
                && Math.abs(router.getSeparation()) > SMTApp.settings.getSettingsNotificationsToofarDistance();
        if (far && !tooFar) {
            SMTSounds.speak(service.getString(R.string.r_notifications_toofar));
        }
        // Cleared whenever the walker is back within range or the warning is off, so each new
        // departure warns again.
        tooFar = far;
    }

    @Override
    public void onMessageReceived(SMTRouter router, String message) {
    }
}
