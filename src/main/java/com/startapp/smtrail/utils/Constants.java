/*
 * Holds fixed integer codes: filter codes for the tab list and ids for settings entries, grouped
 * by preference area. Being static final ints set from literals, they are compile-time constants
 * copied into the classes that use them, so any class that reads them must be recompiled after a
 * change.
 */
package com.startapp.smtrail.utils;

/**
 * Classe utilizzata per le costanti dell'applicazione
 */
public class Constants {

    //TABLIST
    final public static int FILTER_MY_POINTS = 9;
    /**
     * Filter codes are not in declaration order (near is 8, my points 9) and skip 15 and 16. None
     * of them equals any settings id below.
     */
    final public static int FILTER_NEAR_POINTS = 8;
    final public static int FILTER_SORT_POINTS = 10;
    final public static int FILTER_MY_ROUTES = 11;
    final public static int FILTER_SPONSOR = 12;
    final public static int FILTER_VISUAL = 13;
    final public static int FILTER_PHYSICAL = 14;
    final public static int FILTER_SPONSORS = 17;



    //SETTINGS IDS
    // AUDIO NAVIGATION PREFS
    public final static int SETTINGS_SOUNDS_TYPE = 0;
    public final static int SETTINGS_SOUNDS_SPEED = 1;
    public final static int SETTINGS_SOUNDS_CENTRAL = 2;
    // PUSH NOTIFICATION PREFS
    public final static int SETTINGS_NOTIFICATIONS_FULLVOICE = 16;
    /**
     * Push ids jump from 16 to 23. No settings id here uses 17 to 19, and the visual bearing group
     * takes 20 to 22.
     */
    public final static int SETTINGS_NOTIFICATIONS_POPUPS = 23;

    //ROUTE WAYPOINT PREFS
    public final static int SETTINGS_NOTIFICATIONS_WAYPOINT_ENABLED = 24;
    /**
     * The waypoint, POI, my-points and too-far groups run without gaps from 24 to 34. Each group
     * has an enabled id, then a type id if it has one, then a distance id.
     */
    public final static int SETTINGS_NOTIFICATIONS_WAYPOINT_TYPE = 25;
    public final static int SETTINGS_NOTIFICATIONS_WAYPOINT_DISTANCE = 26;

    //ROUTE POI PREFS
    public final static int SETTINGS_NOTIFICATIONS_POI_ENABLED = 27;
    public final static int SETTINGS_NOTIFICATIONS_POI_TYPE = 28;
    public final static int SETTINGS_NOTIFICATIONS_POI_DISTANCE = 29;

    //MY POINTS PREFS
    public final static int SETTINGS_NOTIFICATIONS_MYPOINTS_ENABLED = 30;
    public final static int SETTINGS_NOTIFICATIONS_MYPOINTS_TYPE = 31;
    public final static int SETTINGS_NOTIFICATIONS_MYPOINTS_DISTANCE = 32;

    //NOT FAR PREFS
    public final static int SETTINGS_NOTIFICATIONS_TOOFAR_ENABLED = 33;
    public final static int SETTINGS_NOTIFICATIONS_TOOFAR_DISTANCE = 34;

    //VISUAL BEARING PREFS
    public final static int SETTINGS_NAVIGATION_BEARING_TYPE = 20;
    public final static int SETTINGS_NAVIGATION_BEARING_TYPE_TITLE = 21;
    public final static int SETTINGS_NAVIGATION_BEARING_TYPE_SUBTITLE = 22;

}
