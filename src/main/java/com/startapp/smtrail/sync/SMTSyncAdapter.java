/*
 * Runs the app's sync work and lets other code request it. A sync first obtains an access token
 * for the synced account through AccountManager, which calls the app's authenticator. requestSync
 * turns on automatic sync for the current account's authority and queues an immediate run.
 */
package com.startapp.smtrail.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.SMTAccountHelper;
import com.startapp.smtrail.SMTBus;

import java.io.IOException;

public class SMTSyncAdapter extends AbstractThreadedSyncAdapter {

    public SMTSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient contentProviderClient,
                              SyncResult syncResult) {
        Log.d("SMTrail", "[Sync] Performing sync…");

        String token = null;
        AccountManager accountManager = AccountManager.get(getContext());
        try {
            // The true flag asks AccountManager to notify the user when the authenticator answers
            // with a login intent instead of a token, since no activity is available here to show
            // it.
            AccountManagerFuture<Bundle> future = accountManager.getAuthToken(
                    account,
                    SMTSyncAuthenticator.FULL_ACCESS_TOKEN_TYPE,
                    null,
                    true,
                    null, null);
            // getResult blocks until the authenticator answers, which the framework allows because
            // it calls onPerformSync on a background thread.
            Bundle bnd = future.getResult();

            token = bnd.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            e.printStackTrace();
            // Any failure to get a token ends this run early.
            return;
        }

    }

    /**
     * Requests an immediate sync for the current account.
     */
    public static void requestSync(Context context) {
        if (context == null) return;

        // The current account comes from the last sticky SMTAccountUpdated event on the app bus;
        // with no account there is nothing to sync, so the method returns.
        SMTAccountHelper.SMTAccount acc = SMT.bus.getStickyEvent(SMTBus.SMTAccountUpdated.class).getAccount();
        if (acc == null) return;

        String authority = context.getString(R.string.content_authority);
        ContentResolver.setSyncAutomatically(acc.getAccount(), authority, true);

        Bundle bundle = new Bundle();
        // The expedited and manual flags ask the framework to run this request now, ahead of
        // queued syncs and regardless of backoff or the auto-sync setting.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(acc.getAccount(), authority, bundle);
    }
}
