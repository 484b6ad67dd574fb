package com.startapp.smtrail.api;

/**
 * Tokens the server answers to a login; username and password come only with a Google login.
 */
public class ApiToken {
    /**
     * Gson fills the fields by name, so they must match the server's JSON keys.
     */
    public String access_token;
    public String refresh_token;
    public String username;
    public String password;
}
