/*
 * Routes toward north: the desired bearing is always 0 degrees, and no location or waypoint is
 * used. Distance and waypoint queries return fixed values that signal there is no target. The
 * spoken prompt uses the same accessibility and settings check as the other routers.
 */
package com.startapp.smtrail.core.routers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityManager;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTSounds;
import com.startapp.smtrail.activity.MainActivity;
import com.startapp.smtrail.utils.SpeakerManager;

public class NorthRouter extends SMTRouter {

	Context ctx;
	public AccessibilityManager amanager;
	private SpeakerManager spm;
	private SharedPreferences prefs;

	public NorthRouter(final Context context) {
		super(context, Type.NORTH);
		amanager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		this.spm=new SpeakerManager(context);;
		this.ctx = context;
		prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
	}

	@Override
	public Intent getIntent(final Context context) {
		return new Intent(context, MainActivity.class);
	}

	@Override
	public String getMessage() {
		return ctx.getString(R.string.speak_navigation_north_1);
	}

	@Override
	public String getTitle() {
		return ctx.getString(R.string.speak_navigation_north_2);
	}

	@Override
	protected void updateDesiredBearing() {
		// 0 degrees is north; it is set on every update, regardless of location.
		setDesiredBearing(0);
	}

	@Override
	public void startSpeech() {
		amanager = (AccessibilityManager)ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// With touch exploration on, the prompt goes through the speaker manager regardless of the
		// voice setting. Otherwise it plays only if full voice notifications are enabled.
		if(amanager.isTouchExplorationEnabled()) {
			if(spm!=null)spm.playSMSwithTalkback(ctx.getString(R.string.speak_navigation_north_3));
		}else {
            if (SMTApp.settings.getSettingsNotificationsFullvoice()) {
                SMTSounds.speak(ctx.getString(R.string.speak_navigation_north_3));;
            }
		}

	}

	@Override
	public int getDistanceToDestination() {
		// Always 0; the next-point distance below uses -1 instead.
		return 0;
	}

	@Override
	public int getDistanceToNextPoint() {
		return -1;
	}

	@Override
	public String getNextWaypoint() {
		return null;
	}

	@Override
	public String getGACategory() {
		return "navigation.north";
	}

	@Override
	public String getGAName() {
		return "north";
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
