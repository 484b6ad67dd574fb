package com.startapp.smtrail.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.startapp.smtrail.SMTService;
import com.startapp.smtrail.core.SMTRouterListener;

/**
 * Binds to SMTService once the base class's readiness wait is over. The binder is kept in a static
 * field, shared by every subclass instance.
 */
public abstract class SMTServiceActivity extends SMTActivity implements SMTRouterListener {
    protected static SMTService service;
    private final GekoConnection connection = new GekoConnection();

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // BIND_AUTO_CREATE creates the service if needed. The service lives on past this screen
        // only if something else started it.
        bindService(new Intent(this, SMTService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // If the service never connected, nothing is unbound here, even though a bind was
        // requested.
        if (service != null) {
            // The service is stopped only when no navigation is running, so an active route
            // survives closing the screen.
            if (!service.isNavigating()) {
                Log.d("Geko", "Stop service due it is not navigating");
                Intent intent = new Intent(this, SMTService.class);
                stopService(intent);
            }
            unbindService(connection);
        }
        super.onDestroy();
    }

    public abstract void onServiceConnected();

    public abstract void onServiceDisconnected();

    public class GekoConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Overwrites the static reference, so the most recently connected activity owns the
            // registration.
            service = ((SMTService.GekoBinder) binder).getService();
            service.register(SMTServiceActivity.this);
            SMTServiceActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service.unregister(SMTServiceActivity.this);
            SMTServiceActivity.this.onServiceDisconnected();
            // Cleared last, so subclass onServiceDisconnected code can still read service.
            service = null;
        }
    }
}
