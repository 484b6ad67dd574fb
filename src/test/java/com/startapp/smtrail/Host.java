package com.startapp.smtrail;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.caltelin.kickoff.KickOff;
import com.caltelin.kickoff.annotations.KOSubscribe;
import com.startapp.smtrail.sync.SMTSyncAuthenticator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/**
 * The parts of Android that Robolectric leaves out and the app relies on: binding SMTService,
 * the authenticator's add-account screen, and waiting for background work to report back.
 */
public final class Host {

    private Host() {
    }

    /** Lets bindService(SMTService) connect with the service's real binder, as Android would. */
    public static SMTService bindNavigationService() {
        Application app = RuntimeEnvironment.getApplication();
        SMTService service = Robolectric.buildService(SMTService.class).create().get();
        // Registers the binder for SMTService's component so that bindService from app code gets
        // it. This must run before the activity binds.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SMTService.class), service.onBind(new Intent(app, SMTService.class)));
        return service;
    }

    /**
     * A signed-in user, as LoginActivity leaves it (account, token, user data), announced as
     * SMTApp announces the account it finds at start.
     */
    public static Account signIn(String email, String password, String token) {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager am = AccountManager.get(app);
        Account account = new Account(email, app.getString(R.string.account_type));
        am.addAccountExplicitly(account, password, null);
        am.setAuthToken(account, SMTSyncAuthenticator.FULL_ACCESS_TOKEN_TYPE, token);
        am.setUserData(account, "userName", email);
        // Sticky, so subscribers registered later still receive it. It is posted last so that
        // getAccount finds the account, token and user data.
        SMT.bus.postSticky(new SMTBus.SMTAccountUpdated(SMTAccountHelper.getAccount(app)));
        return account;
    }

    /** What Android shows for AccountManager.addAccount: the authenticator's answer, started. */
    public static Activity addAccountScreen() throws Exception {
        // Null means no AccountManager request waits on the answer.
        return addAccountScreen(null);
    }

    /** The same, for an AccountManager request that waits on this response. */
    public static Activity addAccountScreen(AccountAuthenticatorResponse response) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle reply = new SMTSyncAuthenticator(app).addAccount(response, app.getString(R.string.account_type),
                SMTSyncAuthenticator.FULL_ACCESS_TOKEN_TYPE, null, null);
        Intent intent = reply.getParcelable(AccountManager.KEY_INTENT);
        // Starts the activity named in the reply's KEY_INTENT with that same intent, so its extras
        // reach it. A reply with no intent fails here.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** The start-up loads (media, storage, maps) are done, as whenever the user is past the first screen. */
    public static class Loads {
        boolean done;

        @KOSubscribe({"media", "storage", "maps"})
        public void onAllReady() {
            done = true;
        }
    }

    /** Waits for this app's own start-up loads, so no test makes a second storage beside them. */
    public static void appLoaded() throws Exception {
        Loads loads = new Loads();
        // Fires once all three tags are provided, or at once if they already are.
        KickOff.getDefault().subscribe(loads);
        if (!waitFor(() -> loads.done)) throw new AssertionError("the start-up loads did not end");
    }

    /** Runs the main looper until the condition holds (background threads report to it), 10 s at most. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms give about 10 s of sleep. Idling comes before each check so results
        // posted by background threads count, and a true condition returns without sleeping.
        for (int i = 0; i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
