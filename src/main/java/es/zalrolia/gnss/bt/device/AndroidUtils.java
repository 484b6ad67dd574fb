/*
 * Probes whether the app may install mock locations by registering a GPS test provider and
 * removing it at once. It reports false only when that attempt is refused with a
 * SecurityException.
 */
package es.zalrolia.gnss.bt.device;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

public class AndroidUtils {

    private AndroidUtils() {
        /* No se deben crear instancias de esta clase */
    }

    public static boolean isMockSettingsON(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Arguments: no network, needs satellites, no cell, no cost, supports altitude, speed
            // and bearing, low power, fine accuracy.
            locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, true, false, false,
                    true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            // Removed straight away so the probe leaves no test provider registered.
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return false;
        }

        return true;
    }
}
