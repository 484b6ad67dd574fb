/*
 * Starts MainActivity under Robolectric and checks both start-up paths. With an account present,
 * the splash background stays until the queued background loads run, then clears with storage and
 * the compass bitmap ready. With no account, the home screen finishes, and the authenticator's
 * add-account screen is LoginActivity.
 */
package com.startapp.smtrail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;

import com.startapp.smtrail.activity.LoginActivity;
import com.startapp.smtrail.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void homeLeavesTheSplashOnceMediaStorageAndMapsAreLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account is added with the app's own account type from resources, so lookups by that
        // type find it.
        AccountManager.get(app).addAccountExplicitly(new Account("walker@example.org", app.getString(R.string.account_type)), "secret", null);
        // What SMTApp posts at start, now that the account exists.
        SMT.bus.postSticky(new SMTBus.SMTAccountUpdated(SMTAccountHelper.getAccount(app)));
        // Wires SMTService's binder before the activity is built, so any bind made during its
        // setup can connect.
        Host.bindNavigationService();

        List<Runnable> background = new ArrayList<>();
        // Queues AsyncTasks instead of running them, so the splash can be checked before any load
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(home.getWindow().getDecorView().getBackground());
        assertFalse(background.isEmpty());
        // Each task's result is delivered by idling the main looper right after it runs. The loop
        // rechecks the list, so tasks queued by a delivered result also run before the checks
        // below.
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(getMainLooper()).idle();
        }

        assertNotNull(SMT.storage);
        assertNotNull(SMTApp.compassBitmap);
        assertNull(home.getWindow().getDecorView().getBackground());
        assertFalse(home.isFinishing());
    }

    @Test
    public void withNoAccountTheHomeClosesAndTheAuthenticatorOpensLogin() throws Exception {
        Host.bindNavigationService();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(home.isFinishing());
        Activity login = Host.addAccountScreen();
        assertTrue(login instanceof LoginActivity);
    }
}
