package com.startapp.smtrail.api.credentials;

/**
 * Body of a new account; newsletter is 1 when the user asks for it, else 0.
 */
public class RegisterCredentials {
    String name;
    String email;
    String password;
    String password_repeat;
    /**
     * An Integer, so it can be null; the class comment gives the 1 and 0 values.
     */
    Integer newsletter;

    /**
     * Both passwords are kept as given; nothing here compares them or checks the email.
     */
    public RegisterCredentials(String name, String email, String password, String password_repeat, Integer newsletter) {
        this.name = name;
        this.email = email;
        this.password = password;
        this.password_repeat = password_repeat;
        this.newsletter = newsletter;
    }
}
