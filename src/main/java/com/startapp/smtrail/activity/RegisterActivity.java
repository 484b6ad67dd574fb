/*
 * Collects sign-up details, checks them locally, then chains background tasks: register, sign in
 * with the same email and password, fetch the user's account and, when the server flags a first
 * visit, save a chosen profile. Each Intent-returning task signals failure only by adding an error
 * message extra, and its onPostExecute either starts the next step or shows that message as a
 * toast and hides the shared progress dialog. A successful sign-in writes the account, tokens and
 * user data to AccountManager when the launching intent asks for a new account; otherwise it only
 * updates the stored password. The activity finishes with RESULT_OK once the account fetch ends
 * without a first-visit flag or the profile is saved, and back cancels.
 */
package com.startapp.smtrail.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTAccountHelper;
import com.startapp.smtrail.SMTBus;
import com.startapp.smtrail.api.Api;
import com.startapp.smtrail.api.ApiToken;
import com.startapp.smtrail.api.credentials.LoginCredentials;
import com.startapp.smtrail.api.credentials.PasswordCredentials;
import com.startapp.smtrail.api.credentials.RegisterCredentials;
import com.startapp.smtrail.model.UserAccount;
import com.startapp.smtrail.model.UserProfile;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Activity to register user account
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Extra key for the plain password in the sign-in result, which finishLogin hands to
     * AccountManager.
     */
    private static final String PARAM_USER_PASS = "password";

    /**
     * Used both as a result extra and as an AccountManager user-data key; SignInTask always fills
     * it with the literal "password".
     */
    public static final String EXTRA_GRANT_TYPE = "grant_type";

    public static final String EXTRA_ACCOUNT_NAME = "accountName";

    public static final String EXTRA_AUTH_TOKEN_TYPE = "authTokenType";

    /**
     * Read from the launching intent, defaulting to false; when true, finishLogin creates the
     * account instead of only replacing its password.
     */
    public static final String EXTRA_IS_ADDING_NEW_ACCOUNT = "addingNewAccount";

    /**
     * Serves as both a result extra key and the AccountManager user-data key for the refresh
     * token.
     */
    public static final String EXTRA_REFRESH_TOKEN = "refreshToken";

    /**
     * The presence of this key in a task's result Intent is the only failure signal the three
     * Intent-returning tasks check; a successful result never carries it.
     */
    private static final String PARAM_ERROR_MESSAGE = "errorMessage";

    // UI references.
    private EditText mNameView;
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mPasswordRepeatView;

    private CheckBox mTermsCheckbox;
    private CheckBox mNewsletterCheckbox;

    /**
     * One dialog is shared by the whole chain; it stays up across task hand-offs and is hidden
     * only on an error, a cancel or the final finish.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mNameView = findViewById(R.id.name);

        mEmailView = findViewById(R.id.email);

        // Prefills the email with the caller's account name; a missing extra gives null, which the
        // field shows as empty.
        String currentAccount = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
        mEmailView.setText(currentAccount);

        mPasswordView = findViewById(R.id.password);
        mPasswordRepeatView = findViewById(R.id.password_repeat);

        mTermsCheckbox = findViewById(R.id.terms_checkbox_cb);
        // Gives screen readers a required or optional hint for each checkbox.
        mTermsCheckbox.setContentDescription(getString(R.string.check_required));

        mNewsletterCheckbox = findViewById(R.id.newsletter_checkbox_cb);
        mNewsletterCheckbox.setContentDescription(getString(R.string.check_no_required));

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_privacy_link).setOnClickListener(this);
        findViewById(R.id.tv_terms_link).setOnClickListener(this);
        findViewById(R.id.register_button).setOnClickListener(this);

        // Created once here so every showProgress call reuses the same dialog with its message
        // already set.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.r_loading));
    }

    @Override
    public void onClick(View v) {
        // Routes the four clickable views; any other id is ignored.
        switch (v.getId()) {
            case R.id.tv_privacy_link:
                Intent intentPrivacy = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy_policy)));
                startActivity(intentPrivacy);
                break;
            case R.id.tv_terms_link:
                Intent intentTerms = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_terms_and_conditions)));
                startActivity(intentTerms);
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.register_button:
                attemptRegister();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the caller the flow was cancelled; the on-screen back button ends up here too.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Show progress dialog spinner
     *
     * @param show show or hide progress dialog
     */
    private void showProgress(boolean show) {
        // Any exception from show or dismiss is only logged, so a task callback that runs late
        // cannot crash on the dialog.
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
     * Check user data and validate
     */
    private boolean validate() {
        // Checks run in order and stop at the first failure, so only one toast appears; a
        // 5-character password with a bad email reports only the password rule.
        boolean fail = false;

        String name = mNameView.getText().toString();
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        String passwordRepeat = mPasswordRepeatView.getText().toString();

        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password) || TextUtils.isEmpty(email) || TextUtils.isEmpty(passwordRepeat)) {
            Toast.makeText(this, getString(R.string.r_must_enter_all_field), Toast.LENGTH_SHORT).show();
            fail = true;
        } else if (!isPasswordValid(password)) {
            Toast.makeText(this, getString(R.string.r_invalid_password), Toast.LENGTH_SHORT).show();
            fail = true;
        } else if (!isEmailValid(email)) {
            Toast.makeText(this, getString(R.string.r_invalid_email), Toast.LENGTH_SHORT).show();
            fail = true;
        } else if (!password.equals(passwordRepeat)) {
            Toast.makeText(this, getString(R.string.error_field_password_not_match), Toast.LENGTH_SHORT).show();
            fail = true;
        } else if (!mTermsCheckbox.isChecked()) {
            Toast.makeText(this, getString(R.string.r_must_accept_terms), Toast.LENGTH_SHORT).show();
            fail = true;
        }

        return !fail;
    }

    private boolean isEmailValid(String email) {
        // The whole string must match the platform email pattern, not just part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(String password) {
        // Length is the only rule, so "123456" passes and "12345" fails.
        return password.length() >= 6;
    }

    /**
     * Attempts to register the account specified by the register form.
     * If the form is invalid, an error is presented and no registration is attempted.
     */
    private void attemptRegister() {
        if (!validate()) {
            return;
        }

        // Shown before the task starts and left up until a later step fails or the chain ends.
        showProgress(true);

        // Store values at the time of the register attempt.
        String name = mNameView.getText().toString();
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        String password_repeat = mPasswordView.getText().toString();
        // The newsletter opt-in is sent as 1 or 0 rather than as a boolean.
        Integer newsletter = mNewsletterCheckbox.isChecked() ? 1 : 0;

        RegisterCredentials credentials = new RegisterCredentials(name, email, password, password_repeat, newsletter);

        // Runs the request off the UI thread; on success its onPostExecute calls attemptLogin,
        // which reads the form fields again at that moment.
        new RegisterTask(credentials).execute();
    }

    /**
     * Second step, reached only after a successful registration; signs in with the current email
     * and password to get tokens.
     */
    private void attemptLogin() {
        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // SignInTask later uses getName as the account name and getSecret as the stored password.
        PasswordCredentials credentials = new PasswordCredentials(email, password);
        new SignInTask(credentials).execute();
    }

    /**
     * Called when the authentication process completes (see attemptLogin()).
     */
    private void finishLogin(Intent intent) {
        // Name, password and type come from the Bundle SignInTask built; the type is the app's
        // account_type string.
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountPassword = intent.getStringExtra(PARAM_USER_PASS);
        final Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        AccountManager mAccountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);

        // A new account gets its password, auth token and user data; an existing one only has its
        // password replaced.
        if (getIntent().getBooleanExtra(EXTRA_IS_ADDING_NEW_ACCOUNT, false)) {

            String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            String refreshToken = intent.getStringExtra(EXTRA_REFRESH_TOKEN);
            String authtokenType = getIntent().getStringExtra(EXTRA_AUTH_TOKEN_TYPE);
            String avatarUrl = SMTAccountHelper.getGravatarUrl(accountName);

            // Adds the account first so the token and user data below attach to it; the boolean
            // result is not checked.
            mAccountManager.addAccountExplicitly(account, accountPassword, null);
            mAccountManager.setAuthToken(account, authtokenType, authtoken);

            mAccountManager.setUserData(account, "userName", accountName);
            mAccountManager.setUserData(account, "userAvatar", avatarUrl);
            mAccountManager.setUserData(account, EXTRA_REFRESH_TOKEN, refreshToken);
            mAccountManager.setUserData(account, EXTRA_GRANT_TYPE, intent.getStringExtra(EXTRA_GRANT_TYPE));

            // Announces the account, its name and avatar URL on the app bus.
            SMT.bus.postSticky(new SMTBus.SMTAccountUpdated(new SMTAccountHelper.SMTAccount(account, accountName, avatarUrl)));

        } else {
            mAccountManager.setPassword(account, accountPassword);
        }

        // complete account setup
        setAccountAuthenticatorResult(intent.getExtras());
        // Finishing comes later: finishActivity calls setResult again with RESULT_OK and no data,
        // which replaces this result.
        setResult(RESULT_OK, intent);
        Log.d("SMTrail", "[RegisterActivity] finishLogin: fromRegister true");

        // get token and load user account info, check for first time to fill data
        showProgress(true);
        // Uses the new access token to ask whether this is the user's first visit, which decides
        // between the profile dialog and finishing.
        new UserAccountTask(intent.getStringExtra(AccountManager.KEY_AUTHTOKEN)).execute();
    }

    /**
     * Last step of every successful path: hides the dialog, reports RESULT_OK and closes.
     */
    private void finishActivity() {
        showProgress(false);
        setResult(RESULT_OK);
        finish();
    }

    // No-op: this activity is not an authenticator activity
    public void setAccountAuthenticatorResult(Bundle bundle) {}

    /**
     * Calls the login endpoint synchronously on the worker thread and packs either the account and
     * token fields or an error message into a fresh Intent.
     */
    public class SignInTask extends AsyncTask<Void, Void, Intent> {

        private final LoginCredentials credentials;

        SignInTask(LoginCredentials credentials) {
            this.credentials = credentials;
        }

        @Override
        protected Intent doInBackground(Void... params) {

            Intent res;
            Bundle data = new Bundle();

            try {

                Response<ApiToken> apiToken = Api.service.login(credentials).execute();

                if (apiToken.isSuccessful()) {
                    ApiToken token = apiToken.body();

                    data.putString(EXTRA_GRANT_TYPE, "password");
                    data.putString(AccountManager.KEY_ACCOUNT_NAME, credentials.getName());
                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));

                    data.putString(AccountManager.KEY_AUTHTOKEN, token.access_token);
                    data.putString(EXTRA_REFRESH_TOKEN, token.refresh_token);
                    // The password travels in the extras so finishLogin can store it with the
                    // account.
                    data.putString(PARAM_USER_PASS, credentials.getSecret());

                } else {
                    // A non-2xx response reports the HTTP reason phrase, not the response body.
                    data.putString(PARAM_ERROR_MESSAGE, apiToken.message());
                }

            } catch (IOException e) {
                // Network failures map to a fixed localized message; any other exception, such as
                // a null body read above, is caught next and supplies its own message.
                e.printStackTrace();
                data.putString(PARAM_ERROR_MESSAGE, getString(R.string.error_network_io));
            } catch (Exception e) {
                e.printStackTrace();
                data.putString(PARAM_ERROR_MESSAGE, e.getLocalizedMessage());
            }

            res = new Intent();
            res.putExtras(data);
            return res;
        }

        @Override
        protected void onPostExecute(final Intent intent) {
            // No error key means the tokens and account fields are present.
            if (!intent.hasExtra(PARAM_ERROR_MESSAGE)) {
                finishLogin(intent);
            } else {
                Toast.makeText(RegisterActivity.this, intent.getStringExtra(PARAM_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            // Hides the dialog so a cancelled sign-in does not leave it spinning.
            showProgress(false);
        }

    }

    /**
     * Posts the registration; only a successful status leads on to sign-in, and any other status
     * or exception becomes an error message.
     */
    public class RegisterTask extends AsyncTask<Void, Void, Intent> {

        private RegisterCredentials credentials;

        RegisterTask(RegisterCredentials credentials) {
            this.credentials = credentials;
        }

        @Override
        protected Intent doInBackground(Void... params) {

            Intent res;
            Bundle data = new Bundle();

            try {

                Response<ResponseBody> registerResponse = Api.service.register(credentials).execute();

                if (registerResponse.isSuccessful()) {
                    registerResponse.headers().get("Location");
                } else if (registerResponse.code() != 400) {
                    data.putString(PARAM_ERROR_MESSAGE, registerResponse.message());
                } else {
                    data.putString(PARAM_ERROR_MESSAGE, registerResponse.message());
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Same error mapping as SignInTask, so every failure reaches onPostExecute as a
                // toast.
                data.putString(PARAM_ERROR_MESSAGE, getString(R.string.error_network_io));
            } catch (Exception e) {
                e.printStackTrace();
                data.putString(PARAM_ERROR_MESSAGE, e.getLocalizedMessage());
            }

            res = new Intent();
            res.putExtras(data);

            return res;
        }

        @Override
        protected void onPostExecute(final Intent intent) {
            if (!intent.hasExtra(PARAM_ERROR_MESSAGE)) {
                // The dialog stays up while sign-in runs.
                attemptLogin();
            } else {
                Toast.makeText(RegisterActivity.this, intent.getStringExtra(PARAM_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }

    }


    /**
     * Fetches the account with a Bearer header; any failure, including a non-2xx status, is logged
     * and yields null.
     */
    public class UserAccountTask extends AsyncTask<Void, Void, UserAccount> {

        String accessToken;

        UserAccountTask(String accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        protected UserAccount doInBackground(Void... params) {

            UserAccount result = null;

            try {

                //get smtrail user account info
                Log.d("SMTrail", "[userAccount] calling my account");
                // The token is sent as an Authorization value of the form "Bearer <token>".
                Response<UserAccount> response = Api.service.myAccount("Bearer " + accessToken).execute();

                if (response.isSuccessful()) {
                    result = response.body();
                } else {
                    // Thrown only to reach the catch below, which logs it and leaves result null.
                    throw new Exception(response.message());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(final UserAccount userAccount) {

            // Only a first-visit flag of exactly 1 opens the profile dialog; a null result from a
            // failed fetch finishes the activity as a success.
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
     * Shows a single-choice list with nothing preselected and posts the chosen profile as soon as
     * an item is picked.
     */
    private void showProfileInfo(String accessToken) {
        Log.d("SMTrail", "[complete] needs complete info, opening dialog");

        new MaterialDialog.Builder(RegisterActivity.this)
                .title(R.string.accessibility_profile)
                .items(R.array.accessibility_profile_items)
                .itemsCallbackSingleChoice(-1, (dialog, view, which, text) -> {
                    // list positions start at 0, profile options start at 1
                    int profile = which + 1;

                    // Tapping the third item gives which 2 and sends profile 3.
                    Log.d("SMTrail", "[complete] option selected " + profile + ", calling user profile");

                    showProgress(true);
                    new CompleteInfoTask(profile, accessToken).execute();

                    // Returning true accepts the selection.
                    return true;
                })
                .positiveText(android.R.string.ok)
                .show();
    }

    /**
     * Saves the chosen profile; only status 201 counts as success, so even a 200 is reported as an
     * error.
     */
    public class CompleteInfoTask extends AsyncTask<Void, Void, Intent> {

        int option;
        String accessToken;
        int responseCode;

        CompleteInfoTask(int option, String accessToken) {
            this.option = option;
            this.accessToken = accessToken;
        }

        @Override
        protected Intent doInBackground(Void... params) {

            Intent res;
            Bundle data = new Bundle();

            try {

                Log.d("SMTrail", "[complete] calling set profile with option: " + option);
                Response<ResponseBody> response = Api.service.setProfile("Bearer " + accessToken, new UserProfile(option)).execute();

                if (response.code() != 201) {
                    data.putString(PARAM_ERROR_MESSAGE, response.message());
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Same error mapping as the other tasks, so failures end as a toast and the dialog
                // is hidden.
                data.putString(PARAM_ERROR_MESSAGE, getString(R.string.error_network_io));
            } catch (Exception e) {
                e.printStackTrace();
                data.putString(PARAM_ERROR_MESSAGE, e.getLocalizedMessage());
            }

            res = new Intent();
            res.putExtras(data);
            return res;
        }

        @Override
        protected void onPostExecute(final Intent intent) {
            if (!intent.hasExtra(PARAM_ERROR_MESSAGE)) {
                // The profile was stored, so the chain ends here.
                finishActivity();
            } else {
                Toast.makeText(RegisterActivity.this, intent.getStringExtra(PARAM_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            // Hides the dialog if the save is cancelled.
            showProgress(false);
        }

    }

}
