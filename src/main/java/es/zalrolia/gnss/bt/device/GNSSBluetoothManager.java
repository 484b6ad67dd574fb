/*
 * Process-wide hub between one Bluetooth GNSS link and its consumers. start creates a device
 * handler and, if the preference is set, a mock location provider, then launches the foreground
 * service. Raw bytes arriving on the reader thread feed a GNSSParser; each parsed sentence and
 * each status change is posted to the main looper for the registered listeners. stop tears down
 * the service, mock provider and handler, and a disconnect from the link runs stop, flushes the
 * parser and reports STATUS_DISCONNECTED.
 */
package es.zalrolia.gnss.bt.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import es.zalrolia.gnss.parser.GNSSParser;
import es.zalrolia.gnss.parser.sentence.GNSSSentence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class GNSSBluetoothManager implements GNSSBluetoothDeviceHandler.BluetoothDeviceHandlerDelegate {

    /**
     * Status values sent to status listeners: CONNECTING from connect, CONNECTED once the socket
     * opens, DISCONNECTED when the link ends.
     */
    public static final int STATUS_CONNECTED = 0;

    public static final int STATUS_CONNECTING = 1;

    public static final int STATUS_DISCONNECTED = 2;

    private static GNSSBluetoothManager instance;

    private Context context;

    private GNSSBluetoothDeviceHandler deviceHandler;
    private ArrayList<GNSSBluetoothManagerStatusListener> statusListeners;
    private ArrayList<GNSSBluetoothManagerSentenceListener> sentenceListeners;
    /**
     * Bound to the main looper, so every listener callback runs on the main thread, even though
     * device callbacks arrive on the reader thread.
     */
    private final Handler androidHandler;
    private GNSSParser parser;
    private MockLocationProvider mockProvider;

    private GNSSBluetoothManager() {
        statusListeners = new ArrayList<>();
        sentenceListeners = new ArrayList<>();
        parser = new GNSSParser();
        androidHandler = new Handler(Looper.getMainLooper());
    }

    public static GNSSBluetoothManager getInstance() {
        if (instance == null) {
            instance = new GNSSBluetoothManager();
        }

        return instance;
    }


    /**
     * A fresh handler has no reader, so its connect always returns true here and the service is
     * always started.
     */
    public void start(Context context, BluetoothDevice btDevice, UUID uuid) {
        this.context = context.getApplicationContext();

        // A second start while a connection is made or running is ignored, so the handler that
        // owns the device is never replaced.
        if (deviceHandler != null && (deviceHandler.isConnected() || deviceHandler.isConnecting())) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read on every start, so a changed preference takes effect on the next connection.
        boolean mockEnabled =
                sharedPreferences.getBoolean(context.getString(R.string.prefs_gnss_bt_mock_enabled), false);

        if (mockEnabled) {
            mockProvider = new MockLocationProvider();
            mockProvider.start(context);
        }

        deviceHandler = new GNSSBluetoothDeviceHandler(btDevice, uuid, this);
        if (deviceHandler.connect()) {
            context.startService(new Intent(this.context, GNSSBluetoothService.class));
        }
    }

    public void stop() {
        context.stopService(new Intent(context, GNSSBluetoothService.class));

        if (mockProvider != null) {
            mockProvider.stop();
            mockProvider = null;
        }

        if (deviceHandler != null) {
            // The field is cleared before disconnect because disconnect calls back into
            // onGPSDeviceDisconnected, which calls stop; with the field still set, that would
            // recurse without end.
            GNSSBluetoothDeviceHandler handler = deviceHandler;
            deviceHandler = null;
            handler.disconnect();
        }
    }

    public boolean isStarted() {
        return deviceHandler != null && deviceHandler.isConnected();
    }

    public boolean isStarting() {
        return deviceHandler != null && deviceHandler.isConnecting();
    }

    /**
     * Checked in this order: connecting, then not connected (idle or no handler), then the bare
     * device name.
     */
    public String getDeviceName() {
        if (isStarting()) {
            return "Conectando con " +  deviceHandler.getDeviceName() + "…";
        }

        if (!isStarted()) {
            return "Sin conexión";
        }

        return deviceHandler.getDeviceName();
    }

    @Override
    public void onGPSDeviceConnected(GNSSBluetoothDeviceHandler handler) {
        notifyListenersStatusChange(STATUS_CONNECTED);
    }

    @Override
    public void onGPSDeviceConnecting(GNSSBluetoothDeviceHandler handler) {
        notifyListenersStatusChange(STATUS_CONNECTING);
    }

    @Override
    public void onGPSDeviceDisconnected(GNSSBluetoothDeviceHandler handler) {
        // Runs on the reader thread when the link ends, and also from disconnect called by stop.
        // A reader that outlived its stop reports late; a newer link is then not its to end.
        if (deviceHandler != null && handler != deviceHandler) {
            return;
        }
        stop();
        parser.flush();
        notifyListenersStatusChange(STATUS_DISCONNECTED);
    }

    @Override
    public void onGPSDeviceReception(GNSSBluetoothDeviceHandler handler, byte[] buffer, int offset,
                                     int length) {
        // buffer is the handler's reused array and is valid only during this call, so the parser
        // must take the bytes now.
        parser.append(buffer, offset, length);
        try {
            // Drains every whole sentence: parse gives null for an unknown one as well, which is
            // skipped. Stops handing out sentences once stop has cleared deviceHandler, even if
            // the parser still holds more.
            while (parser.hasSentence() && deviceHandler != null) {
                GNSSSentence sentence = parser.parse();
                if (sentence != null) {
                    notifyListenersReception(sentence);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A parse error ends the whole link, not just the current sentence.
            stop();
        }
    }

    public void addStatusListener(GNSSBluetoothManagerStatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(GNSSBluetoothManagerStatusListener listener) {
        statusListeners.remove(listener);
    }

    public void addSentenceListener(GNSSBluetoothManagerSentenceListener listener) {
        sentenceListeners.add(listener);
    }

    public void removeSentenceListener(GNSSBluetoothManagerSentenceListener listener) {
        sentenceListeners.remove(listener);
    }

    /**
     * Listeners are iterated over a copy taken when the post runs. A callback may therefore add or
     * remove listeners without disturbing the loop, and a listener removed before the post runs is
     * not called.
     */
    private void notifyListenersStatusChange(final int newStatus) {
        androidHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GNSSBluetoothManagerStatusListener l : new ArrayList<>(statusListeners)) {
                    l.onGNSSBluetoothStatusChange(newStatus);
                }
            }
        });
    }

    /**
     * Same posting and copy rules as status changes; sentences reach listeners in arrival order
     * because the main looper runs posts in order.
     */
    private void notifyListenersReception(final GNSSSentence sentence) {
        androidHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GNSSBluetoothManagerSentenceListener l : new ArrayList<>(sentenceListeners)) {
                    l.onGNSSSentenceReceived(sentence);
                }
            }
        });
    }


    public interface GNSSBluetoothManagerStatusListener {

        void onGNSSBluetoothStatusChange(int newStatus);

    }

    public interface GNSSBluetoothManagerSentenceListener {

        void onGNSSSentenceReceived(GNSSSentence sentence);

    }
}
