/*
 * Keeps an in-memory copy of the app's settings, read from the default SharedPreferences into
 * typed fields (enums, ints, booleans and one string). The constructor registers the object as a
 * change listener and calls update, which re-reads every key with its default. Each change
 * reported to the listener triggers a full re-read. setPreferences maps an integer selector to one
 * key, converts the value to that key's stored type, commits, and then refreshes. Getters only
 * return the cached fields, so they reflect the store as of the last update.
 */
package com.startapp.smtrail;

import java.util.Locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import com.startapp.smtrail.SMT.NavigationBearingType;
import com.startapp.smtrail.SMT.NotificationsMypointsType;
import com.startapp.smtrail.SMT.NotificationsPoiType;
import com.startapp.smtrail.SMT.NotificationsWaypointType;
import com.startapp.smtrail.SMTSounds.SoundsTypeCentral;
import com.startapp.smtrail.SMTSounds.SoundsTypeRegular;
import com.startapp.smtrail.utils.Constants;

/**
 * Settings Manager class.  Sets and stores all the user defined or programatically defined settings for the SMT application.
 *
 */
public class SMTSettings implements OnSharedPreferenceChangeListener {

	/**
	 * Cached setting values, written only by update and read by the getters.
	 */
	private NavigationBearingType navigationBearingType;
	private SoundsTypeRegular soundsType;
	/**
	 * Stored as a string under settings_sounds_speed and parsed to an int, with "300" as the
	 * default.
	 */
	private int soundsSpeed;
	private SoundsTypeCentral soundsCentral;
	/**
	 * Not checked against any enum; whatever string is stored is kept, uppercased.
	 */
	private String sortTypePoints;
	private boolean filterNearPoints;
	private boolean filterMyPoints;
	private boolean filterMyRoutes;
	private boolean filterSponsors;
	/**
	 * Backed by the key "mide_sensorial", which setPreferences writes for the FILTER_VISUAL
	 * selector.
	 */
	private boolean mide_sensorial;
	private boolean mide_physical;


	private boolean notificationsWaypointEnabled;
	private NotificationsWaypointType notificationsWaypointType;
	/**
	 * Parsed from a string preference, so "15" becomes 15.
	 */
	private int notificationsWaypointDistance;
	private boolean notificationsPoiEnabled;
	private NotificationsPoiType notificationsPoiType;
	private int notificationsPoiDistance;
	private boolean notificationsMypointsEnabled;
	private NotificationsMypointsType notificationsMypointsType;
	private int notificationsMypointsDistance;
	private boolean notificationsFullvoice;
	private boolean notificationsToofarEnabled;
	private int notificationsToofarDistance;
	private boolean notificationsPopups;
	/**
	 * Stored as a real int, unlike the other numeric settings; -1 when the key is absent.
	 */
	private int routeSponsor;

	/**
	 * The default preference file for the context, used for both reads and writes.
	 */
	SharedPreferences prefs;
	
	public SMTSettings(Context context) {
		// Registering before update lets the listener catch later changes, and every field is
		// filled before the constructor returns.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);
		update(prefs);
	}

	private void update(SharedPreferences prefs) {
		String s;
		// Enum settings are stored as strings. After uppercasing in the root locale (so "i" gives
		// "I" on any device) they must match a constant name exactly, or valueOf throws.
		s = prefs.getString("settings_navigation_bearing_type", "NAVIGATION_BEARING_TYPE_CORRIDOR_REGULAR");
		navigationBearingType = NavigationBearingType.valueOf(s.toUpperCase(Locale.ROOT));

		notificationsWaypointEnabled = prefs.getBoolean("settings_notifications_waypoint_enabled", true);
		s = prefs.getString("settings_notifications_waypoint_type", "NOTIFICATIONS_WAYPOINT_TYPE_DISTANCE");
		notificationsWaypointType = NotificationsWaypointType.valueOf(s.toUpperCase(Locale.ROOT));
		// Distance values must be decimal integer strings, or Integer.parseInt throws
		// NumberFormatException out of update.
		s = prefs.getString("settings_notifications_waypoint_distance", "15");
		notificationsWaypointDistance = Integer.parseInt(s);

		notificationsPoiEnabled = prefs.getBoolean("settings_notifications_poi_enabled", true);
		s = prefs.getString("settings_notifications_poi_type", "NOTIFICATIONS_POI_TYPE_DISTANCE");
		notificationsPoiType = NotificationsPoiType.valueOf(s.toUpperCase(Locale.ROOT));
		s = prefs.getString("settings_notifications_poi_distance", "25");
		notificationsPoiDistance = Integer.parseInt(s);

		notificationsMypointsEnabled = prefs.getBoolean("settings_notifications_mypoints_enabled", true);
		s = prefs.getString("settings_notifications_mypoints_type", "NOTIFICATIONS_MYPOINTS_TYPE_DISTANCE");
		notificationsMypointsType = NotificationsMypointsType.valueOf(s.toUpperCase(Locale.ROOT));
		s = prefs.getString("settings_notifications_mypoints_distance", "25");
		notificationsMypointsDistance = Integer.parseInt(s);

		notificationsFullvoice = prefs.getBoolean("settings_notifications_fullvoice", true);

		notificationsToofarEnabled = prefs.getBoolean("settings_notifications_toofar_enabled", true);
		s = prefs.getString("settings_notifications_toofar_distance", "20");
		notificationsToofarDistance = Integer.parseInt(s);
		
		notificationsPopups = prefs.getBoolean("settings_notifications_popups", true);

		s = prefs.getString("settings_sounds_type", "SOUNDS_TYPE_CUE");
		soundsType = SoundsTypeRegular.valueOf(s.toUpperCase(Locale.ROOT));
		s = prefs.getString("settings_sounds_speed", "300");
		soundsSpeed = Integer.parseInt(s);
		s = prefs.getString("settings_sounds_central", "SOUNDS_CENTRAL_DIFFERENT");
		soundsCentral = SoundsTypeCentral.valueOf(s.toUpperCase(Locale.ROOT));
		
		s = prefs.getString("settings_sort_points", "DISTANCE");
		// Unlike the enum settings, this value is only uppercased, so "distance" becomes
		// "DISTANCE" without any check.
		sortTypePoints = s.toUpperCase(Locale.ROOT);

		filterNearPoints = prefs.getBoolean("settings_enable_filter_near_points", true);
		filterMyPoints = prefs.getBoolean("settings_enable_filter_my_points", true);
		filterMyRoutes = prefs.getBoolean("settings_enable_filter_my_routes", true);
		filterSponsors = prefs.getBoolean("settings_enable_filter_sponsors", true);
		// Read with getInt because setPreferences writes this key with putInt. Reading it with
		// getString would fail on the stored type.
		routeSponsor = prefs.getInt("settings_route_sponsor", -1);
		
		// These two default to false, while every filter above defaults to true.
		mide_sensorial = prefs.getBoolean("mide_sensorial", false);
		mide_physical = prefs.getBoolean("mide_physical", false);
	}

	/**
	 * Writes one setting chosen by settingType. Enum and distance values are stored as raw strings
	 * and only checked when update parses them. Boolean settings become true only for exactly
	 * "true", so "TRUE" stores false. A null value throws before anything is written.
	 */
	public void setPreferences(String value, int settingType) {
		Editor editor = prefs.edit();
		
		// settingType selects which preference key receives the value
		switch (settingType) {
			case Constants.SETTINGS_NAVIGATION_BEARING_TYPE:
				// The value must match a NavigationBearingType constant name in any letter case,
				// since update uppercases it and passes it to valueOf.
				editor.putString("settings_navigation_bearing_type", value);
				break;
			case Constants.SETTINGS_SOUNDS_TYPE:
				editor.putString("settings_sounds_type", value);
				break;
			case Constants.SETTINGS_SOUNDS_SPEED:
				editor.putString("settings_sounds_speed", value);
				break;
			case Constants.SETTINGS_SOUNDS_CENTRAL:
				editor.putString("settings_sounds_central", value);
				break;
			case Constants.FILTER_SORT_POINTS:
				editor.putString("settings_sort_points", value);
				break;
			case Constants.FILTER_NEAR_POINTS:
				// equals("true") is case-sensitive, so "True" or "1" stores false.
				editor.putBoolean("settings_enable_filter_near_points", value.equals("true"));
				break;
			case Constants.FILTER_MY_POINTS:
				editor.putBoolean("settings_enable_filter_my_points", value.equals("true"));
				break;
			case Constants.FILTER_MY_ROUTES:
				editor.putBoolean("settings_enable_filter_my_routes", value.equals("true"));
				break;
			case Constants.FILTER_SPONSORS:
				editor.putBoolean("settings_enable_filter_sponsors", value.equals("true"));
				break;
			case Constants.FILTER_SPONSOR:
				// Parsed here, so "7" is stored as the int 7. A non-numeric value throws
				// NumberFormatException before commit, leaving the store unchanged.
				editor.putInt("settings_route_sponsor", Integer.parseInt(value));
				break;
			case Constants.FILTER_VISUAL:
				editor.putBoolean("mide_sensorial", value.equals("true"));
				break;
			case Constants.FILTER_PHYSICAL:
				editor.putBoolean("mide_physical", value.equals("true"));
				break;
			case Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_ENABLED:
				editor.putBoolean("settings_notifications_waypoint_enabled", value.equals("true"));
				break;
			case Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_TYPE:
				editor.putString("settings_notifications_waypoint_type", value);
				break;
			case Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_DISTANCE:
				// The value must be a decimal integer string, since update parses it after the
				// commit.
				editor.putString("settings_notifications_waypoint_distance", value);
				break;
			case Constants.SETTINGS_NOTIFICATIONS_POI_ENABLED:
				editor.putBoolean("settings_notifications_poi_enabled", value.equals("true"));
				break;
			case Constants.SETTINGS_NOTIFICATIONS_POI_TYPE:
				editor.putString("settings_notifications_poi_type", value);
				break;
			case Constants.SETTINGS_NOTIFICATIONS_POI_DISTANCE:
				editor.putString("settings_notifications_poi_distance", value);
				break;
			case Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_ENABLED:
				editor.putBoolean("settings_notifications_mypoints_enabled", value.equals("true"));
				break;
			case Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_TYPE:
				editor.putString("settings_notifications_mypoints_type", value);
				break;
			case Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_DISTANCE:
				editor.putString("settings_notifications_mypoints_distance", value);
				break;
			case Constants.SETTINGS_NOTIFICATIONS_FULLVOICE:
				editor.putBoolean("settings_notifications_fullvoice", value.equals("true"));
				break;
			case Constants.SETTINGS_NOTIFICATIONS_TOOFAR_ENABLED:
				editor.putBoolean("settings_notifications_toofar_enabled", value.equals("true"));
				break;
			case Constants.SETTINGS_NOTIFICATIONS_TOOFAR_DISTANCE:
				editor.putString("settings_notifications_toofar_distance", value);
				break;
			case Constants.SETTINGS_NOTIFICATIONS_POPUPS:
				editor.putBoolean("settings_notifications_popups", value.equals("true"));
				break;																
			// An unknown selector writes nothing, but the empty edit is still committed and the
			// fields are refreshed.
			default:
				break;
		}
		// commit writes synchronously and returns only after the write, so the following update
		// reads the new value.
		editor.commit();					
		// The listener may already have refreshed the fields during commit. This call makes sure
		// they are current before the method returns.
		this.update(prefs);
	}

	/**
	 * The changed key is ignored. Any change re-reads every setting, so all fields stay consistent
	 * with the store.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		this.update(sharedPreferences);
	}

	public NavigationBearingType getSettingsNavigationBearingType() {
		return navigationBearingType;
	}

	public boolean getSettingsNotificationsWaypointEnabled() {
		return notificationsWaypointEnabled;
	}

	public NotificationsWaypointType getSettingsNotificationsWaypointType() {
		return notificationsWaypointType;
	}

	public int getSettingsNotificationsWaypointDistance() {
		return notificationsWaypointDistance;
	}

	public boolean getSettingsNotificationsPoiEnabled() {
		return notificationsPoiEnabled;
	}

	public NotificationsPoiType getSettingsNotificationsPoiType() {
		return notificationsPoiType;
	}

	public int getSettingsNotificationsPoiDistance() {
		return notificationsPoiDistance;
	}

	public boolean getSettingsNotificationsMypointsEnabled() {
		return notificationsMypointsEnabled;
	}

	public NotificationsMypointsType getSettingsNotificationsMypointsType() {
		return notificationsMypointsType;
	}

	public int getSettingsNotificationsMypointsDistance() {
		return notificationsMypointsDistance;
	}

	public boolean getSettingsNotificationsFullvoice() {
		return notificationsFullvoice;
	}

	public boolean getSettingsNotificationsToofarEnabled() {
		return notificationsToofarEnabled;
	}

	public int getSettingsNotificationsToofarDistance() {
		return notificationsToofarDistance;
	}

	public boolean getSettingsNotificationsPopups() {
		return notificationsPopups;
	}

	/**
	 * Reflects the settings_sounds_type key, defaulting to SOUNDS_TYPE_CUE.
	 */
	public SoundsTypeRegular getSettingsSoundsSound() {
		return soundsType;
	}

	public int getSettingsSoundsSpeed() {
		return soundsSpeed;
	}
	
	public SoundsTypeCentral getSoundsCentral() {
		return soundsCentral;
	}
	
	/**
	 * Returns the uppercased stored string, "DISTANCE" by default.
	 */
	public String getSortTypePoints() {
		return sortTypePoints;
	}	
	
	public boolean getFilterNearPoints() {
		return filterNearPoints;
	}

	public boolean getFilterMyPoints() {
		return filterMyPoints;
	}

	public boolean getFilterMyRoutes() {
		return filterMyRoutes;
	}

	public boolean getFilterSponsors() {
		return filterSponsors;
	}
	
	/**
	 * Returns -1 until a value has been stored through the FILTER_SPONSOR selector.
	 */
	public int getRouteSponsor() {
		return routeSponsor;
	}

	/**
	 * Reads the mide_sensorial flag, which setPreferences sets through the FILTER_VISUAL selector.
	 */
	public boolean getFilterVisual() {
		return mide_sensorial;
	}

	/**
	 * Reads the mide_physical flag, which setPreferences sets through the FILTER_PHYSICAL
	 * selector.
	 */
	public boolean getFilterPhysical() {
		return mide_physical;
	}
}
