package com.startapp.smtrail.core.coach;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.SystemClock;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.SMTSounds;
import com.startapp.smtrail.utils.SMTUtils;

import java.io.IOException;

/**
 * Manages the coaching of a practice session. The coaching is performed
 * based on the device's sensor output.
 * 
 */
public class ActiveCoach extends Coach implements SensorEventListener {

	/**
	 * Milliseconds the user must stay within 15 degrees of the target bearing before the next
	 * practice begins.
	 */
	private static final long RIGHT_COURSE_HOLD_TIME = 1000;
	
	/**
	 * Turns relative to the bearing held when each instruction finishes. Four entries give four
	 * practices, each followed by the mid sound and the last by the end sound.
	 */
	private final float[] practiceAngles = {90, -45, -75, 30};
	
	private Context context;
	
	private SensorManager sensorManager;
	
	private boolean isPracticeOn = false;

	private int practiceIndex;

	private float desiredBearing;

	private long lastPlay;

	private boolean turnAroundDeviationStatus;

	private float sensorBearing;

	private boolean rightCourse;

	private long rightCourseFrom;
	
	@Override
	public void onStart(final Context context) {
		
		try {
			
			this.context = context;
			
			practiceIndex = 0;
			// A coach stopped mid-practice starts again with its start clip, not in that practice.
			isPracticeOn = false;
			rightCourse = false;
			
			mediaPlayer.setDataSource(context, SMTUtils.resourceToUri(context, R.raw.coach_active_start));
			mediaPlayer.prepareAsync();
			
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			// TYPE_ORIENTATION reports azimuth in values[0], which onSensorChanged uses as the
			// current bearing.
			sensorManager.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
			
		} catch (IOException e) {
			e.printStackTrace();
			stop();
		}
	}

	@Override
	public void onStop() {
		if (sensorManager != null) sensorManager.unregisterListener(this);
		context = null;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (practiceIndex < practiceAngles.length) {
			// start the next practice
			desiredBearing = SMTUtils.trunkAngle(sensorBearing + practiceAngles[practiceIndex]);
			isPracticeOn = true;
			disablePause();
		} else {
			stop();
		}
	}
	
	@Override
	public void pause() {
		// Pause and resume are ignored while a practice runs, because the media player is idle
		// then and feedback comes from SMTSounds.
		if (isPracticeOn) return;
		super.pause();
	}
	
	@Override
	public void resume() {
		if (isPracticeOn) return;
		super.resume();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// nothing to do here for now
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		sensorBearing = SMTUtils.trunkAngle(event.values[0]);
		if (isPracticeOn) playSound();
	}
	
	private void nextPractice() {
		
		isPracticeOn = false;
		enablePause();

		// prepare the sound to be played next
		
		practiceIndex++;
		
		final int nextRes = practiceIndex < practiceAngles.length ? R.raw.coach_active_mid : R.raw.coach_active_end;
		
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(context, SMTUtils.resourceToUri(context, nextRes));
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			stop();
		}
	}
	
	private void playSound() {

		// compute the difference between the current sensor bearing and the desired bearing
		//
		final float angleDiff = SMTUtils.trunkAngle(desiredBearing - sensorBearing);
		final float angleDiffAbs = Math.abs(angleDiff);

		final long now = SystemClock.elapsedRealtime();

		// The interval grows as the heading error shrinks. At 90 degrees or more it equals the
		// sound speed setting; at 0 it is eight times that. With a setting of 250 the range is 250
		// to 2000 ms.
		final long minInterval = SMTApp.settings.getSettingsSoundsSpeed() * 8;
		final long maxInterval = SMTApp.settings.getSettingsSoundsSpeed();

		long interval = 5000;

		// Beyond 135 degrees the 5000 ms interval applies. Clearing lastPlay the first time makes
		// the cue sound at once on entering this zone.
		if (angleDiffAbs > 135) {
			// reset
			if (!turnAroundDeviationStatus) {
				lastPlay = 0;
				turnAroundDeviationStatus = true;
			}
		} else {
			// compute the interval
			final float x = angleDiffAbs > 90 ? 90 : angleDiffAbs;
			interval = (long) (((90 - x) * (minInterval - maxInterval) / 90) + maxInterval);
			turnAroundDeviationStatus = false;

			if (angleDiffAbs < 15) {
				if (!rightCourse) {
					// Clearing lastPlay makes the cue play immediately when the user first comes
					// within 15 degrees.
					lastPlay = 0;
					rightCourse = true;
					rightCourseFrom = now;
				} else if (now - rightCourseFrom > RIGHT_COURSE_HOLD_TIME) {
					// ok, we hold the right angle for long enough, next practice
					nextPractice();
				}
			} else {
				rightCourse = false; 
			}
		}

		// did we wait long enough to play the next sound?
		if (now - lastPlay > interval) {
			SMTSounds.play(angleDiff);
			lastPlay = now;
		}
	}
}
