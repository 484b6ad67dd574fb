package com.startapp.smtrail.api.credentials;

/**
 * Asks for a new access token with the refresh token of an earlier login.
 */
public class RefreshTokenCredentials extends LoginCredentials {
    public RefreshTokenCredentials(String refreshToken) {
        // Only the refresh token is set; name and password are passed as null.
        super("refresh_token", null, null, refreshToken);
    }
}
