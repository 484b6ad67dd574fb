/*
 * Screen base that binds to SMTService once its views are built and registers itself on the
 * service as an SMTRouterListener. Subclasses learn of connect and disconnect through two abstract
 * hooks. The bound service is kept in a static field shared by every such screen. On destroy the
 * screen asks the service to stop unless it is navigating, unregisters from it and undoes its own
 * bind.
 */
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

public abstract class SMTServiceActivity extends SMTActivity implements SMTRouterListener {
    /**
     * Static, so each subclass instance sees whichever service reference the latest connection
     * set; a disconnect on any screen nulls it for all.
     */
    protected static SMTService service;
    private final GekoConnection connection = new GekoConnection();
    private boolean bound;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // BIND_AUTO_CREATE creates the service if needed. Binding happens in onCreateView, so a
        // screen destroyed before onAllReady never binds.
        bindService(new Intent(this, SMTService.class), connection,
                Context.BIND_AUTO_CREATE);
        bound = true;
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            // stopService only ends a started service once no clients remain bound, so while other
            // screens stay bound it keeps running.
            if (!service.isNavigating()) {
                Log.d("Geko", "Stop service due it is not navigating");
                Intent intent = new Intent(this, SMTService.class);
                stopService(intent);
            }
            service.unregister(this);
        }
        // Only this screen's own bind is undone, connected yet or not.
        if (bound) unbindService(connection);
        super.onDestroy();
    }

    public abstract void onServiceConnected();

    public abstract void onServiceDisconnected();

    public class GekoConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((SMTService.GekoBinder) binder).getService();
            service.register(SMTServiceActivity.this);
            SMTServiceActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The listener is removed and the subclass hook runs before service is nulled, so
            // onServiceDisconnected can still use the reference.
            service.unregister(SMTServiceActivity.this);
            SMTServiceActivity.this.onServiceDisconnected();
            service = null;
        }
    }
}
