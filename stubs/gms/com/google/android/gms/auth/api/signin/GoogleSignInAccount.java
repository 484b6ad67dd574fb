// Stand-in for Google Sign-In (a sign-in service, not rebuilt): a signed-in Google user, carried
// in the sign-in result intent.
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

/**
 * Serializable here; the real account is Parcelable.
 */
public final class GoogleSignInAccount implements Serializable {
    private final String email;
    private final String displayName;
    private final String serverAuthCode;

    public GoogleSignInAccount(String email, String displayName, String serverAuthCode) {
        this.email = email;
        this.displayName = displayName;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
