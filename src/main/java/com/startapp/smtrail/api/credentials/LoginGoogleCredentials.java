package com.startapp.smtrail.api.credentials;

/**
 * Login with the server auth code of a Google sign-in. The grant type is stored with the account,
 * so the authenticator logs in again with OAuth2Credentials.
 */
public class LoginGoogleCredentials {
    /**
     * The JSON fields are grant_type and code. code holds the Google server auth code.
     */
    public String grant_type = "oauth2";
    public String code;

    public LoginGoogleCredentials(String code) {
        this.code = code;
    }
}
