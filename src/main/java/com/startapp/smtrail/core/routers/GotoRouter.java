/*
 * Routes to a single waypoint. Each bearing update measures from the current location to the
 * waypoint. Once the distance drops under a threshold derived from GPS accuracy, the router
 * reports the destination reached and stops. The distance and next-point queries share one
 * calculation, since the waypoint is both the next point and the end. Messages and speech use the
 * waypoint's name.
 */
package com.startapp.smtrail.core.routers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTSounds;
import com.startapp.smtrail.activity.MainActivity;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.SpeakerManager;

import org.caltelin.gpx.beans.Waypoint;

public class GotoRouter extends SMTRouter {

	private final Waypoint waypoint;
	Context ctx;
	public AccessibilityManager amanager;
	private SpeakerManager spm;
	private SharedPreferences prefs;

	public GotoRouter(final Context context, final Waypoint waypoint) {
		super(context, Type.GOTO);
		this.spm = new SpeakerManager(context);
		this.waypoint = waypoint;
		amanager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		this.ctx = context;
		prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
	}

	@Override
	public int getDistanceToDestination() {

		// Without a location fix, the distance is reported as -1.
		if (getLocation() == null)
			return -1;

		final float[] results = new float[1];
		Location.distanceBetween(getLocation().getLatitude(), getLocation().getLongitude(), waypoint.getLatitude(), waypoint.getLongitude(), results);

		Log.d("SMTrail",
				"[GotoRouter] distance to destination: " + results[0] + " current: " + getLocation().getLatitude() + "," + getLocation().getLongitude()
						+ " waypoint: " + waypoint.getLatitude() + "," + waypoint.getLongitude());

		// The distance from distanceBetween is in metres and is truncated, so 12.9 m reports as
		// 12.
		return (int) results[0];
	}

	@Override
	public int getDistanceToNextPoint() {
		return getDistanceToDestination();
	}

	@Override
	public Intent getIntent(final Context context) {
		return new Intent(context, MainActivity.class);
	}

	@Override
	public String getMessage() {
		return ctx.getString(R.string.speak_nav_to, waypoint.getName());
	}

	@Override
	public String getTitle() {
		return ctx.getString(R.string.speak_nav_point);
	}

	@Override
	protected void updateDesiredBearing() {

		// compute the distance to the waypoint
		//
		final Location loc = getLocation();
		// With no fix there is no update, and the previous desired bearing stays.
		if (loc == null)
			return;

		// With three slots, distanceBetween also fills the initial bearing in results[1] and the
		// final bearing in results[2], besides the distance in results[0].
		final float[] results = new float[3];
		Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), waypoint.getLatitude(), waypoint.getLongitude(), results);

		// Accuracy in metres, truncated to int before it sets the arrival threshold.
		final int accuracy = (int) getLocation().getAccuracy();

		// The destination counts as reached once we are closer to it than
		// the minimum distance derived from the GPS accuracy.
		if (results[0] < SMTUtils.getMinDistance(accuracy)) {
			// Listeners are told of arrival before the router stops, and the return skips setting
			// a bearing toward a point already reached.
			super.notifyDestinyReached();
			stop();
			return;
		}

		// Initial bearing from here to the waypoint; the int cast drops the fraction toward zero.
		setDesiredBearing((int) results[1]);
	}

	@Override
	public void startSpeech() {
		amanager = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (!amanager.isTouchExplorationEnabled()) {
			if (SMTApp.settings.getSettingsNotificationsFullvoice()) {
				SMTSounds.speak(ctx.getString(R.string.speak_nav_to_point) + " " + waypoint.getName());
			}
		} else {
			if (spm != null)
				spm.playSMSwithTalkback(ctx.getString(R.string.speak_nav_to_point) + " " + waypoint.getName());
		}

	}

	@Override
	public String getNextWaypoint() {
		return waypoint.getName();
	}

	@Override
	public String getGACategory() {
		return "navigation.goto";
	}

	@Override
	public String getGAName() {
		// String concatenation turns a null name into the text "null" instead of failing.
		return "" + waypoint.getName();
	}

	@Override
	public String getTrackName() {
		return "?";
	}

	@Override
	public int getWaypointCount() {
		return 0;
	}

	@Override
	public int getCurrentWaypointIndex() {
		return 0;
	}
}
