/*
 * Drives the account flows end to end under Robolectric against the stub ApiServer: sign-in, wrong
 * or malformed input, registration, password reset, Google sign-in, token renewal by the sync
 * authenticator, and logout from settings. Each test opens the login screen as
 * AccountManager.addAccount would, through Host.addAccountScreen, then types into fields and
 * clicks. Host.waitFor waits for background replies to reach the main looper. Results are read
 * back from AccountManager, from what the stub server says of the stored token, from the
 * activities each screen started, and from the answers captured by the proxied response.
 */
package com.startapp.smtrail.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.startapp.smtrail.Host;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTBus;
import com.startapp.smtrail.api.Api;
import com.startapp.smtrail.sync.SMTSyncAuthenticator;

import org.caltelin.gpx.beans.Waypoint;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import stubserver.ApiServer;

import static com.startapp.smtrail.sync.SMTSyncAuthenticator.FULL_ACCESS_TOKEN_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private Application app;
    private AccountManager am;
    /** What the AccountManager request that opened the login screen was answered. */
    private final List<Bundle> answers = new ArrayList<>();
    /**
     * A dynamic proxy stands in for the authenticator response interface. Calls to onResult record
     * their Bundle in answers, and any other call is ignored and returns null.
     */
    private final AccountAuthenticatorResponse request = new AccountAuthenticatorResponse((IAccountAuthenticatorResponse)
            Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IAccountAuthenticatorResponse.class}, (proxy, method, args) -> {
                if (method.getName().equals("onResult")) answers.add((Bundle) args[0]);
                return null;
            }));

    @Before
    public void startServer() {
        // The API stub must be up before any screen talks to the server. The application and
        // AccountManager are fetched in each test because Robolectric gives each test a fresh
        // application.
        ApiServer.startOnce();
        app = RuntimeEnvironment.getApplication();
        am = AccountManager.get(app);
    }

    @After
    public void signOutOfGoogle() {
        // Signs out of Google after each test, so an account signed in by one test is not the last
        // signed-in account in the next.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The login screen AccountManager.addAccount opens, with this email and password typed. */
    private LoginActivity login(String email, String password) throws Exception {
        // Passing request makes the login screen report to the proxied response, so its answer
        // shows up in answers.
        LoginActivity login = (LoginActivity) Host.addAccountScreen(request);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        return login;
    }

    /** A user the server knows, signed in from the login screen. */
    private LoginActivity signIn(String email) throws Exception {
        // Makes the stub server know this email with password secret1, which is the password typed
        // below.
        ApiServer.tokenFor(email, "secret1");
        LoginActivity login = login(email, "secret1");
        login.findViewById(R.id.sign_in_button).performClick();
        // A successful sign-in finishes the login screen once the server answers. waitFor idles
        // the looper until then, or returns false after about ten seconds and fails the assertion.
        assertTrue(Host.waitFor(login::isFinishing));
        return login;
    }

    private Account account() {
        Account[] accounts = am.getAccountsByType(app.getString(R.string.account_type));
        // Returns the first account of the app's type, or null when none exists.
        return accounts.length == 0 ? null : accounts[0];
    }

    /** The screens this one started, oldest first. */
    private static List<String> started(Activity screen) {
        LinkedList<String> names = new LinkedList<>();
        // Robolectric hands back the most recent start first, so addFirst restores oldest-first
        // order. Intents with no component are skipped.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            // The regex drops everything up to the last dot. For example, a short name of
            // .activity.MainActivity becomes MainActivity.
            if (i.getComponent() != null) names.addFirst(i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        return names;
    }

    /** What the server says of the token: 200 with is_first_time, else its status. */
    private static String serverSays(String token) throws Exception {
        retrofit2.Response<com.startapp.smtrail.model.UserAccount> r = Api.service.myAccount("Bearer " + token).execute();
        // For example, an accepted token for a first-time user gives "first time 1", and a refused
        // one gives "status " followed by the HTTP code.
        return r.isSuccessful() ? "first time " + r.body().getIsFirstTime() : "status " + r.code();
    }

    /** Picks the item of the accessibility-profile dialog and presses OK. */
    private static void chooseProfile(int item) throws Exception {
        // The dialog can appear only after background work reports back, so the test waits for it
        // rather than reading the latest dialog at once.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // item is a zero-based index into the dialog's list.
        dialog.setSelectedIndex(item);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void signInAddsTheAccountWithItsTokenThenOpensHomeAndTheWalkthrough() throws Exception {
        LoginActivity login = signIn("ana@example.org");

        Account account = account();
        assertEquals("ana@example.org", account.name);
        // The stored token is the one the server issued: the server accepts it and still reports
        // the user as first-time.
        assertEquals("first time 1", serverSays(am.peekAuthToken(account, FULL_ACCESS_TOKEN_TYPE)));
        // The sticky account event carries the new account, so screens that subscribe later still
        // receive it.
        assertEquals(account, SMT.bus.getStickyEvent(SMTBus.SMTAccountUpdated.class).getAccount().getAccount());
        // Login starts home and then the walkthrough's first page, in that order.
        assertEquals(Arrays.asList("MainActivity", "Page_0"), started(login));
        // The waiting AccountManager request is answered exactly once, with the new account's
        // name.
        assertEquals(1, answers.size());
        assertEquals("ana@example.org", answers.get(0).getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void aWrongPasswordIsToldAndEmptyOrMalformedFieldsAreRefused() throws Exception {
        ApiServer.tokenFor("bea@example.org", "secret1");
        LoginActivity login = login("bea@example.org", "wrong12");
        login.findViewById(R.id.sign_in_button).performClick();
        // The server's refusal arrives in the background, so the toast is awaited. The malformed
        // and empty checks below toast synchronously, right after the click.
        assertTrue(Host.waitFor(() -> app.getString(R.string.error_incorrect_password).equals(ShadowToast.getTextOfLatestToast())));

        type(login, R.id.email, "bea.example.org");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(app.getString(R.string.r_invalid_email), ShadowToast.getTextOfLatestToast());
        type(login, R.id.email, "");
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(app.getString(R.string.r_must_enter_email_password), ShadowToast.getTextOfLatestToast());
        // None of the three attempts adds an account or closes the screen.
        assertNull(account());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerFromLoginSignsInAndSendsTheChosenProfile() throws Exception {
        // Opened with no waiting request, so nothing is added to answers.
        LoginActivity login = (LoginActivity) Host.addAccountScreen();
        login.findViewById(R.id.btn_sign_up).performClick();
        // The register intent is peeked, not popped, so started(login) still lists
        // RegisterActivity at the end.
        Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request).setup().get();
        type(register, R.id.name, "Carla");
        type(register, R.id.email, "carla@example.org");
        type(register, R.id.password, "secret1");
        type(register, R.id.password_repeat, "secret1");
        ((CheckBox) register.findViewById(R.id.terms_checkbox_cb)).setChecked(true);
        register.findViewById(R.id.register_button).performClick();

        // After a profile is chosen, the server reports the user as no longer first-time, unlike
        // after a plain sign-in.
        chooseProfile(2);
        assertTrue(Host.waitFor(register::isFinishing));
        Account account = account();
        assertEquals("carla@example.org", account.name);
        assertEquals("first time 0", serverSays(am.peekAuthToken(account, FULL_ACCESS_TOKEN_TYPE)));

        // The register result is handed to login by hand. Login then starts home and the
        // walkthrough after RegisterActivity.
        shadowOf(login).receiveResult(request, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals(Arrays.asList("RegisterActivity", "MainActivity", "Page_0"), started(login));
    }

    /** The reset screen from login, the email typed, sent and confirmed. */
    private static ResetPasswordActivity resetPassword(String email) throws Exception {
        LoginActivity login = (LoginActivity) Host.addAccountScreen();
        login.findViewById(R.id.btn_recovery_pass).performClick();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        type(reset, R.id.et_email_recovery_pass, email);
        reset.findViewById(R.id.btn_recovery_pass).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(Host.waitFor(reset::isFinishing));
        return reset;
    }

    @Test
    public void resetPasswordShowsTheSuccessToastOnlyWhenTheServerTakesTheRequest() throws Exception {
        // For an email the server does not know, the screen still closes but no toast is shown.
        resetPassword("nobody@example.org");
        assertNull(ShadowToast.getTextOfLatestToast());

        ApiServer.tokenFor("dora@example.org", "secret1");
        resetPassword("dora@example.org");
        // For a known email, the success toast appears once the reset screen has finished.
        assertEquals(app.getString(R.string.tx_recovery_pass_response_ok), ShadowToast.getTextOfLatestToast());
    }

    /** Presses the Google button and answers the sign-in screen with this Google account (null: none). */
    private static LoginActivity googleSignIn(GoogleSignInAccount google) throws Exception {
        LoginActivity login = (LoginActivity) Host.addAccountScreen();
        login.findViewById(R.id.sign_in_google_button).performClick();
        Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
        // The Google sign-in screen is never run. Its answer goes straight back to login as
        // RESULT_OK, with the given account as an extra.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, google));
        return login;
    }

    @Test
    public void googleSignInMakesAnAccountThatAsksForTheProfileAndLogsInAgainWithItsSecret() throws Exception {
        LoginActivity login = googleSignIn(new GoogleSignInAccount("eva@example.org", "Eva", "eva@example.org"));
        chooseProfile(4);
        assertTrue(Host.waitFor(login::isFinishing));

        Account account = account();
        assertEquals("eva@example.org", account.name);
        assertEquals("first time 0", serverSays(am.peekAuthToken(account, FULL_ACCESS_TOKEN_TYPE)));
        assertEquals(Arrays.asList("MainActivity", "Page_0"), started(login));

        // With no usable refresh token, the authenticator logs in again with the server's secret.
        am.setUserData(account, LoginActivity.EXTRA_REFRESH_TOKEN, "stale");
        // Called directly with a null response, the authenticator returns its Bundle
        // synchronously, and that Bundle holds a token the server accepts.
        Bundle reply = new SMTSyncAuthenticator(app).getAuthToken(null, account, FULL_ACCESS_TOKEN_TYPE, null);
        assertEquals("first time 0", serverSays(reply.getString(AccountManager.KEY_AUTHTOKEN)));
    }

    @Test
    public void aGoogleSignInTheServerRefusesSignsOutAndShowsTheErrorAlert() throws Exception {
        LoginActivity login = googleSignIn(new GoogleSignInAccount("fer@example.org", "Fer", ""));
        assertTrue(Host.waitFor(() -> app.getString(R.string.alert_error_login_google_title)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        // After the refusal, the Google session is signed out, no local account is created, and
        // the login screen stays open.
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertNull(account());
        assertFalse(login.isFinishing());
    }

    @Test
    public void getAuthTokenRefreshesElseLogsInWithThePasswordElseAnswersTheLoginScreen() throws Exception {
        signIn("gil@example.org");
        Account account = account();
        String token = am.peekAuthToken(account, FULL_ACCESS_TOKEN_TYPE);
        String refresh = am.getUserData(account, LoginActivity.EXTRA_REFRESH_TOKEN);
        SMTSyncAuthenticator authenticator = new SMTSyncAuthenticator(app);

        String refreshed = authenticator.getAuthToken(null, account, FULL_ACCESS_TOKEN_TYPE, null).getString(AccountManager.KEY_AUTHTOKEN);
        // A working refresh token yields a new access token and replaces the stored refresh token.
        assertNotEquals(token, refreshed);
        assertEquals("first time 1", serverSays(refreshed));
        assertNotEquals(refresh, am.getUserData(account, LoginActivity.EXTRA_REFRESH_TOKEN));

        // The server takes a refresh token once: the first one now fails, and the password is used.
        am.setUserData(account, LoginActivity.EXTRA_REFRESH_TOKEN, refresh);
        String relogged = authenticator.getAuthToken(null, account, FULL_ACCESS_TOKEN_TYPE, null).getString(AccountManager.KEY_AUTHTOKEN);
        assertEquals("first time 1", serverSays(relogged));

        // Now both the refresh token and the password fail.
        am.setUserData(account, LoginActivity.EXTRA_REFRESH_TOKEN, refresh);
        am.setPassword(account, "changed1");
        // Instead of a token, the reply holds an intent for LoginActivity preset with the account
        // name.
        Intent intent = authenticator.getAuthToken(null, account, FULL_ACCESS_TOKEN_TYPE, null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("gil@example.org", intent.getStringExtra(LoginActivity.EXTRA_ACCOUNT_NAME));
    }

    @Test
    public void logoutFromSettingsRemovesTheAccountPurgesTheDataAndSignsOutOfGoogle() throws Exception {
        LoginActivity login = googleSignIn(new GoogleSignInAccount("hugo@example.org", "Hugo", "hugo@example.org"));
        chooseProfile(0);
        assertTrue(Host.waitFor(login::isFinishing));
        Host.bindNavigationService();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Waits until storage exists, because saveLocalPoint below needs it, and until the logout
        // view is present to click.
        assertTrue(Host.waitFor(() -> SMT.storage != null && settings.findViewById(R.id.logout) != null));
        // A saved point gives the purge something to remove; getLocalPois checks that it is gone
        // after logout.
        SMT.storage.saveLocalPoint(new Waypoint("Bench", 40.4168, -3.7038));

        settings.findViewById(R.id.logout).performClick();
        // Idling lets the confirmation popup fragment commit before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment popup = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(settings.getString(R.string.popup_bundle));
        popup.getDialog().findViewById(R.id.confirm_yes).performClick();

        assertNull(account());
        assertTrue(SMT.storage.getLocalPois().isEmpty());
        assertTrue(settings.isFinishing());
        // With the account gone, a freshly built home finishes at once, as in the no-account
        // start.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        // The next login screen finds no Google user to sign in again, and waits for the user.
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        Activity next = Host.addAccountScreen();
        // Idling gives the new login screen its chance to act on the main looper before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(next.isFinishing());
        assertNull(account());
    }
}
