/*
 * Bound service that gives AccountManager the binder of one authenticator, built when the service
 * is created, so account requests for this app's type reach it. When the app's task is removed,
 * the service stops itself.
 */
package com.startapp.smtrail.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

public class SMTSyncAuthenticatorService extends Service {

    private SMTSyncAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new SMTSyncAuthenticator(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("Geko", "[onTaskRemoved] SMTSynAuthenticatorService kill");

        stopSelf();
    }
}
