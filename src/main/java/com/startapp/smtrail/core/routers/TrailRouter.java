/*
 * Guides the user along a recorded track by keeping one active segment between two neighbouring
 * track points and turning each new location into a desired bearing. Each updateDesiredBearing
 * call reads the location from the SMTRouter base and places it and the segment ends on a sphere,
 * in kilometers. It then measures the triangle angles at both segment ends, moves the segment
 * forward or reverses it, and passes a bearing to setDesiredBearing using the point or corridor
 * mode from the app settings. The getters only report the state left by the latest update, so they
 * return -1 or old values until a location has been handled. Named featured waypoints within 10 m
 * are announced during the same update, and startSpeech builds the spoken start message without
 * using the segment state.
 */
package com.startapp.smtrail.core.routers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityManager;

import androidx.core.app.ActivityCompat;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTSounds;
import com.startapp.smtrail.activity.MainActivity;
import com.startapp.smtrail.core.SMTTrail;
import com.startapp.smtrail.utils.SpeakerManager;

import java.util.ArrayList;
import java.util.Set;

import org.caltelin.gpx.beans.Waypoint;

public class TrailRouter extends SMTRouter{

    /**
     * Radius in meters, compared with Location.distanceBetween results, within which a featured
     * waypoint counts as the current one.
     */
    private final static float FEATURED_WAYPOINT_MIN_DISTANCE = 10f;

    /**
     * Meters left along the segment, as projected onto it, at or below which the point being
     * approached counts as reached.
     */
    private final static float ARRIVAL_DISTANCE_THRESHOLD = 2f;

    /**
     * Ordered track points; each pair of neighbouring indices forms a segment, so at least two are
     * needed before any bearing is set.
     */
    private final ArrayList<Waypoint> wps;

    /**
     * Unordered featured waypoints, checked only by distance and never by track order.
     */
    private final Set<Waypoint> featuredWPs;
    private Waypoint currentFeaturedWP;
    private final SMTTrail trail;

	/* State */

    private boolean   navigationJustStarted           = true;
    /**
     * True while the user is first being led back to point A of the nearest segment; during that
     * time the stored start and end are swapped, so segmentEnd holds A.
     */
    private boolean   isNavigatingToPointAOfActiveSegment = false;
    public AccessibilityManager amanager;
    private Location  lastLocation;
    /**
     * Kilometers on a sphere of radius 6371, as produced by
     * convertFromGeographicCoordinatesToCartesian.
     */
    private double [] projectedPosition; // Cartesian coordinates

    /**
     * Start and end indices stay -1 until the first update with a location, which is what the
     * distance getters test for.
     */
    private int        segmentStartIndex;
    private Waypoint segmentStartWaypoint;
    private double []  segmentStartPosition; // Cartesian coordinates

    private int        segmentEndIndex;
    private Waypoint segmentEndWaypoint;
    private double []  segmentEndPosition; // Cartesian coordinates

    /**
     * Alpha and beta are the triangle angles, in degrees from 0 to 180, at the segment start and
     * end; delta is the segment bearing and relativeHeading the corridor correction.
     */
    private double alpha;
    private double beta;
    private double delta;
    private double relativeHeading;
    /**
     * Signed, because it is scaled by cos(beta); it turns negative once beta passes 90, which is
     * why the arrival checks use Math.abs.
     */
    private double distanceFromLocationProjectionToWaypointDestination;

    private SpeakerManager spm;
    Context context;

    /**
     * Leaves every piece of navigation state unset, with a null location and -1 indices, so the
     * first updateDesiredBearing call picks the starting segment.
     */
    public TrailRouter(Context context, SMTTrail trail) {
        super(context, Type.TRACK);

        this.context = context;

        lastLocation    = null;
        projectedPosition = new double[3];

        segmentStartIndex    = -1;
        segmentStartWaypoint = null;
        segmentStartPosition = new double[3];

        segmentEndIndex    = -1;
        segmentEndWaypoint = null;
        segmentEndPosition = new double[3];

        alpha = 0.0f;
        beta  = 0.0f;
        delta = 0.0f;
        relativeHeading = 0.0f;

        distanceFromLocationProjectionToWaypointDestination = -1;

        this.trail = trail;
        wps = trail.getTrackPoints();

        currentFeaturedWP = null;
        featuredWPs = trail.getWaypoints();

        amanager = (AccessibilityManager) this.context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        PreferenceManager.getDefaultSharedPreferences(this.context);

        spm = new SpeakerManager(context);
    }

    /**
     * Returns the index of the track point closest to projectedPosition. The result is -1 for an
     * empty list, and the first index wins on ties.
     */
    private int findNearestWaypoint()
    {
        int              nearestWpIndex    = -1;
        double           minDistance       = Double.MAX_VALUE;
        double []        wpPosition;
        double           distance;

        for(int i = 0; i < wps.size(); i++)
        {
            Waypoint wp = wps.get(i);
            wpPosition = convertFromGeographicCoordinatesToCartesian(wp.getLatitude(),wp.getLongitude());
            distance = getDistanceBetweenTwoPoints(projectedPosition, wpPosition);

            if(distance < minDistance)
            {
                minDistance       = distance;
                nearestWpIndex    = i;
            }
        }

        return nearestWpIndex;
    }

    /**
     * Returns the featured waypoint closest to the location among those strictly under 10 m away,
     * or null if none is that close; the first one found wins on a tie.
     */
    private Waypoint findCurrentFeaturedWaypoint(Location currentLocation)
    {
        float[] resultMeters = new float[1];
        Waypoint currentWP = null;
        float bestDistanceMeters = Float.MAX_VALUE;
        for (Waypoint wp : featuredWPs) {
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                    wp.getLatitude(), wp.getLongitude(), resultMeters);
            if (resultMeters[0] < FEATURED_WAYPOINT_MIN_DISTANCE && resultMeters[0] < bestDistanceMeters)
            {
                bestDistanceMeters = resultMeters[0];
                currentWP = wp;
            }
        }

        return currentWP;
    }

    /**
     * Straight-line distance in meters, truncated to int, from the projected location to the
     * current segment end. Once the track is finished, this is still measured to the last point.
     */
    @Override
    public int getDistanceToDestination()
    {
        if (lastLocation == null) {
            return -1;
        }

        if(segmentEndIndex < 0)
        {
            return -1;
        }

        return (int) getDistanceBetweenTwoPoints(projectedPosition, segmentEndPosition);
    }

    @Override
    public int getDistanceToNextPoint()
    {
        // Without a fix, or before the first segment has been chosen, there is nothing to measure.
        if (lastLocation == null) {
            return -1;
        }

        if(segmentEndIndex < 0)
        {
            return -1;
        }
        else if(segmentEndIndex >= wps.size())
        {
            // The end index equals wps.size() only after the last point has been passed, so no
            // next point remains.
            return 0;
        }
        else
        {
            return (int) getDistanceBetweenTwoPoints(projectedPosition, segmentEndPosition);
        }
    }

    @Override
    public Intent getIntent(Context context)
    {
        return new Intent(context, MainActivity.class);
    }

    @Override
    public String getMessage()
    {
        return context.getString(R.string.follow_route_speak, trail.getName());
    }

    @Override
    public String getNextWaypoint()
    {
        // Shows a 1-based position: end index 2 of 10 points gives "Point 3 / 10".
        return "Point " + (segmentEndIndex + 1) + " / " + wps.size();
    }

    @Override
    public String getTitle()
    {
        return context.getString(R.string.navigation_route_txt);
    }

    @Override
    public String getTrackName() {
        return trail.getName();
    }

    @Override
    protected void updateDesiredBearing()
    {
        // Reads the fix held by the base router; without one, every field keeps the values from
        // the previous update.
        lastLocation = getLocation();

        if(lastLocation == null) return;

        // Projected before the size check, so the distance getters use the current position even
        // on tracks that are too short.
        projectedPosition = convertFromGeographicCoordinatesToCartesian(lastLocation.getLatitude(), lastLocation.getLongitude());

        if(wps.size() <= 1) return;

        if(segmentStartIndex < 0)
        {
            // Only on the first update with a location: the segment starts at the track point
            // nearest in straight-line meters. Both indices then stay non-negative.
            segmentStartIndex    = findNearestWaypoint();
            if(segmentStartIndex >= wps.size())
                segmentStartIndex = wps.size() - 1;
            segmentStartWaypoint = wps.get(segmentStartIndex);
            segmentStartPosition = convertFromGeographicCoordinatesToCartesian(segmentStartWaypoint.getLatitude(), segmentStartWaypoint.getLongitude());
        }

        if(segmentEndIndex < 0)
        {
            // If the nearest point is the last one, start and end become the same point. AB is
            // then 0, both angles fall back to 90 and the projected distance is about 0, so the
            // next step marks the track finished.
            segmentEndIndex    = segmentStartIndex + 1;
            if(segmentEndIndex >= wps.size())
                segmentEndIndex = wps.size() - 1;
            segmentEndWaypoint = wps.get(segmentEndIndex);
            segmentEndPosition = convertFromGeographicCoordinatesToCartesian(segmentEndWaypoint.getLatitude(), segmentEndWaypoint.getLongitude());
        }

        if(segmentStartIndex >= 0 && segmentEndIndex >= 0) {
            alpha = getAlphaAngle(segmentStartPosition[0], segmentStartPosition[1],
                    segmentEndPosition[0],   segmentEndPosition[1],
                    projectedPosition[0],    projectedPosition[1]);

            beta = getBetaAngle(segmentStartPosition[0], segmentStartPosition[1],
                    segmentEndPosition[0],   segmentEndPosition[1],
                    projectedPosition[0],    projectedPosition[1]);

            delta = getDeltaAngle(segmentStartWaypoint.getLatitude(), segmentStartWaypoint.getLongitude(),
                    segmentEndWaypoint.getLatitude(),   segmentEndWaypoint.getLongitude());

            relativeHeading = getRelativeHeadingAngle(segmentStartPosition,
                    segmentEndPosition,
                    projectedPosition);

            // While heading to A, start and end are stored swapped. Exchanging alpha and beta and
            // computing delta and relativeHeading from end to start describes the segment in
            // forward order from A, so alpha becomes the angle at A.
            if (isNavigatingToPointAOfActiveSegment)
            {
                double auxAngle = this.alpha;
                this.alpha = this.beta;
                this.beta = auxAngle;
                this.delta = getDeltaAngle(segmentEndWaypoint.getLatitude(), segmentEndWaypoint.getLongitude(),
                                      segmentStartWaypoint.getLatitude(), segmentStartWaypoint.getLongitude());

                relativeHeading = getRelativeHeadingAngle(segmentEndPosition,
                        segmentStartPosition,
                        projectedPosition);
            }

            // Runs once. An alpha above 90 means the location lies behind the nearest point,
            // opposite to the track direction. For example, nearest point 3 with alpha 120 sets
            // the flag and stores start 4 and end 3, so the user is first led to point 3.
            if(navigationJustStarted)
            {
                // We swap A and B if is necessary to navigate to -> A
                if(Math.abs(alpha) > 90)
                {
                    isNavigatingToPointAOfActiveSegment = true;
                    int auxIndex   = segmentStartIndex;
                    segmentStartIndex    = segmentEndIndex;
                    segmentStartWaypoint = wps.get(segmentStartIndex);
                    segmentStartPosition = convertFromGeographicCoordinatesToCartesian(segmentStartWaypoint.getLatitude(), segmentStartWaypoint.getLongitude());
                    segmentEndIndex      = auxIndex;
                    segmentEndWaypoint   = wps.get(segmentEndIndex);
                    segmentEndPosition   = convertFromGeographicCoordinatesToCartesian(segmentEndWaypoint.getLatitude(),segmentEndWaypoint.getLongitude());
                }
                navigationJustStarted = false;
            }

            // Distance from B to the foot of the location on the segment line: with the location
            // 10 m from B and beta 60, it is 5 m. In forward mode, B counts as reached when this
            // is at most 2 m or when beta exceeds 90, meaning the location has gone past B.
            distanceFromLocationProjectionToWaypointDestination = getDistanceFromLocationProjectionToWaypointDestination(projectedPosition,
                    segmentEndPosition, beta);

            // The end index reaches wps.size() only when the last point has been passed, so the
            // destination is reported on the update after that, and the router then stops.
            if(segmentEndIndex == wps.size() && !isNavigatingToPointAOfActiveSegment)
            {
                super.notifyDestinyReached();
                this.stop();
            }
            else
            {
                // Announces only a change to a different waypoint that has a name. When the user
                // walks out of range, the current waypoint becomes null, so coming back within 10
                // m announces it again.
                Waypoint wp = findCurrentFeaturedWaypoint(lastLocation);
                if (wp != currentFeaturedWP) {
                    currentFeaturedWP = wp;
                    if (currentFeaturedWP != null && currentFeaturedWP.getName() != null) {
                        super.notifyFeaturedWaypointReached(currentFeaturedWP);
                    }
                }

                // An alpha below 90 means the location is now level with A or past it along the
                // segment. The indices are then swapped back so the segment from A is followed
                // forward.
                if(isNavigatingToPointAOfActiveSegment)
                {
                    // We have reached the waypoint from the beginning of the first segment to be calculated
                    if(Math.abs(distanceFromLocationProjectionToWaypointDestination) <= ARRIVAL_DISTANCE_THRESHOLD ||
                            Math.abs(alpha) < 90)
                    {
                        isNavigatingToPointAOfActiveSegment = false; // A point reached, we turn off this flag
                        int auxIndex = segmentStartIndex;
                        segmentStartIndex = segmentEndIndex;
                        segmentStartWaypoint = wps.get(segmentStartIndex);
                        segmentStartPosition = convertFromGeographicCoordinatesToCartesian(segmentStartWaypoint.getLatitude(), segmentStartWaypoint.getLongitude());
                        segmentEndIndex = auxIndex;
                        segmentEndWaypoint = wps.get(segmentEndIndex);
                        segmentEndPosition = convertFromGeographicCoordinatesToCartesian(segmentEndWaypoint.getLatitude(), segmentEndWaypoint.getLongitude());
                    }
                }
                else
                {
                    // We have reached the second point of this segment
                    if (Math.abs(distanceFromLocationProjectionToWaypointDestination) <= ARRIVAL_DISTANCE_THRESHOLD || Math.abs(beta) > 90)
                    {
                        // Moves to the next segment when another point exists and reports the new
                        // end index. Otherwise the end index is set past the last point, which the
                        // check above turns into arrival on the next update.
                        if (segmentEndIndex + 1 < wps.size()) {
                            segmentStartIndex = segmentEndIndex;
                            segmentStartWaypoint = wps.get(segmentStartIndex);
                            segmentStartPosition = convertFromGeographicCoordinatesToCartesian(segmentStartWaypoint.getLatitude(), segmentStartWaypoint.getLongitude());
                            ++segmentEndIndex;
                            segmentEndWaypoint = wps.get(segmentEndIndex);
                            segmentEndPosition = convertFromGeographicCoordinatesToCartesian(segmentEndWaypoint.getLatitude(), segmentEndWaypoint.getLongitude());
                            super.notifyNextWaypointChanged(segmentEndIndex);
                        }
                        else
                        {
                            segmentEndIndex      = wps.size();
                            segmentStartIndex    = segmentEndIndex - 1;
                        }
                    }
                }

                // No bearing is set once the last point has been passed.
                if(segmentEndIndex < wps.size()) {
                    switch (SMTApp.settings.getSettingsNavigationBearingType()) {
                        case NAVIGATION_BEARING_TYPE_POINT:
                            // Location.distanceBetween puts the initial bearing in degrees into
                            // results[1], next to the distance in results[0]; the value is
                            // truncated to int.
                            float[] results = new float[3];
                            Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
                                    segmentEndWaypoint.getLatitude(), segmentEndWaypoint.getLongitude(), results);

                            setDesiredBearing((int) results[1]);
                            break;

                        case NAVIGATION_BEARING_TYPE_CORRIDOR_NARROW:
                        case NAVIGATION_BEARING_TYPE_CORRIDOR_REGULAR:
                        case NAVIGATION_BEARING_TYPE_CORRIDOR_WIDE:
                            // The segment bearing plus a signed correction toward the line. The
                            // sum is passed on unwrapped, so a delta of 350 plus 30 gives 380.
                            setDesiredBearing((int) (delta + relativeHeading));
                            break;

                    }
                }
            }
        }
    }

    @Override
    public int getWaypointCount()
    {
        return wps.size();
    }
    @Override
    public int getCurrentWaypointIndex()
    {
        // -1 before the first update and wps.size() after the last point, so callers can see both
        // states.
        return segmentEndIndex;
    }

    @Override
    public int getPrecision()
    {
        // Accuracy radius in meters, truncated; -1 without a fix.
        return lastLocation != null ? (int) lastLocation.getAccuracy() : -1;
    }

    @Override
    public int getSeparation()
    {
        // Uses the beta from the latest update; see the private overload for the sign.
        return getSeparation(projectedPosition, segmentStartPosition, segmentEndPosition, beta);
    }

    @Override
    public String getActiveSegment()
    {
        if(isNavigatingToPointAOfActiveSegment)
        {
            // While heading to A the stored indices are swapped, so end is printed first to show
            // the segment in track order; for example "[3, 4] -> A".
            return "[" + segmentEndIndex + ", " + segmentStartIndex + "]" + " -> " + "A";
        }
        else
        {
            return "[" + segmentStartIndex + ", " + segmentEndIndex + "]" + " -> " + "B";
        }
    }

    @Override
    public int getAlpha()
    {
        return (int) alpha;
    }

    @Override
    public int getBeta()
    {
        return (int) beta;
    }

    @Override
    public int getDelta()
    {
        return (int) delta;
    }

    @Override
    public int getRelativeHeading()
    {
        return (int) relativeHeading;
    }

    @Override
    public String getGAName() {
        return trail.getName();
    }

    @Override
    public String getGACategory() {
        return "navigation.track";
    }


    @Override
    public void startSpeech() {

        // The message grows in steps: the route name, then the waypoint notification mode if it is
        // enabled, then the location accuracy if it can be read.
        String speakingText = context.getString(R.string.navigate_to_route_speak, trail.getName());

        if(SMTApp.settings.getSettingsNotificationsWaypointEnabled()) {
            String msg;
            if (SMTApp.settings.getSettingsNotificationsWaypointType() == SMT.NotificationsWaypointType.NOTIFICATIONS_WAYPOINT_TYPE_SOUND) {
                msg = context.getString(R.string.speak_nav_poi_waypoint_sound);
            } else if (SMTApp.settings.getSettingsNotificationsWaypointType() == SMT.NotificationsWaypointType.NOTIFICATIONS_WAYPOINT_TYPE_NEXT) {
                msg = context.getString(R.string.speak_nav_poi_waypoint_next);
            } else {
                msg = context.getString(R.string.speak_nav_poi_waypoint_distance, SMTApp.settings.getSettingsNotificationsWaypointDistance());
            }

            speakingText += context.getString(R.string.speak_nav_waypoint, msg);
        }

        // Both location permissions must be granted, or the accuracy part is left out.
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            android.location.LocationManager locationManager = this.getLocationManager();
            // Passing false lets getBestProvider choose a provider that is currently disabled.
            String provider = locationManager.getBestProvider(new Criteria(), false);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null)
            {
                // The router's own fix is used when there is one; the provider's last known fix
                // only decides whether an accuracy is spoken at all.
                location = (this.getLocation() != null) ? this.getLocation() : location;
                float accuracy = location.getAccuracy();
                String msg_accuracy = "";
                // An accuracy of 12.3 m falls in the middle band and is spoken as 13 m by
                // Math.ceil.
                if (accuracy <= 5) {
                    msg_accuracy = context.getString(R.string.geo_message_accuracy_high);
                } else if (accuracy <= 15) {
                    msg_accuracy = context.getString(R.string.geo_message_accuracy_mid);
                } else {
                    msg_accuracy = context.getString(R.string.geo_message_accuracy_low);
                }

                speakingText += "."+context.getString(R.string.geo_message_accuracy, msg_accuracy);
                speakingText += context.getString(R.string.speak_nav_accuracy, (int) Math.ceil(accuracy));
            }
        }

        amanager = (AccessibilityManager) this.context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Without touch exploration, the text is spoken only if full voice notifications are on;
        // with touch exploration it always goes through the SpeakerManager.
        if (!amanager.isTouchExplorationEnabled()) {

            if(SMTApp.settings.getSettingsNotificationsFullvoice())
                SMTSounds.speak(speakingText);
        } else {
            if (spm != null) spm.playSMSwithTalkback(speakingText);
        }
    }

	/* Geoespatial Mathematics */

    private double[] convertFromGeographicCoordinatesToCartesian(double latitude, double longitude)
    {
        // Places a point on a sphere of radius 6371 km: latitude 0, longitude 0 gives (6371, 0, 0)
        // and latitude 90 gives about (0, 0, 6371).
        double x;
        double y;
        double z;
        double earthRadius = 6371.0; // km
        double latitudeRad;
        double longitudeRad;
        double[] cartesianCoordinates = new double[3];

        latitudeRad  = Math.toRadians(latitude);
        longitudeRad = Math.toRadians(longitude);

        x = earthRadius * Math.cos(latitudeRad) * Math.cos(longitudeRad);
        y = earthRadius * Math.cos(latitudeRad) * Math.sin(longitudeRad);
        z = earthRadius * Math.sin(latitudeRad);

        cartesianCoordinates[0] = x;
        cartesianCoordinates[1] = y;
        cartesianCoordinates[2] = z;

        return cartesianCoordinates;
    }

    /**
     * Angle at A in the triangle A, B, P by the law of cosines, using only x and y. With A(0,0),
     * B(1,0), P(-1,0), the argument is (1+1-4)/2 = -1, which gives 180, meaning P lies behind A.
     * If P equals A or A equals B, the division yields NaN, which is returned as 90.
     */
    private double getAlphaAngle(double Ax, double Ay, double Bx, double By, double Px, double Py)
    {
        double AB, AP, BP;
        double alphaAngleRad;
        double alphaAngleDeg;

        try
        {
            AB = Math.sqrt(Math.pow(Ax-Bx, 2)+Math.pow(Ay-By, 2));
            AP = Math.sqrt(Math.pow(Ax-Px, 2)+Math.pow(Ay-Py, 2));
            BP = Math.sqrt(Math.pow(Bx-Px, 2)+Math.pow(By-Py, 2));

            alphaAngleRad = Math.acos((AB*AB+AP*AP-BP*BP)/(2*AP*AB));
            alphaAngleDeg = alphaAngleRad * (180/Math.PI);
            return (!Double.isNaN(alphaAngleDeg) ? alphaAngleDeg : 90f);
        }
        catch(ArithmeticException e)
        {
            return 90f;
        }
    }

    /**
     * The matching angle at B. With A(0,0), B(1,0), P(2,0), it gives 180, meaning P is past B. A
     * NaN result caused by a zero length is returned as 90.
     */
    private double getBetaAngle(double Ax, double Ay, double Bx, double By, double Px, double Py)
    {
        double AB, AP, BP;
        double betaAngleRad;
        double betaAngleDeg;

        try
        {
            AB = Math.sqrt(Math.pow(Ax-Bx, 2)+Math.pow(Ay-By, 2));
            AP = Math.sqrt(Math.pow(Ax-Px, 2)+Math.pow(Ay-Py, 2));
            BP = Math.sqrt(Math.pow(Bx-Px, 2)+Math.pow(By-Py, 2));

            betaAngleRad = Math.acos((AB*AB+BP*BP-AP*AP)/(2*BP*AB));
            betaAngleDeg = betaAngleRad * (180/Math.PI);
            return (!Double.isNaN(betaAngleDeg) ? betaAngleDeg : 90f);
        }
        catch(ArithmeticException e)
        {
            return 90f;
        }
    }

    /**
     * Ax and Bx are latitudes and Ay and By are longitudes, in degrees. For A(0,0) and B(0,1), vR
     * is sin(1°) and vL is 0, so atan2 gives 90, which is due east.
     */
    private double getDeltaAngle(double Ax, double Ay, double Bx, double By)
    {
        double ALatitudeRad, BLatitudeRad;
        double dLongitudeRad;
        double vR;
        double vL;
        double teta;
        double deltaAngle;

        // Initial great-circle bearing from A to B (latitude, longitude in degrees), in [0, 360)
        ALatitudeRad  = Math.toRadians(Ax);
        BLatitudeRad  = Math.toRadians(Bx);
        dLongitudeRad = Math.toRadians(By - Ay);

        vR      = Math.sin(dLongitudeRad) * Math.cos(BLatitudeRad);
        vL      = Math.cos(ALatitudeRad) * Math.sin(BLatitudeRad) - Math.sin(ALatitudeRad) * Math.cos(BLatitudeRad) * Math.cos(dLongitudeRad);
        teta    = Math.atan2(vR, vL);
        teta    = Math.toDegrees(teta);
        // Maps the -180 to 180 output of atan2 into 0 to 360; for example, -90 becomes 270.
        deltaAngle = (teta + 360) % 360;

        return deltaAngle;
    }


    /**
     * Inputs are in kilometers, so the factor of 1000 returns meters; the result is the straight
     * chord, which matches the surface distance closely at track scale.
     */
    private double getDistanceBetweenTwoPoints(double [] position1, double [] position2)
    {
        return 1000 * Math.sqrt(Math.pow(position2[0]-position1[0], 2) +
                Math.pow(position2[1]-position1[1], 2) +
                Math.pow(position2[2]-position1[2], 2));
    }

    private double getDistanceFromLocationToActiveSegment(double Px, double Py, double Ax, double Ay, double Bx, double By)
    {
        // Measures to the infinite line through A and B, not to the bounded segment, using x and y
        // only. If A equals B, the division gives NaN.
        double dx = Bx - Ax;
        double dy = By - Ay;

        // Perpendicular distance from P to the line through A and B, in meters
        return Math.abs((Py - Ay) * dx - (Px - Ax) * dy) / Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2)) * 1000;
    }

    /**
     * Returns -1 when either array does not have three elements; otherwise it returns the distance
     * times cos(beta).
     */
    private double getDistanceFromLocationProjectionToWaypointDestination(double [] locationProjectionPosition, double [] waypointDestinationPosition, double beta)
    {
        if (locationProjectionPosition.length != 3 || waypointDestinationPosition.length != 3) {
            return -1;
        }

        return getDistanceBetweenTwoPoints(locationProjectionPosition, waypointDestinationPosition) * Math.cos(Math.toRadians(beta));
    }

    /**
     * The z part of the cross product of AB and AP in the x, y plane. Its sign tells which side of
     * line AB the point is on, and it is 0 on the line; only the sign is used.
     */
    private double getLocationPosition(double[] locationPosition, double[] segmentStartPosition, double[] segmentEndPosition)
    {
        return (segmentEndPosition[0] - segmentStartPosition[0])*(locationPosition[1] - segmentStartPosition[1]) -
                (locationPosition[0] - segmentStartPosition[0])*(segmentEndPosition[1] - segmentStartPosition[1]);
    }

    private double getRelativeHeadingAngle(double [] segmentStartPosition,
                                           double [] segmentEndPosition,
                                           double [] locationPosition)
    {
        double locationPositionFromActiveSegment;
        double relativeHeading;
        double distanceFromLocationToActiveSegment;

        try
        {
            locationPositionFromActiveSegment = getLocationPosition(locationPosition,
                    segmentStartPosition,
                    segmentEndPosition);

            distanceFromLocationToActiveSegment = getDistanceFromLocationToActiveSegment(locationPosition[0],
                    locationPosition[1],
                    segmentStartPosition[0],
                    segmentStartPosition[1],
                    segmentEndPosition[0],
                    segmentEndPosition[1]);

            // Each corridor mode maps the distance to the line onto steps of 90, 60, 30 or 0
            // degrees. The bounds are strict, so in narrow mode 7 m gives 60, while exactly 5 m or
            // 10 m gives 0. A NaN distance fails every test and also gives 0.
            switch(SMTApp.settings.getSettingsNavigationBearingType()) {
                case NAVIGATION_BEARING_TYPE_CORRIDOR_NARROW:
                    if(distanceFromLocationToActiveSegment > 10)
                    {
                        relativeHeading = 90;
                    }
                    else if(5 < distanceFromLocationToActiveSegment && distanceFromLocationToActiveSegment < 10)
                    {
                        relativeHeading = 60;
                    }
                    else if(2 < distanceFromLocationToActiveSegment && distanceFromLocationToActiveSegment < 5)
                    {
                        relativeHeading = 30;
                    }
                    else
                    {
                        relativeHeading = 0;
                    }
                    break;

                case NAVIGATION_BEARING_TYPE_CORRIDOR_REGULAR:
                    if(distanceFromLocationToActiveSegment > 20)
                    {
                        relativeHeading = 90;
                    }
                    else if(10 < distanceFromLocationToActiveSegment && distanceFromLocationToActiveSegment < 20)
                    {
                        relativeHeading = 60;
                    }
                    else if(4 < distanceFromLocationToActiveSegment && distanceFromLocationToActiveSegment < 10)
                    {
                        relativeHeading = 30;
                    }
                    else
                    {
                        relativeHeading = 0;
                    }
                    break;

                case NAVIGATION_BEARING_TYPE_CORRIDOR_WIDE:
                    if(distanceFromLocationToActiveSegment > 30)
                    {
                        relativeHeading = 90;
                    }
                    else if(20 < distanceFromLocationToActiveSegment && distanceFromLocationToActiveSegment < 30)
                    {
                        relativeHeading = 60;
                    }
                    else if(8 < distanceFromLocationToActiveSegment && distanceFromLocationToActiveSegment < 20)
                    {
                        relativeHeading = 30;
                    }
                    else
                    {
                        relativeHeading = 0;
                    }
                    break;

                case NAVIGATION_BEARING_TYPE_POINT:
                default:
                    relativeHeading = 0;
                    break;
            }

            // The sign of the side test sets the direction of the correction, so points on
            // opposite sides of the line are turned in opposite directions.
            if(locationPositionFromActiveSegment < 0)
            {
                relativeHeading *= -1;
            }

            return relativeHeading;
        }
        catch(ArithmeticException e)
        {
            return 0;
        }
    }

    /**
     * Signed distance in meters from the location to the segment line, computed as the distance to
     * B times sin(beta). With 10 m and a beta of 30, it is 5, and -5 on the negative side. It
     * returns -1 when an array does not have three elements.
     */
    private int getSeparation(double [] locationPosition, double [] segmentStartPosition, double [] segmentEndPosition, double beta)
    {
        if (locationPosition.length != 3 || segmentStartPosition.length != 3 || segmentEndPosition.length != 3) {
            return -1;
        }

        double locationPositionFromActiveSegment;
        int    separation;

        locationPositionFromActiveSegment = getLocationPosition(locationPosition,
                segmentStartPosition,
                segmentEndPosition);

        separation = (int) (getDistanceBetweenTwoPoints(locationPosition, segmentEndPosition) * Math.sin(Math.toRadians(beta)));

        // Values below 1 m truncate to 0 and are returned without a sign.
        if(separation == 0)
            return separation;

        if(locationPositionFromActiveSegment < 0)
        {
            return (separation * (-1));
        }
        else
        {
            return Math.abs(separation);
        }
    }
}
