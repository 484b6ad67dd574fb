package com.startapp.smtrail.api.credentials;

/**
 * Login with the account's email and password.
 */
public class PasswordCredentials extends LoginCredentials {
    public PasswordCredentials(String name, String password) {
        // Type "password", with the account's email as name; the refresh-token slot stays null.
        super("password", name, password, null);
    }
}
