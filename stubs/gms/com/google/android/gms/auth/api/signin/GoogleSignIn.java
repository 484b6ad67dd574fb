// Stand-in for Google Sign-In (a sign-in service, not rebuilt): nobody is signed in until a
// sign-in result intent carries a GoogleSignInAccount under EXTRA_ACCOUNT; that account then
// stays signed in until signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    /** Status of a sign-in that ended without an account. */
    public static final int SIGN_IN_CANCELLED = 12501;

    static volatile GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    /**
     * The options are ignored here, unlike the real client, which is built from them.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
        if (account == null) return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        lastAccount = account;
        return new Task<>(account, null);
    }
}
