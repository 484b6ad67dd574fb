package com.startapp.smtrail.api.credentials;

/**
 * Asks the server to mail a new password to this address.
 */
public class ResetPasswordCredentials {
    String email;

    /**
     * The address is kept as given; nothing here checks its form.
     */
    public ResetPasswordCredentials(String email) {
        this.email = email;
    }
}
