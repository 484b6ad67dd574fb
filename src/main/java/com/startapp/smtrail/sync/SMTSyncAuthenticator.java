/*
 * Plugs the app's account type into AccountManager. addAccount, and a getAuthToken that fails,
 * both answer with an intent for LoginActivity that carries the authenticator response, so the
 * login screen can report back. Otherwise getAuthToken tries, in order, a refresh-token login and
 * then a login with the stored password under the stored grant type. It returns the resulting
 * access token and saves the new refresh token in the account's user data. Of the remaining
 * callbacks, confirmCredentials returns null and the others throw UnsupportedOperationException.
 */
package com.startapp.smtrail.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.startapp.smtrail.activity.LoginActivity;
import com.startapp.smtrail.api.Api;
import com.startapp.smtrail.api.ApiToken;
import com.startapp.smtrail.api.credentials.LoginCredentials;
import com.startapp.smtrail.api.credentials.OAuth2Credentials;
import com.startapp.smtrail.api.credentials.PasswordCredentials;
import com.startapp.smtrail.api.credentials.RefreshTokenCredentials;

import retrofit2.Response;

public class SMTSyncAuthenticator extends AbstractAccountAuthenticator {

    /**
     * This token type is the default for new accounts and is the type the sync adapter asks for;
     * cached tokens are looked up under it.
     */
    public static final String FULL_ACCESS_TOKEN_TYPE = "fullAccessTokenType";
    private final Context mContext;

    public SMTSyncAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public @Nullable Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public @Nullable Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Log.d("SMTrail", "SyncAuthenticator add account");

        // Default to the full access token type.
        String tokenType = authTokenType;
        if (tokenType == null) {
            tokenType = FULL_ACCESS_TOKEN_TYPE;
        }

        final Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(LoginActivity.EXTRA_IS_ADDING_NEW_ACCOUNT, true);
        intent.putExtra(LoginActivity.EXTRA_AUTH_TOKEN_TYPE, tokenType);
        // Passing the response lets LoginActivity finish the AccountManager request once the user
        // signs in; a bundle holding KEY_INTENT tells AccountManager to launch that screen rather
        // than expect an account now.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, accountAuthenticatorResponse);

        Bundle bundleReply = new Bundle();
        bundleReply.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundleReply;
    }

    @Override
    public @Nullable Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle) throws NetworkErrorException {
        return null;
    }

    @Override
    public @Nullable Bundle getAuthToken(AccountAuthenticatorResponse resp, Account account, @NonNull String authTokenType, Bundle options) throws NetworkErrorException {
        Log.d("SMTrail", "SyncAuthenticator get auth token");

        String accessToken;
        String refreshToken;

        final AccountManager am = AccountManager.get(mContext);
        // peekAuthToken only reads the cached token and does not call back into this
        // authenticator, so it cannot recurse.
        accessToken = am.peekAuthToken(account, authTokenType);
        // The refresh token and grant type live in the account's user data under LoginActivity's
        // keys, and the password is the one AccountManager stores.
        refreshToken = am.getUserData(account, LoginActivity.EXTRA_REFRESH_TOKEN);
        String password = am.getPassword(account);

        Log.d("SMTrail", "Requesting token (access_token present " + !TextUtils.isEmpty(accessToken) + ", refresh_token present " + !TextUtils.isEmpty(refreshToken) + ")");
        // A present refresh token always triggers a refresh, even when a cached access token
        // exists, so the cached token is replaced when the refresh succeeds and discarded when it
        // fails.
        if (!TextUtils.isEmpty(refreshToken)) {
            Log.d("SMTrail", "Refreshing token...");
            try {
                // execute() blocks this thread until the server answers.
                Response<ApiToken> apiTokenResponse = Api.service.login(new RefreshTokenCredentials(refreshToken)).execute();
                if (!apiTokenResponse.isSuccessful())
                    throw new Exception(apiTokenResponse.message());
                accessToken = apiTokenResponse.body().access_token;
                refreshToken = apiTokenResponse.body().refresh_token;
            } catch (Exception e) {
                e.printStackTrace();
                // Clearing both on any failure, including an unsuccessful response, sends control
                // to the password login below.
                accessToken = null;
                refreshToken = null;
            }
        }

        if (TextUtils.isEmpty(accessToken)) {
            Log.d("SMTrail", "Requesting token...");
            // Password login needs a stored password; an account without one falls straight
            // through to the login screen.
            if (password != null) {
                try {
                    // getCredentials picks the credential kind from the stored grant type, and its
                    // exceptions are caught here like a failed request.
                    LoginCredentials credentials = getCredentials(am, account);
                    Response<ApiToken> apiTokenResponse = Api.service.login(credentials).execute();
                    if (!apiTokenResponse.isSuccessful())
                        throw new Exception(apiTokenResponse.message());
                    accessToken = apiTokenResponse.body().access_token;
                    refreshToken = apiTokenResponse.body().refresh_token;
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshToken = null;
                    accessToken = null;
                }
            }
        }

        // Example: the refresh succeeds, so accessToken holds the new token and the password step
        // is skipped; the refresh fails and the stored password logs in, so that login's tokens
        // are returned; both fail, so this block is skipped.
        if (!TextUtils.isEmpty(accessToken)) {
            final Bundle result = new Bundle();
            Log.d("SMTrail", "New tokens (access_token present " + !TextUtils.isEmpty(accessToken) + ", refresh_token present " + !TextUtils.isEmpty(refreshToken) + ")");
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);
            // The refresh token written here may be null, for instance when a cached access token
            // was used and no refresh token existed, and then the stored value is overwritten with
            // null.
            am.setUserData(account, LoginActivity.EXTRA_REFRESH_TOKEN, refreshToken);
            return result;
        }

        // No token could be obtained, so ask the user to log in again.
        final Intent intent = new Intent(mContext, LoginActivity.class);
        // LoginActivity gets the response and the account name so it can sign this same account
        // back in and answer the pending request.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, resp);
        intent.putExtra(LoginActivity.EXTRA_AUTH_TOKEN_TYPE, authTokenType);
        intent.putExtra(LoginActivity.EXTRA_ACCOUNT_NAME, account.name);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    /**
     * Builds login credentials from the account name and stored password and chooses the kind by
     * the grant type kept in user data: "password" and "oauth2" map to their credential classes,
     * and any other value throws.
     */
    private LoginCredentials getCredentials(AccountManager am, Account account) {
        String grantType = am.getUserData(account, LoginActivity.EXTRA_GRANT_TYPE);
        switch (grantType) {
            case "password":
                String password = am.getPassword(account);
                return new PasswordCredentials(account.name, password);
            case "oauth2":
                password = am.getPassword(account);
                return new OAuth2Credentials(account.name, password);
            default:
                throw new RuntimeException("Unsupported grant type: " + grantType);
        }
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public @Nullable Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Log.d("SMTrail", "[SyncAuthenticator][updateCredentials]");
        throw new UnsupportedOperationException();
    }

    @Override
    public @Nullable Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] strings) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }
}
