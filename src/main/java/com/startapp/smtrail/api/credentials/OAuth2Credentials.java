package com.startapp.smtrail.api.credentials;

/**
 * Login again with the name and password the server gave a Google account.
 */
public class OAuth2Credentials extends LoginCredentials {
    public OAuth2Credentials(String name, String password) {
        // Same slots as the password login, under "oauth2"; the refresh-token slot stays null.
        super("oauth2", name, password, null);
    }
}
