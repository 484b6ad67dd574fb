package com.startapp.smtrail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.startapp.smtrail.service.DiscoverService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Reads and removes the app account kept by AccountManager, and keeps the sticky
 * SMTAccountUpdated in step with it.
 */
public class SMTAccountHelper {

    /**
     * The logged account with the name and avatar stored in its user data.
     */
    public static class SMTAccount {
        private final Account account;
        private final String name;
        private final String avatar;

        public SMTAccount(Account account, String name, String avatar) {
            this.account = account;
            this.name = name;
            this.avatar = avatar;
        }

        public Account getAccount() {
            return account;
        }
    }

    /**
     * The first account of the app type, or null when nobody is logged.
     */
    public static SMTAccount getAccount(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(context.getString(R.string.account_type));
        if (accounts.length == 0) {
            return null;
        }
        // Only the first account is used when several exist. getUserData returns null for a key
        // that was never set, so name and avatar may be null.
        return new SMTAccount(accounts[0], am.getUserData(accounts[0], "userName"), am.getUserData(accounts[0], "userAvatar"));
    }

    /**
     * Gravatar address of the email: the MD5 of the trimmed, lower-cased email.
     */
    public static String getGravatarUrl(String email) {
        try {
            // Locale.US keeps lower-casing independent of the device locale; a Turkish locale, for
            // example, would turn "I" into a dotless i. A null email throws here.
            byte[] hash = MessageDigest.getInstance("MD5").digest(email.trim().toLowerCase(Locale.US).getBytes("UTF-8"));
            // BigInteger drops leading zero bytes, so %032x pads the result back to 32 hex digits.
            // A digest starting with 0x0a would otherwise give 31. Signum 1 keeps the value
            // non-negative.
            return "https://www.gravatar.com/avatar/" + String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Every Java platform is required to provide MD5 and UTF-8.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes the app account, stops the points discovery that runs only while logged and posts
     * the empty account, so the next screen resumed goes to login.
     */
    @SuppressWarnings("deprecation")
    public static void logout(Context context) {
        AccountManager am = AccountManager.get(context);
        // Removes every account of the type, not only the one getAccount returns.
        for (Account account : am.getAccountsByType(context.getString(R.string.account_type))) {
            // With no callback, the removal completes asynchronously, so the account may still be
            // listed just after this returns.
            am.removeAccount(account, null, null);
        }
        context.stopService(new Intent(context, DiscoverService.class));
        // postSticky replaces the previous sticky event of this class.
        SMT.bus.postSticky(new SMTBus.SMTAccountUpdated(null));
    }
}
