/*
 * Signs a user in to the app's server with either an email and password or a Google account's
 * server auth code, and stores the returned tokens in the Android AccountManager. Button taps
 * start a SignInTask or Google's sign-in screen, and Google results reach handleSignInResult and
 * updateUI, which start a SignInGoogleTask. A successful task hands its result Intent to
 * finishLogin, which adds or updates the account and answers any authenticator request. It then
 * either opens MainActivity or, on the Google path, checks the server account with
 * UserAccountTask, which may ask for an accessibility profile and send it with CompleteInfoTask.
 * All steps share one progressDialog, shown before a request and dismissed on errors and cancels.
 */
package com.startapp.smtrail.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTAccountHelper;
import com.startapp.smtrail.SMTBus;
import com.startapp.smtrail.api.Api;
import com.startapp.smtrail.api.ApiToken;
import com.startapp.smtrail.api.credentials.LoginCredentials;
import com.startapp.smtrail.api.credentials.LoginGoogleCredentials;
import com.startapp.smtrail.api.credentials.PasswordCredentials;
import com.startapp.smtrail.model.UserAccount;
import com.startapp.smtrail.model.UserProfile;
import com.startapp.smtrail.showcase.Page_0;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Registered in onCreate as the click listener for four buttons; the AsyncTask inner classes call
 * back into its private methods from onPostExecute on the main thread.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Extra keys shared with callers through the launching intent; EXTRA_REFRESH_TOKEN and
     * EXTRA_GRANT_TYPE are also the user-data keys written on a new stored account.
     */
    public static final String EXTRA_REFRESH_TOKEN = "refreshToken";
    /**
     * Request code for RegisterActivity, checked in onActivityResult to finish without a server
     * login.
     */
    public static final int RC_REGISTER = 1111;
    public static final String EXTRA_AUTH_TOKEN_TYPE = "authTokenType";
    public static final String EXTRA_IS_ADDING_NEW_ACCOUNT = "addingNewAccount";
    public static final String EXTRA_ACCOUNT_NAME = "accountName";
    public static final String EXTRA_GRANT_TYPE = "grant_type";

    /**
     * Same value as AccountManager.KEY_PASSWORD, so finishLogin reads back under that key the
     * password the tasks store here.
     */
    private static final String PARAM_USER_PASS = "password";
    /**
     * A task's result is a failure whenever this key is present; onPostExecute tests for the key,
     * not its value.
     */
    private static final String PARAM_ERROR_MESSAGE = "errorMessage";
    private static final int RC_SIGN_IN = 13;

    private EditText mEmailView, mPasswordView;
    private ProgressDialog progressDialog;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Null until isFirstTime has read the preference once; afterwards holds the cached answer for
     * this activity instance.
     */
    private Boolean firstTime = null;
    /**
     * Null when the activity was not started by the account authenticator, in which case no
     * AccountManager reply is sent.
     */
    private AccountAuthenticatorResponse response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // When launched by the account authenticator, tell the AccountManager that the request is
        // still being handled by this activity; finishLogin answers it.
        response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if(response!=null) {
            response.onRequestContinued();
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode("YOUR_GOOGLE_SERVER_CLIENT_ID")
                .build();

        // Made before the automatic Google sign-in below, which shows it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.r_loading));

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // The cached account's server auth code was spent at its sign-in; a silent sign-in brings
        // a fresh one.
        if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            // On completion handleSignInResult either starts the server sign-in or shows the
            // Google error alert.
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(this, this::handleSignInResult);
        }

        findViewById(R.id.sign_in_google_button).setOnClickListener(this);
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.btn_sign_up).setOnClickListener(this);
        findViewById(R.id.btn_recovery_pass).setOnClickListener(this);
        mEmailView = findViewById(R.id.email);
        // Pre-fills the email field with the account name the caller passed; when the extra is
        // absent the field stays empty.
        String accountName = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
        mEmailView.setText(accountName);
        mPasswordView = findViewById(R.id.password);
    }

    @Override
    public void onClick(View view) {
        // Ids not listed below are ignored.
        switch (view.getId()) {
            case R.id.sign_in_google_button:
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
                break;
            case R.id.sign_in_button:
                attemptLogin();
                break;
            case R.id.btn_sign_up:
                // Forwards the launching intent's extras so RegisterActivity sees the same
                // authenticator and account flags; its result returns under RC_REGISTER.
                startActivityForResult(new Intent(getApplicationContext(), RegisterActivity.class).putExtras(getIntent()), RC_REGISTER);
                break;
            case R.id.btn_recovery_pass:
                startActivity(new Intent(getApplicationContext(), ResetPasswordActivity.class));
                break;
        }
    }

    /**
     * Runs after the silent sign-in on startup, for an account Google already has signed in, and
     * after an interactive sign-in. A non-null account always starts a server sign-in with its
     * server auth code.
     */
    private void updateUI(GoogleSignInAccount account) {
        if (account != null) {
            try {

                showProgress(true);

                // The false flag is stored in the task, but its onPostExecute calls finishLogin
                // with true on success, so the Google path always goes on to the account check.
                new SignInGoogleTask(new LoginGoogleCredentials(account.getServerAuthCode()), false).execute();

            } catch (Exception e) {
                // Exceptions are only logged, and only when they carry a message.
                if (e.getMessage() != null) {
                    Log.e("[GoogleSigIn]", e.getMessage());
                }
            }

        }
    }

    /**
     * Exceptions from showing or dismissing the dialog are caught and logged, so calls from
     * onDestroy or late task callbacks do not propagate them.
     */
    private void showProgress(final boolean show) {
        try {
            if (progressDialog != null) {
                if (show) {
                    progressDialog.show();
                } else {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Log.e("Error", "showDialog");
        }
    }

    /**
     * Checks the login form. If there are form errors (missing fields,
     * invalid email, too short password), a toast is shown and false is returned.
     */

    private boolean validate() {

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        boolean cancel = false;

        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.r_must_enter_email_password), Toast.LENGTH_SHORT).show();
            cancel = true;
        } else if (!isEmailValid(email)) {
            Toast.makeText(this, getString(R.string.r_invalid_email), Toast.LENGTH_SHORT).show();
            cancel = true;
        } else if (!isPasswordValid(password)) {
            Toast.makeText(this, getString(R.string.r_invalid_password), Toast.LENGTH_SHORT).show();
            cancel = true;
        }

        return !cancel;
    }

    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(String password) {
        // Six or more characters pass, spaces included; no other rule applies.
        return password.length() >= 6;
    }

    private void attemptLogin() {

        // Clears any dialog first so a failed validation leaves no spinner showing.
        showProgress(false);

        if (validate()) {
            showProgress(true);
            // Passing false means finishLogin skips the server account check and opens
            // MainActivity directly.
            new SignInTask(new PasswordCredentials(mEmailView.getText().toString(), mPasswordView.getText().toString()), false).execute();
        }
    }

    /**
     * The stored flag is set to false on its first read, so only the first call ever in the app's
     * data returns true; e.g. a fresh install yields true, and the next launch yields false.
     */
    private boolean isFirstTime() {
        if (firstTime == null) {
            SharedPreferences mPreferences = getSharedPreferences("first_time", Context.MODE_PRIVATE);
            firstTime = mPreferences.getBoolean("firstTime", true);
            if (firstTime) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("firstTime", false);
                editor.apply();
            }
        }

        return firstTime;
    }

    /**
     * Expects the extras written by SignInTask or SignInGoogleTask: account name, type, auth
     * token, refresh token, grant type and password.
     */
    private void finishLogin(Intent intent, boolean fromRegister) {
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountPassword = intent.getStringExtra(AccountManager.KEY_PASSWORD);
        final Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        AccountManager am = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        // Decided by the caller's launching intent, not by the login result: only an add-account
        // request creates the account and stores tokens.
        if (getIntent().getBooleanExtra(EXTRA_IS_ADDING_NEW_ACCOUNT, false)) {
            String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            String refreshToken = intent.getStringExtra(EXTRA_REFRESH_TOKEN);
            String authTokenType = getIntent().getStringExtra(EXTRA_AUTH_TOKEN_TYPE);

            //create account
            String gravatarUrl = SMTAccountHelper.getGravatarUrl(accountName);

            //call the Account Manager to tell it that we've created a new Account
            am.addAccountExplicitly(account, accountPassword, null);

            //manually set the user token (the token we generated at the server) in the Accounts
            // Manager
            am.setAuthToken(account, authTokenType, authToken);

            //set the accounts custom data (name, avatar url and refresh token)
            am.setUserData(account, "userName", accountName);
            am.setUserData(account, "userAvatar", gravatarUrl);
            am.setUserData(account, EXTRA_REFRESH_TOKEN, refreshToken);
            am.setUserData(account, EXTRA_GRANT_TYPE, intent.getStringExtra(EXTRA_GRANT_TYPE));

            //send an event on the bus
            SMT.bus.postSticky(new SMTBus.SMTAccountUpdated(new SMTAccountHelper.SMTAccount(account, accountName, gravatarUrl)));
        } else {
            // For an existing account only the password is updated; the new tokens are not stored
            // in this branch.
            am.setPassword(account, accountPassword);
        }

        // The activity result and the authenticator reply both carry the same login extras.
        setResult(RESULT_OK, intent);
        if (response != null) {
            response.onResult(intent.getExtras());
        }

        // True on the Google path: keeps the dialog up and asks the server whether the profile
        // still needs completing before leaving.
        if (fromRegister) {
            Log.d("SMTrail", "[LoginActivity] finishLogin: fromRegister true");
            showProgress(true);
            new UserAccountTask(intent.getStringExtra(AccountManager.KEY_AUTHTOKEN)).execute();
        } else {
            finishActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that a task left showing.
        showProgress(false);
    }

    private void finishActivity() {
        // Page_0 is started after MainActivity so it appears above it, with a fade, only on the
        // first run.
        finish();

        startActivity(new Intent(this, MainActivity.class));

        if (isFirstTime()) {
            startActivity(new Intent(this, Page_0.class));
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
    }


    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when the Google sign-in failed or was cancelled,
            // sending control to the alert branch.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Signed in successfully, now sign in at the server.
            Log.d("[GoogleSigIn]", "success account with google, email is:" + account.getEmail() +
                    account.getDisplayName());

            updateUI(account);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.d("[GoogleSigIn]", "signInResult:failed code=" + e.getStatusCode());
            showProgress(false);
            showAlertErrorLoginGoogle();
        }
    }

    /**
     * Clears Google's cached account, so the next start does not run the silent sign-in for it;
     * the completion listener does nothing.
     */
    private void signOut() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
    }


    public void showAlertErrorLoginGoogle() {
        AlertDialog.Builder builder = null;
        // Uses the Material alert theme on Lollipop and later, the default dialog theme below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getResources().getString(R.string.alert_error_login_google_title));
        builder.setMessage(getResources().getString(R.string.alert_error_login_google_text));
        builder.setPositiveButton(getResources().getString(R.string.default_accept), (dialog, which) -> dialog.cancel());

        builder.show();
    }

    private void showProfileInfo(final String accessToken) {
        // Runs when UserAccountTask reports the user's first visit; the selected item is sent to
        // the server before leaving.
        Log.d("SMTrail", "[complete] needs complete info, opening dialog");
        new MaterialDialog.Builder(this)
                .title(R.string.accessibility_profile)
                .items(R.array.accessibility_profile_items)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The list index is zero-based while the server option is one-based; e.g.
                        // the first item gives option 1.
                        int option = which + 1;
                        Log.d("SMTrail", "[complete] option selected " + option + ", calling user profile");
                        showProgress(true);
                        new CompleteInfoTask(option, accessToken).execute();
                        return true;
                    }
                })
                .positiveText(android.R.string.ok)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Shown for every result; the register branch dismisses it at once, while the Google
        // branch keeps it until the server answer or an error.
        showProgress(true);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == RC_REGISTER) {
            showProgress(false);
            // A successful registration goes straight to MainActivity without calling finishLogin
            // here.
            if (resultCode == RESULT_OK) {
                finishActivity();
            }
        }
    }

    /**
     * Logs in with email and password off the main thread and returns an Intent whose extras hold
     * either the login data or an error message.
     */
    public class SignInTask extends AsyncTask<Void, Void, Intent> {

        private final LoginCredentials credentials;
        private boolean checkUserCompletion;

        SignInTask(LoginCredentials credentials, boolean checkUserCompletion) {
            this.credentials = credentials;
            this.checkUserCompletion = checkUserCompletion;
        }

        @Override
        protected Intent doInBackground(Void... params) {
            Bundle userData = new Bundle();

            try {
                // Synchronous Retrofit call, which is allowed here because doInBackground runs on
                // a worker thread.
                Response<ApiToken> response = Api.service.login(credentials).execute();
                if (response.isSuccessful()) {
                    ApiToken token = response.body();

                    userData.putString(EXTRA_GRANT_TYPE, "password");
                    // The account name is the name from the entered credentials, not a value
                    // returned by the server.
                    userData.putString(AccountManager.KEY_ACCOUNT_NAME, credentials.getName());
                    userData.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));
                    userData.putString(AccountManager.KEY_AUTHTOKEN, token.access_token);
                    userData.putString(EXTRA_REFRESH_TOKEN, token.refresh_token);
                    userData.putString(PARAM_USER_PASS, credentials.getSecret());
                } else {
                    // A 401 maps to the incorrect-password text; any other error status shows the
                    // HTTP reason phrase.
                    if(response.code() != 401) {
                        userData.putString(PARAM_ERROR_MESSAGE, response.message());
                    } else {
                        userData.putString(PARAM_ERROR_MESSAGE, getString(R.string.error_incorrect_password));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                userData.putString(PARAM_ERROR_MESSAGE, getString(R.string.error_network_io));
            } catch (Exception e) {
                e.printStackTrace();
                userData.putString(PARAM_ERROR_MESSAGE, e.getLocalizedMessage());
            }

            final Intent res = new Intent();
            res.putExtras(userData);
            return res;
        }

        @Override
        protected void onPostExecute(Intent intent) {
            // Passes checkUserCompletion, which is false from attemptLogin, as finishLogin's
            // fromRegister flag.
            if (!intent.hasExtra(PARAM_ERROR_MESSAGE)) {
                finishLogin(intent, checkUserCompletion);
            } else {
                Toast.makeText(LoginActivity.this, intent.getStringExtra(PARAM_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Exchanges the Google server auth code for server tokens; unlike SignInTask, the account name
     * and password come from the server's token response.
     */
    public class SignInGoogleTask extends AsyncTask<Void, Void, Intent> {

        private final LoginGoogleCredentials credentials;
        private boolean checkUserCompletion;
        /**
         * Stays 0 unless the request succeeds, then holds the HTTP status that onPostExecute
         * switches on.
         */
        private int resultCode;

        SignInGoogleTask(LoginGoogleCredentials credentials, boolean checkUserCompletion) {
            this.credentials = credentials;
            this.checkUserCompletion = checkUserCompletion;
        }

        @Override
        protected Intent doInBackground(Void... params) {
            Bundle userData = new Bundle();

            try {
                Response<ApiToken> response = Api.service.loginGoogle(credentials).execute();
                if (response.isSuccessful()) {
                    ApiToken token = response.body();

                    userData.putString(EXTRA_GRANT_TYPE, credentials.grant_type);
                    userData.putString(AccountManager.KEY_ACCOUNT_NAME, token.username);
                    userData.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));
                    userData.putString(AccountManager.KEY_AUTHTOKEN, token.access_token);
                    userData.putString(EXTRA_REFRESH_TOKEN, token.refresh_token);
                    userData.putString(PARAM_USER_PASS, token.password);

                    resultCode = response.code();
                } else {
                    userData.putString(PARAM_ERROR_MESSAGE, response.message());
                }
            } catch (Exception e) {
                e.printStackTrace();
                userData.putString(PARAM_ERROR_MESSAGE, e.getLocalizedMessage());
            }

            final Intent res = new Intent();
            res.putExtras(userData);
            return res;
        }

        @Override
        protected void onPostExecute(Intent intent) {
            if (intent.hasExtra(PARAM_ERROR_MESSAGE)) {
                // Signs out of Google so a failed account is not retried by the silent sign-in on
                // the next start.
                signOut();
                showAlertErrorLoginGoogle();
                showProgress(false);
            } else {
                // Only 200 (existing user) and 201 (created user) lead on to finishLogin, both
                // with the account check enabled.
                switch (resultCode) {
                    case 200://user exists
                        finishLogin(intent, true);
                        break;
                    case 201://user created
                        finishLogin(intent, true);
                        break;
                }
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Fetches the signed-in user's server account to decide whether the profile dialog is needed.
     */
    public class UserAccountTask extends AsyncTask<Void, Void, UserAccount> {

        String accessToken;

        UserAccountTask(String accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        protected UserAccount doInBackground(Void... params) {
            UserAccount userAccount = null;
            try {
                Log.d("SMTrail", "[userAccount] calling my account");
                // The access token is sent as a Bearer Authorization value.
                Response<UserAccount> response = Api.service.myAccount("Bearer " + accessToken).execute();
                if (response.isSuccessful()) {
                    userAccount = response.body();
                } else {
                    // Error statuses are thrown and caught just below, so any failure ends with a
                    // null result.
                    throw new Exception(response.message());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return userAccount;
        }

        @Override
        protected void onPostExecute(UserAccount userAccount) {
            // Only an account whose first-time flag is exactly 1 gets the profile dialog; a null
            // result or any other value opens MainActivity.
            if (userAccount != null && userAccount.getIsFirstTime() == 1) {
                showProfileInfo(accessToken);
            } else {
                finishActivity();
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Sends the chosen accessibility profile option to the server, then leaves the login screen.
     */
    public class CompleteInfoTask extends AsyncTask<Void, Void, Void> {

        int option;
        String accessToken;
        int responseCode;

        CompleteInfoTask(int option, String accessToken) {
            this.option = option;
            this.accessToken = accessToken;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d("SMTrail", "[complete] calling set profile with option: " + option);
                // The option from showProfileInfo is wrapped in a UserProfile body.
                Response<ResponseBody> response = Api.service.setProfile("Bearer " + accessToken, new UserProfile(option)).execute();
                if (response.isSuccessful()) {
                    responseCode = response.code();
                } else {
                    throw new Exception(response.message());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs whether or not the request succeeded; responseCode is recorded but not read
            // here.
            finishActivity();
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }
}
