/*
 * Service that ends navigation when started: it binds to SMTService, calls stopNavigation through
 * the binder once connected, then unbinds and stops itself. It does not accept bindings of its
 * own.
 */
package com.startapp.smtrail;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class SMTStopService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent i = new Intent(this, SMTService.class);
        bindService(i, connection, Context.BIND_AUTO_CREATE);
        // NOT_STICKY means the system does not restart it if it is killed before the connection
        // arrives.
        return START_NOT_STICKY;
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SMTService.GekoBinder binder = (SMTService.GekoBinder) service;
            binder.getService().stopNavigation();
            // Unbinding before stopSelf releases the BIND_AUTO_CREATE hold on SMTService.
            unbindService(this);
            stopSelf();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("Geko", "[onTaskRemoved] SMTStopService kill");
        stopSelf();
    }
}
