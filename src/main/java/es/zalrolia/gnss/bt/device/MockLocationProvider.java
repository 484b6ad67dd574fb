/*
 * Feeds the Bluetooth receiver's fixes into Android's own GPS provider through the test provider
 * API, so other apps see them as system locations. start replaces GPS_PROVIDER with an enabled
 * test provider and subscribes to the manager. Each parsed sentence updates a
 * DefaultGNSSSentenceProcessor, a changed position is pushed as a Location, and link status
 * becomes the provider's status. stop unsubscribes, then disables and removes the test provider;
 * start must come first, since stop dereferences the location manager.
 */
package es.zalrolia.gnss.bt.device;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import es.zalrolia.gnss.parser.DefaultGNSSSentenceProcessor;
import es.zalrolia.gnss.parser.sentence.GNSSSentence;

public class MockLocationProvider implements
        GNSSBluetoothManager.GNSSBluetoothManagerStatusListener,
        GNSSBluetoothManager.GNSSBluetoothManagerSentenceListener {

    private LocationManager locationManager;
    private DefaultGNSSSentenceProcessor sentenceProcessor;

    private boolean firstFix = false;

    public void start(Context context) {
        sentenceProcessor = new DefaultGNSSSentenceProcessor();

        //ESTO NO PUEDE ESTAR 'HARCODED'
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Same arguments as AndroidUtils.isMockSettingsON uses. Without mock-location permission
        // this throws SecurityException, the refusal that method probes for.
        locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, true, false, false,
                true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);

        locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Subscribed only after the provider exists, so no sentence arrives before there is a
        // provider to set.
        GNSSBluetoothManager.getInstance().addStatusListener(this);
        GNSSBluetoothManager.getInstance().addSentenceListener(this);
    }

    public void stop() {
        // Listeners are removed first, so a post that runs later no longer reaches a removed
        // provider.
        GNSSBluetoothManager.getInstance().removeSentenceListener(this);
        GNSSBluetoothManager.getInstance().removeStatusListener(this);

        locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onGNSSBluetoothStatusChange(int newStatus) {
        switch (newStatus) {
            case GNSSBluetoothManager.STATUS_CONNECTED:
                newStatus = LocationProvider.AVAILABLE;
                break;
            case GNSSBluetoothManager.STATUS_DISCONNECTED:
                newStatus = LocationProvider.TEMPORARILY_UNAVAILABLE;
                break;
            default:
                return;
        }

        // Extras are null, and the timestamp is the phone's wall clock at the status change.
        locationManager.setTestProviderStatus(LocationManager.GPS_PROVIDER, newStatus,
                null, System.currentTimeMillis());
    }

    @Override
    public void onGNSSSentenceReceived(GNSSSentence sentence) {
        sentenceProcessor.process(sentence);

        if (!sentenceProcessor.hasChanges()) {
            return;
        }

        // As in GPSBTLocationProvider, only a LATLNG_CHANGED flag leads to a Location.
        if (sentenceProcessor.isChanged(DefaultGNSSSentenceProcessor.LATLNG_CHANGED)) {
            Double lat = sentenceProcessor.getLatitude();
            Double lon = sentenceProcessor.getLongitude();
            Float alt = sentenceProcessor.getAltitude();
            Float spd = sentenceProcessor.getGroundSpeed();
            Float hdop = sentenceProcessor.getHdop();
            Float bearing = sentenceProcessor.getBearing();
            int satellites = sentenceProcessor.getNumberOfSatellitesInUse();

            if (lat != null && lon != null) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(sentenceProcessor.getLatitude());
                location.setLongitude(sentenceProcessor.getLongitude());
                location.setTime(sentenceProcessor.getTimeInMillis());

                if (alt != null) {
                    location.setAltitude(alt);
                }

                if (spd != null) {
                    location.setSpeed(spd);
                }

                if (hdop != null) {
                    // Example: HDOP 1.5 gives 5 * 1.2 * 1.5 = 9.0 m of accuracy.
                    float accuracy = 5 * 1.2f * hdop; // Average error 5m * Factor * HDOP
                    location.setAccuracy(accuracy);
                    // TODO ajustar precisión con el modelo Dilution of Precision
                } else {
                    // A test provider takes no fix without an accuracy, and RMC gives no HDOP.
                    location.setAccuracy(DefaultGNSSSentenceProcessor.DEFAULT_GPS_ACCURACY);
                }

                if (bearing != null) {
                    location.setBearing(bearing);
                }

                Bundle extras = new Bundle();
                extras.putInt("satellites", satellites);
                location.setExtras(extras);

                // Extra attributes needed in API Level >= 17
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Boot-clock time of processing, not of the fix; setTestProviderLocation on
                    // API 17 and later refuses a Location without it.
                    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                }

                // Pushes the fix into GPS_PROVIDER; a Location missing accuracy, time or elapsed
                // time is rejected here.
                locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
            }
        }

        // Cleared after every sentence that changed anything, including ones that produced no
        // Location.
        sentenceProcessor.cleanChanges();
    }
}
