/*
 * Drives PassiveCoach and ActiveCoach under Robolectric and checks the order of their start,
 * pause, resume, stop and pause-enable events, as recorded by a listener that adds one word to
 * heard per callback. The media players are shadowed so that every clip prepares in 10 ms and
 * plays for 2 s. Time moves only when wait advances the main looper, and compass readings are
 * pushed in by heading. setUp must load SMTSounds and register the orientation sensor before any
 * coach starts.
 */
package com.startapp.smtrail.core.coach;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTSounds;
import com.startapp.smtrail.utils.SMTUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoachTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener fills this list in call order, and each test compares the whole list, so one
     * extra or missing callback fails the test.
     */
    private final List<String> heard = new ArrayList<>();
    private final Coach.CoachListener listener = new Coach.CoachListener() {
        public void onCoachStart(Coach coach) { heard.add("start"); }
        public void onCoachStop(Coach coach) { heard.add("stop"); }
        public void onCoachPaused(Coach coach) { heard.add("paused"); }
        public void onCoachResumed(Coach coach) { heard.add("resumed"); }
        public void onCoachPauseResumeEnabled(Coach coach) { heard.add("pauseEnabled"); }
        public void onCoachPauseResumeDisabled(Coach coach) { heard.add("pauseDisabled"); }
    };
    private SensorManager sensors;
    private Sensor compass;

    @Before
    public void setUp() {
        SMTSounds.load(app); // SMTKickOff's media load, done before any practice
        // Every clip takes 10 ms to prepare and plays for 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        // As on a device, a player call in a state that does not allow it fails.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An orientation sensor; heading sends the azimuth as its first value.
        compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(compass);
    }

    /**
     * Runs every main-looper task due within the span, which is how the shadow players reach their
     * prepared and completed states.
     */
    private void wait(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void heading(float azimuth) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(compass, new float[]{azimuth, 0, 0}).build());
    }

    @Test
    public void passiveCoachPlaysItsClipAndTellsEachChange() {
        PassiveCoach coach = new PassiveCoach();
        coach.setCoachListener(listener);
        coach.start(app);
        // At 100 ms the clip, prepared at 10 ms, has played 90 ms; after pause and resume about
        // 1910 ms remain, so waiting 2500 ms lets it finish and the coach report stop.
        wait(100);
        coach.pause();
        coach.resume();
        wait(2500);
        assertEquals(Arrays.asList("start", "paused", "resumed", "stop"), heard);
    }

    @Test
    public void activeCoachMovesToTheNextTurnOnlyOnceTheTargetIsHeld() {
        ActiveCoach coach = new ActiveCoach();
        coach.setCoachListener(listener);
        coach.start(app);
        heading(10);
        wait(100);
        coach.pause();
        coach.resume();
        wait(2500); // the start clip ends: the first turn, 90 degrees right of 10
        assertEquals(Arrays.asList("start", "paused", "resumed", "pauseDisabled"), heard);

        // With the target at 100, readings of 10 are off it; reaching 100 and then reading 95
        // within 500 ms is not yet enough to move on, so no new event arrives.
        heading(10);
        wait(1500);
        heading(10);
        heading(100);
        wait(500);
        heading(95);
        assertEquals(4, heard.size());

        // 1100 ms after the target was first reached, a reading of 105 completes the hold and
        // pause is enabled again, so readings of 95, 100 and 105 all count as on target.
        wait(600);
        heading(105);
        assertEquals("pauseEnabled", heard.get(4));
        // The stop event must come at once, and with the ASSERT behaviour any player call made in
        // a wrong state while stopping fails the test.
        coach.stop(); // while the next clip is still preparing
        assertEquals(Arrays.asList("start", "paused", "resumed", "pauseDisabled", "pauseEnabled", "stop"), heard);
    }

    @Test
    public void activeCoachStoppedMidPracticeStartsAgainFromItsStartClip() {
        ActiveCoach coach = new ActiveCoach();
        coach.setCoachListener(listener);
        coach.start(app);
        wait(2500); // the start clip ends: the first turn
        coach.stop();
        // Drops the first run's events so that only those after the restart are compared.
        heard.clear();
        coach.start(app);
        wait(100);
        coach.pause();
        // A pause is accepted right after the restart, unlike during a turn, where pause was
        // disabled; this shows the coach began again from its start clip.
        assertEquals(Arrays.asList("start", "paused"), heard);
    }

    @Test
    public void aCoachWhoseClipCannotBeOpenedEndsAtOnce() {
        // Opening the passive clip's data source now throws, so the coach must report start and
        // then stop without any looper time passing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, SMTUtils.resourceToUri(app, R.raw.coach_passive)),
                new IOException("unreadable"));
        PassiveCoach coach = new PassiveCoach();
        coach.setCoachListener(listener);
        coach.start(app);
        assertEquals(Arrays.asList("start", "stop"), heard);
    }
}
