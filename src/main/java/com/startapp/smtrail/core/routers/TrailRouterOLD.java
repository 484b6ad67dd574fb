/*
 * Guides the user along a trail's track points one at a time. Each location update becomes a
 * desired bearing toward the next point, and the router advances when that point is reached.
 * updateDesiredBearing does the work. On the first fix it picks the nearest track point. It
 * reports named trail waypoints within 10 m. It advances when the user is within the
 * accuracy-based minimum distance of the point, or that close to the segment leading on from it.
 * Passing the last point reports arrival and stops the router, and the getters all read the shared
 * nextWaypoint index.
 */
package com.startapp.smtrail.core.routers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTSounds;
import com.startapp.smtrail.activity.MainActivity;
import com.startapp.smtrail.core.SMTTrail;
import com.startapp.smtrail.utils.SMTUtils;

import java.util.ArrayList;
import java.util.Set;

import org.caltelin.gpx.beans.Waypoint;

public class TrailRouterOLD extends SMTRouter {
    /**
     * Radius in metres for counting the user as at a trail waypoint; the test is strict, so
     * exactly 10 m does not qualify.
     */
    private static final float FEATURED_WAYPOINT_MIN_DISTANCE = 10f;

    /**
     * The trail's own waypoints, separate from the track points used for routing; read once here.
     */
    private final Set<Waypoint> featuredWaypoints;
    private final SMTTrail trail;
    Context ctx;
    public AccessibilityManager amanager;
    private boolean checkVoiceLabelsEnabled;
    private SharedPreferences prefs;
    /**
     * Index of the next track point to reach.
     **/
    private int nextWaypoint = -1;

    private int tooFarThreshold;
    private int precision;

    /**
     * Set once the off-route distance exceeds precision plus tooFarThreshold, and cleared whenever
     * a track point is reached.
     */
    private boolean tooFarFromRoute;

    /**
     * Last featured waypoint seen; it is compared by reference, so a notification fires only when
     * it changes.
     */
    private Waypoint currentFeaturedWaypoint;

    public TrailRouterOLD(Context ctx, SMTTrail trail) {
        super(ctx, Type.TRACK);
        this.trail = trail;
        // The setting may be stored as a float or as a string; getFloat on a string throws
        // ClassCastException, so the catch parses it instead. Either way the result is 45 * value
        // + 5, truncated: 0 gives 5 m, 0.5 gives 27 m and 1 gives 50 m.
        try {
            tooFarThreshold =
                (int) (45 * PreferenceManager.getDefaultSharedPreferences(ctx).getFloat("settings_too_far_threshold", 0) + 5);
        }
        catch (ClassCastException e) {
            tooFarThreshold = (int) (45 * Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(ctx).getString("settings_too_far_threshold", "0")) + 5);
        }

        featuredWaypoints = trail.getWaypoints();
        amanager = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        this.ctx = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        checkVoiceLabelsEnabled = prefs.getBoolean("settings_enable_voice_labels", false);
        Log.d("N4V", "Too far threshold: " + tooFarThreshold);
    }

    /**
     * Scans every track point for the one closest to the current location, which must not be null;
     * an empty track gives -1. Distances are truncated to whole metres before comparing, and a tie
     * keeps the earlier index.
     */
    private int findNearestWaypoint() {
        float[] distances = new float[1];
        ArrayList<Waypoint> wps = trail.getTrackPoints();

        int bestDistance = Integer.MAX_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < wps.size(); i++) {
            Waypoint wp = wps.get(i);

            Location.distanceBetween(getLocation().getLatitude(), getLocation().getLongitude(), wp.getLatitude(),
                wp.getLongitude(), distances);
            if (bestDistance > distances[0]) {
                bestDistance = (int) distances[0];
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Returns the closest waypoint within FEATURED_WAYPOINT_MIN_DISTANCE metres of l, or null when
     * none is that close.
     */
    private Waypoint findCurrentFeaturedWaypoint(Location l) {
        Waypoint closest = null;
        float closestDistance = Float.MAX_VALUE;

        for (Waypoint wp : featuredWaypoints) {
            float[] distance = new float[1];
            Location.distanceBetween(l.getLatitude(), l.getLongitude(), wp.getLatitude(), wp.getLongitude(), distance);

            if (distance[0] < FEATURED_WAYPOINT_MIN_DISTANCE) {
                if (distance[0] < closestDistance) {
                    closest = wp;
                    closestDistance = distance[0];
                }
            }
        }
        return closest;
    }

    @Override
    public int getDistanceToDestination() {
        if (getLocation() == null) {
            return -1;
        }

        if (nextWaypoint < 0) {
            return -1;
        }

        if (nextWaypoint >= trail.getTrackPoints().size()) {
            return 0;
        }

        float[] distance = new float[1];
        Waypoint next = trail.getTrackPoints().get(nextWaypoint);
        Location.distanceBetween(next.getLatitude(), next.getLongitude(), getLocation().getLatitude(),
            getLocation().getLongitude(), distance);
        return (int) distance[0];
    }

    @Override
    public int getDistanceToNextPoint() {
        if (getLocation() == null) {
            return -1;
        }

        if (nextWaypoint < 0) {
            return -1;
        }

        if (nextWaypoint >= trail.getTrackPoints().size()) {
            return 0;
        }

        float[] distance = new float[1];
        Waypoint next = trail.getTrackPoints().get(nextWaypoint);
        Location.distanceBetween(getLocation().getLatitude(), getLocation().getLongitude(), next.getLatitude(),
            next.getLongitude(), distance);
        return (int) distance[0];
    }

    @Override
    public Intent getIntent(Context ctx) {
        return new Intent(ctx, MainActivity.class);
    }

    @Override
    public String getMessage() {
        return ctx.getString(R.string.follow_route_speak, trail.getName());
    }

    @Override
    public String getNextWaypoint() {
        // One-based label: index 0 of 12 points shows "Point 1 / 12", and the unset index -1 shows
        // "Point 0 / 12".
        return "Point " + (nextWaypoint + 1) + " / " + trail.getTrackPoints().size();
    }

    @Override
    public String getTitle() {
        return ctx.getString(R.string.navigation_route_txt);
    }

    @Override
    public String getTrackName() {
        return this.trail.getName();
    }

    @Override
    protected void updateDesiredBearing() {
        Location location = getLocation();

        if (location == null) return;

        // The start point is chosen lazily on the first fix, so the user joins the route at its
        // nearest point rather than at its first.
        if (nextWaypoint < 0) {
            nextWaypoint = findNearestWaypoint();
        }

        if (nextWaypoint < 0) {
            return;
        }

        if (trail.getTrackPoints().size() <= nextWaypoint) {
            super.notifyDestinyReached();
            stop();
            return;
        }

        Waypoint currentFeatured = findCurrentFeaturedWaypoint(location);
        // Leaving every radius resets this to null without a notification, so returning to the
        // same waypoint announces it again; unnamed waypoints change the state silently.
        if (currentFeatured != currentFeaturedWaypoint) {
            currentFeaturedWaypoint = currentFeatured;
            if (currentFeaturedWaypoint != null && currentFeaturedWaypoint.getName() != null) {
                super.notifyFeaturedWaypointReached(currentFeaturedWaypoint);
            }
        }

        // Length three makes distanceBetween add the bearings to the distance in results[0]; later
        // calls reuse the array, and only results[0] is read from them.
        float[] results = new float[3];
        // results[1] = initial bearing
        // results[2] = final bearing

        Waypoint wpCurr = trail.getTrackPoints().get(nextWaypoint);
        Location.distanceBetween(getLocation().getLatitude(), getLocation().getLongitude(), wpCurr.getLatitude(),
            wpCurr.getLongitude(), results);

        // The bearing is set before any advance, so after an advance it still points at the old
        // target until the next update.
        setDesiredBearing((int) results[1]);

        // If we are closer than our precision then we assume that we have reached the next waypoint.
        int minDistance = SMTUtils.getMinDistance((int) getLocation().getAccuracy());
        if (results[0] < minDistance) {
            tooFarFromRoute = false;
            nextWaypoint++;
            if (trail.getTrackPoints().size() <= nextWaypoint) {
                super.notifyDestinyReached();
                stop();
            }
            else {
                super.notifyNextWaypointChanged(nextWaypoint);
            }
        }
        else {
            // The segment test needs a following point, so the last point can only be reached by
            // the direct hit above.
            if (nextWaypoint < trail.getTrackPoints().size() - 1) {
                float distanceToCurrent = results[0];
                Waypoint wpNext = trail.getTrackPoints().get(nextWaypoint + 1);
                Location.distanceBetween(getLocation().getLatitude(), getLocation().getLongitude(),
                    wpNext.getLatitude(), wpNext.getLongitude(), results);
                float distanceToNext = results[0];
                Location.distanceBetween(wpCurr.getLatitude(), wpCurr.getLongitude(), wpNext.getLatitude(),
                    wpNext.getLongitude(), results);
                float pathLength = results[0];

                // Place the user's location above the path between the two points.

                // Project a perpendicular line to pathLength from the user's location and have a circle centered at
                // the user's location with a radius equal to the length to the next waypoint.
                PointF A = new PointF();
                // Local plane: the user A is at the origin and the current point B is on the y
                // axis at distanceToCurrent. The law of cosines places the next point C at X along
                // that axis and Y across it. Example: 30, 40 and 50 m give X = (900 + 1600 - 2500)
                // / 60 = 0 and Y = 40, so C = (40, 0).
                PointF B = new PointF(0, distanceToCurrent);
                float X = (distanceToCurrent * distanceToCurrent + distanceToNext * distanceToNext - pathLength
                    * pathLength)
                    / (2 * distanceToCurrent);
                // If rounding makes X larger than distanceToNext, the root is NaN; every
                // comparison below is then false and nothing advances on this update.
                float Y = (float) Math.sqrt(distanceToNext * distanceToNext - X * X);
                PointF C = new PointF(Y, X);

                // Distance from a point to a line segment.
                float u = ((A.x - B.x) * (C.x - B.x) + (A.y - B.y) * (C.y - B.y)) / pathLength / pathLength;
                // u is where A projects onto segment B to C, with 0 at B and 1 at C. In the
                // example A - B = (0, -30) and C - B = (40, -30), so u = 900 / 2500 = 0.36. The
                // cross product then gives 1200 / 50 = 24 m off the path.
                if (u < 0) {
                    // Before the line: keep the distance to the current waypoint
                }
                else if (u > 1) {
                    // Beyond the line
                    distanceToCurrent = distanceToNext;
                }
                else {
                    // Above the line

                    // The cross product's sign only tells the side of the path; its size is the distance.
                    distanceToCurrent = Math.abs((C.x - B.x) * (A.y - B.y) - (C.y - B.y) * (A.x - B.x)) / pathLength;
                }

                // Being this close to the segment also counts as reaching the current point, so
                // the user can cut a corner without touching the point.
                if (distanceToCurrent < minDistance) {
                    nextWaypoint++;
                    tooFarFromRoute = false;
                    if (trail.getTrackPoints().size() <= nextWaypoint) {
                        super.notifyDestinyReached();
                        stop();
                    }
                    else {
                        super.notifyNextWaypointChanged(nextWaypoint);
                    }
                }
                else if (!tooFarFromRoute && distanceToCurrent > precision + tooFarThreshold) {
                    tooFarFromRoute = true;
                }
            }
        }
    }

    @Override
    public int getWaypointCount() {
        return trail.getTrackPoints().size();
    }

    @Override
    public int getCurrentWaypointIndex() {
        return nextWaypoint;
    }

    @Override
    public int getPrecision() {
        Location l = getLocation();
        // Location accuracy truncated to whole metres, or -1 without a fix.
        return (int) (l != null ? l.getAccuracy() : -1f);
    }

    @Override
    public String getGAName() {
        return trail.getName();
    }

    @Override
    public void startSpeech() {
        // Fetched again on each call because touch exploration can change during navigation.
        // Speech is skipped while it is on, and otherwise happens only if voice labels were
        // enabled when the router was built.
        amanager = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // If amanager.isTouchExplorationEnabled() actually is talkback enabled
        if (!amanager.isTouchExplorationEnabled()) {
            if (checkVoiceLabelsEnabled) {
                SMTSounds.speak(ctx.getString(R.string.navigate_to_route_speak, trail.getName()));
            }
        }
    }

    @Override
    public String getGACategory() {
        return "navigation.track";
    }

}
