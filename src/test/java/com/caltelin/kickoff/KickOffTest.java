/*
 * Tests KickOff's load-then-notify flow under Robolectric. The paused AsyncTask executor is
 * redirected into a list, so the loads a subscribe starts are queued, not run, and each test
 * decides when a load runs and when its result reaches the main looper. The checks cover three
 * cases: a subscriber fires once after all its tags load, a failed load stays open until a later
 * subscribe retries it, and an unsubscribed subscriber never fires.
 */
package com.caltelin.kickoff;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.caltelin.kickoff.annotations.KOProvide;
import com.caltelin.kickoff.annotations.KOSubscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KickOffTest {

    public static class Loads {
        int mediaLoads, mapsLoads, mapsFailures;

        @KOProvide("media")
        public void media() {
            mediaLoads++;
        }

        @KOProvide("maps")
        public void maps() {
            mapsLoads++;
            // Post-decrement: with mapsFailures at 1, the first call sees 1, throws and leaves 0,
            // so the second call succeeds. With mapsFailures at 0 the method never throws.
            if (mapsFailures-- > 0) {
                throw new IllegalStateException("maps not ready");
            }
        }
    }

    public static class Screen {
        int ready;

        @KOSubscribe({"media", "maps"})
        public void onAllReady() {
            ready++;
        }
    }

    private final List<Runnable> background = new ArrayList<>();
    private final Loads loads = new Loads();
    private final KickOff kickOff = new KickOff();

    @Before
    public void setUp() {
        // Each submitted AsyncTask lands in the background list instead of running. Registering
        // the provider here means every test's subscribe finds the media and maps loads.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        kickOff.register(loads);
    }

    /** Runs the queued background loads, then their onPostExecute on the main looper. */
    private void runLoads(int count) {
        for (int i = 0; i < count; i++) {
            // Runs the oldest queued load first. count must not exceed the queue size, or
            // remove(0) throws IndexOutOfBoundsException.
            background.remove(0).run();
        }
        // Idling the main looper delivers the finished tasks' results, and that is when
        // subscribers can be notified.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void subscriberFiresOnceWhenAllItsTagsAreProvided() {
        Screen screen = new Screen();
        kickOff.subscribe(screen);
        // A subscriber with two tags starts one load per tag, media and maps.
        assertEquals(2, background.size());

        runLoads(1);
        assertEquals(0, screen.ready);
        runLoads(1);
        assertEquals(1, screen.ready);

        // Once all is loaded, a new subscriber fires at once and nothing is loaded again.
        Screen later = new Screen();
        kickOff.subscribe(later);
        assertEquals(1, later.ready);
        // The new subscriber fires with nothing queued, and the first screen stays at 1. So
        // already-loaded tags serve later subscribers, and earlier ones are not notified again.
        assertEquals(0, background.size());
        shadowOf(getMainLooper()).idle();
        assertEquals(1, screen.ready);
        assertEquals(1, loads.mediaLoads);
    }

    @Test
    public void failedLoadLeavesTagOpenUntilLaterSubscribeRetries() {
        loads.mapsFailures = 1;
        Screen screen = new Screen();
        kickOff.subscribe(screen);
        // Both loads run. Maps throws on its first call, so media is loaded while maps stays open
        // and the subscriber does not fire.
        runLoads(2);
        assertEquals(0, screen.ready);
        assertEquals(0, background.size());

        Screen later = new Screen();
        kickOff.subscribe(later);
        // Only the failed maps tag is queued again. Media is not reloaded, as mediaLoads stays 1,
        // and the retry's success fires both waiting subscribers.
        assertEquals(1, background.size());
        runLoads(1);
        assertEquals(2, loads.mapsLoads);
        assertEquals(1, loads.mediaLoads);
        assertEquals(1, screen.ready);
        assertEquals(1, later.ready);
    }

    @Test
    public void unsubscribedSubscriberNeverFires() {
        Screen screen = new Screen();
        kickOff.subscribe(screen);
        kickOff.unsubscribe(screen);
        runLoads(2);
        assertEquals(0, screen.ready);
    }
}
