package com.startapp.smtrail;

import com.startapp.smtrail.model.Poi;
import com.startapp.smtrail.storage.SMTStorage;

import org.caltelin.gpx.beans.Waypoint;
import org.greenrobot.eventbus.EventBus;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Comparator;

/**
 * Application wide holders: the bus, the storage, the setting enums, the comparators and formats,
 * and the folders of the GPX files.
 */
public final class SMT {

    /**
     * The same instance as SMTBus.getDefault() and EventBus.getDefault().
     */
    public static final EventBus bus = SMTBus.getDefault();

    /**
     * Null until the KickOff "storage" load has run.
     */
    public static SMTStorage storage;

    /**
     * Folder of the GPX files downloaded from the server, set by SMTApp.
     */
    public static String subFolderServer;

    /**
     * Folder of the recorded routes, named <title>.gpx, set by SMTApp.
     */
    public static String subFolderRecorded;

    // Constant names are stored as the setting values, so they must not be renamed.
    public enum NavigationBearingType {
        NAVIGATION_BEARING_TYPE_CORRIDOR_NARROW,
        NAVIGATION_BEARING_TYPE_CORRIDOR_REGULAR,
        NAVIGATION_BEARING_TYPE_CORRIDOR_WIDE,
        NAVIGATION_BEARING_TYPE_POINT
    }

    /**
     * Constant names, like those of NavigationBearingType, are part of the public surface;
     * renaming one changes every place that refers to it.
     */
    public enum NotificationsWaypointType {
        NOTIFICATIONS_WAYPOINT_TYPE_DISTANCE,
        NOTIFICATIONS_WAYPOINT_TYPE_NEXT,
        NOTIFICATIONS_WAYPOINT_TYPE_SOUND
    }

    public enum NotificationsPoiType {
        NOTIFICATIONS_POI_TYPE_DISTANCE,
        NOTIFICATIONS_POI_TYPE_NEXT,
        NOTIFICATIONS_POI_TYPE_SOUND
    }

    public enum NotificationsMypointsType {
        NOTIFICATIONS_MYPOINTS_TYPE_DISTANCE,
        NOTIFICATIONS_MYPOINTS_TYPE_NEXT,
        NOTIFICATIONS_MYPOINTS_TYPE_SOUND
    }

    /**
     * Nearest first; the distances are set on the points just before sorting.
     */
    public static final Comparator<Poi> DISTANCE_POI_COMPARATOR = new Comparator<Poi>() {
        @Override
        public int compare(Poi p1, Poi p2) {
            // Float.compare gives a consistent total order: NaN sorts after every number, and -0.0
            // before 0.0.
            return Float.compare(p1.getDistanceInMeters(), p2.getDistanceInMeters());
        }
    };

    /**
     * By name, ignoring case; points without a name go last.
     */
    public static final Comparator<Waypoint> ALPHABETIC_COMPARATOR = new Comparator<Waypoint>() {
        @Override
        public int compare(Waypoint w1, Waypoint w2) {
            // Both names are checked first because compareToIgnoreCase throws on a null argument.
            if (w1.getName() == null || w2.getName() == null) {
                return w1.getName() == null ? (w2.getName() == null ? 0 : 1) : -1;
            }
            // Compares char by char after case folding, not by locale collation. Accented letters
            // therefore sort by code point.
            return w1.getName().compareToIgnoreCase(w2.getName());
        }
    };

    /**
     * Coordinates in degrees with seven decimals, in the default locale as String.format("%.7f")
     * writes them, so both that text and SMTUtils.coorToHuman's parse back.
     */
    public static final NumberFormat COORD_FORMAT = new DecimalFormat("0.0000000");

    /**
     * Whole degrees of a bearing.
     */
    public static final NumberFormat DEGREES_FORMAT = new DecimalFormat("0");

    /**
     * Holds only statics, so it is never instantiated.
     */
    private SMT() {
    }
}
