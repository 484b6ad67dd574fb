/*
 * Writes a debug log line announcing an accounts change for every broadcast delivered to it,
 * without changing any state.
 */
package com.startapp.smtrail.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SMTAccountsChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SMTrail", "System accounts changed!!!!");

        intent.getExtras();
    }
}
