package com.startapp.smtrail.api.credentials;

/**
 * Body of a login. Retrofit serialises the declared type, so every grant's JSON fields live here;
 * the ones a grant leaves null are not sent.
 */
public class LoginCredentials {
    String grant_type;
    String username;
    String password;
    String refresh_token;

    /**
     * Protected, so only subclasses choose the grant type and which fields it fills.
     */
    protected LoginCredentials(String grant_type, String username, String password, String refresh_token) {
        this.grant_type = grant_type;
        this.username = username;
        this.password = password;
        this.refresh_token = refresh_token;
    }

    /**
     * The username, as sent.
     */
    public String getName() {
        return username;
    }

    public String getSecret() {
        return password;
    }
}
