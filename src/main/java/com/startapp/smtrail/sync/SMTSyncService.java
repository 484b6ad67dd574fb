/*
 * Bound service that gives the sync framework the sync adapter's binder. onCreate builds the
 * adapter from the application context with automatic initialization on, and onBind returns its
 * binder. Creation runs under a class-wide lock with a null check, so an adapter is built only
 * when none exists yet. Removing the app's task stops the service.
 */
package com.startapp.smtrail.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

public class SMTSyncService extends Service {

    private SMTSyncAdapter adapter;
    private static final Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

        synchronized (lock) {
            if (adapter == null) adapter = new SMTSyncAdapter(getApplicationContext(), true);
        }

    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("Geko", "[onTaskRemoved] SMTSyncService kill");
        stopSelf();
    }
}
