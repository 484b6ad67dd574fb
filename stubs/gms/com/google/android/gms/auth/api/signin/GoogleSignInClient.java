// Stand-in for Google Sign-In (a sign-in service, not rebuilt): no Google screen exists, so the
// sign-in intent names no activity and its result carries an account only if one is put in it.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * The signed-in user again, as Google gives it with a fresh server auth code (here the code
     * is still the email); fails with SIGN_IN_REQUIRED (4) when nobody is signed in.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.lastAccount;
        return new Task<>(account, account == null ? new ApiException(4) : null);
    }

    /**
     * Signs out at once; the real task completes later.
     */
    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return new Task<>(null, null);
    }
}
