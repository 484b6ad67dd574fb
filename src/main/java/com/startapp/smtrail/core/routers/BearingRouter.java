/*
 * Routes toward one fixed compass bearing given at construction, with no waypoints or location
 * involved. The bearing feeds the desired bearing, the on-screen message and the spoken prompt.
 * Distance and waypoint queries return fixed values that signal there is no target.
 */
package com.startapp.smtrail.core.routers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTSounds;
import com.startapp.smtrail.activity.MainActivity;
import com.startapp.smtrail.utils.SpeakerManager;

public class BearingRouter extends SMTRouter {

	private final int bearing;
	Context ctx;
	private AccessibilityManager amanager;
	private SpeakerManager spm;
	private SharedPreferences prefs;

	public BearingRouter(final Context context, int bearing) {
		super(context, Type.BEARING);
		this.spm=new SpeakerManager(context);
		this.bearing = bearing;
		this.ctx = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	@Override
	public Intent getIntent(final Context context) {
		return new Intent(context, MainActivity.class);
	}

	@Override
	public String getMessage() {
		return ctx.getString(R.string.follow_course, bearing);
	}

	@Override
	public String getTitle() {
		return ctx.getString(R.string.navigate_to_course);
	}

	/**
	 * Each call reapplies the same bearing, so the result never depends on location.
	 */
	@Override
	protected void updateDesiredBearing() {
		Log.d("SMTrail", "[BearingRouter] udpateDesiredBearing = " + bearing);
		setDesiredBearing(bearing);
	}

	@Override
	public String getGACategory() {
		return "navigation.compass";
	}

	@Override
	public String getGAName() {
		// For example, bearing 45 gives "compass:45".
		return "compass:" + bearing;
	}

	/**
	 * With touch exploration on, the prompt always goes through the speaker manager. Otherwise it
	 * is spoken only when the full voice notification setting is enabled, and stays silent when
	 * that setting is off.
	 */
	@Override
	public void startSpeech() {
		amanager = (AccessibilityManager)ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if(amanager.isTouchExplorationEnabled()) {
			if(spm!=null)spm.playSMSwithTalkback(ctx.getString(R.string.navigate_to_course_degrees,bearing));
		}else {
			if (SMTApp.settings.getSettingsNotificationsFullvoice()) {
				SMTSounds.speak(ctx.getString(R.string.navigate_to_course_degrees,bearing));
			}
		}
	}

	@Override
	public String getNextWaypoint() {
		return null;
	}

	/**
	 * -1 signals that there is no next point, while the destination distance below reports 0.
	 */
	@Override
	public int getDistanceToNextPoint() {
		return -1;
	}

	@Override
	public int getDistanceToDestination() {
		return 0;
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
