/*
 * Turns the manager's parsed GNSS sentences into android.location.Location objects for a delegate
 * rather than for the system. While started, it listens for status and sentences, and each
 * sentence updates a DefaultGNSSSentenceProcessor. When the position changes, a Location is built
 * from the latest fix and passed to onGPSBTLocationUpdate. Connection status is mapped to
 * LocationProvider constants for onGPSBTStatusChange, and all callbacks arrive on the main thread
 * through the manager.
 */
package es.zalrolia.gnss.bt.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import es.zalrolia.gnss.parser.DefaultGNSSSentenceProcessor;
import es.zalrolia.gnss.parser.sentence.GNSSSentence;

public class GPSBTLocationProvider implements
        GNSSBluetoothManager.GNSSBluetoothManagerStatusListener,
        GNSSBluetoothManager.GNSSBluetoothManagerSentenceListener {

    private DefaultGNSSSentenceProcessor sentenceProcessor;
    private GPSBTLocationProviderDelegate delegate;

    public GPSBTLocationProvider(GPSBTLocationProviderDelegate delegate) {
        this.delegate = delegate;
        this.sentenceProcessor = new DefaultGNSSSentenceProcessor();
    }

    public void start(Context context) {
        // A fresh processor on each start, so a restart carries nothing over from the previous
        // session.
        sentenceProcessor = new DefaultGNSSSentenceProcessor();

        GNSSBluetoothManager.getInstance().addStatusListener(this);
        GNSSBluetoothManager.getInstance().addSentenceListener(this);
    }

    public void stop() {
        GNSSBluetoothManager.getInstance().removeSentenceListener(this);
        GNSSBluetoothManager.getInstance().removeStatusListener(this);
    }

    @Override
    public void onGNSSBluetoothStatusChange(int newStatus) {
        // Only CONNECTED and DISCONNECTED reach the delegate; CONNECTING returns early.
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

        delegate.onGPSBTStatusChange(newStatus);
    }

    @Override
    public void onGNSSSentenceReceived(GNSSSentence sentence) {
        sentenceProcessor.process(sentence);

        if (!sentenceProcessor.hasChanges()) {
            return;
        }

        // A new location follows any change other than LATLNG_CHANGED alone.
        if (sentenceProcessor.isChanged(DefaultGNSSSentenceProcessor.LATLNG_CHANGED)) {
            // A Location is built only when the processor flags LATLNG_CHANGED; other changes on
            // their own just end in cleanChanges.
            Double lat = sentenceProcessor.getLatitude();
            Double lon = sentenceProcessor.getLongitude();
            Float alt = sentenceProcessor.getAltitude();
            Float spd = sentenceProcessor.getGroundSpeed();
            Float hdop = sentenceProcessor.getHdop();
            Float bearing = sentenceProcessor.getBearing();
            int satellites = sentenceProcessor.getNumberOfSatellitesInUse();

            // Without both coordinates nothing is sent, though the change flags are still cleared
            // below.
            if (lat != null && lon != null) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(sentenceProcessor.getLatitude());
                location.setLongitude(sentenceProcessor.getLongitude());
                // The fix time comes from the processor, not from the phone clock.
                location.setTime(sentenceProcessor.getTimeInMillis());

                if (alt != null) {
                    location.setAltitude(alt);
                }

                if (spd != null) {
                    location.setSpeed(spd);
                }

                if (hdop != null) {
                    // Example: HDOP 0.9 gives 5 * 1.2 * 0.9 = 5.4 m; HDOP 2.0 gives 12 m.
                    float accuracy = 5 * 1.2f * hdop; // Average error 5m * Factor * HDOP
                    location.setAccuracy(accuracy);
                    // TODO ajustar precisión con el modelo Dilution of Precision
                } else {
                    // As MockLocationProvider: RMC gives no HDOP.
                    location.setAccuracy(DefaultGNSSSentenceProcessor.DEFAULT_GPS_ACCURACY);
                }

                if (bearing != null) {
                    location.setBearing(bearing);
                }

                Bundle extras = new Bundle();
                // Always attached under the key satellites, including a count of 0.
                extras.putInt("satellites", satellites);
                location.setExtras(extras);

                // Extra attributes needed in API Level >= 17
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Stamped with the current boot clock, that is, when the sentence is processed
                    // rather than when the fix was taken.
                    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                }

                // The provider name is GPS_PROVIDER, so consumers see this as a GPS fix.
                delegate.onGPSBTLocationUpdate(location);
            }
        }

        // Reached after every sentence that changed something, whether or not a Location was sent;
        // sentences with no changes return before it.
        sentenceProcessor.cleanChanges();
    }

    public interface GPSBTLocationProviderDelegate {

        void onGPSBTStatusChange(int status);

        void onGPSBTLocationUpdate(Location location);

    }
}
