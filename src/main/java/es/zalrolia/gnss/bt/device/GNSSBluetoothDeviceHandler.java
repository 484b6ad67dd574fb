/*
 * Owns one Bluetooth RFCOMM link to a GNSS receiver and streams its raw bytes to a delegate.
 * connect starts a ReaderThread that opens the socket, reports connected, and then reads chunks
 * into a shared buffer for the delegate. This goes on until end of stream, an I/O error or an
 * interrupt; the thread then closes everything and calls disconnect. Connection state is derived
 * from the reader and its socket alone.
 */
package es.zalrolia.gnss.bt.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class GNSSBluetoothDeviceHandler {

    private static final boolean DEBUG = false;

    private final BluetoothDevice device;

    private final UUID uuid;

    private ReaderThread reader;

    /**
     * One 65536-byte array reused by every read, so the delegate must take out what it needs
     * before its reception callback returns.
     */
    private byte[] buffer;

    private BluetoothDeviceHandlerDelegate delegate;

    public GNSSBluetoothDeviceHandler(BluetoothDevice device, UUID uuid,
                                      BluetoothDeviceHandlerDelegate delegate) {
        this.device = device;
        this.uuid = uuid;
        this.buffer = new byte[64 * 1024];
        this.delegate = delegate;
    }

    /**
     * Refuses while a reader exists. Otherwise it reports connecting on the caller's thread before
     * the socket work moves to the new thread.
     */
    public boolean connect() {
        if (isConnected() || isConnecting()) {
            return false;
        }

        delegate.onGPSDeviceConnecting(this);
        reader = new ReaderThread(this);
        reader.start();
        return true;
    }

    /**
     * isInterrupted is only checked between reads. The delegate is told even when there is no
     * reader, and the reader's exit calls this again, so one link may report disconnected twice.
     */
    public void disconnect() {
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }

        delegate.onGPSDeviceDisconnected(this);
    }

    public boolean isConnected() {
        return reader != null && reader.socket != null && reader.socket.isConnected();
    }

    /**
     * Also true briefly during the thread's cleanup, after the socket closes but before disconnect
     * clears the reader.
     */
    public boolean isConnecting() {
        return reader != null && !isConnected();
    }

    public String getDeviceName() {
        return device.getName() != null ? device.getName() : device.getAddress();
    }

    private class ReaderThread extends Thread {

        private final GNSSBluetoothDeviceHandler handler;

        private BluetoothSocket socket;

        private InputStream input;

        private InputStream output;

        public ReaderThread(GNSSBluetoothDeviceHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                socket = handler.device.createRfcommSocketToServiceRecord(uuid);
                // Blocks until the link is up; a failure throws IOException straight to the
                // cleanup, so a failed attempt still ends in disconnect.
                socket.connect();
                input = socket.getInputStream();
                output = socket.getInputStream();

                delegate.onGPSDeviceConnected(GNSSBluetoothDeviceHandler.this);

                while (!isInterrupted()) {
                    // read returns -1 at end of stream: the receiver closed the link.
                    int n = input.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    handler.delegate.onGPSDeviceReception(handler, buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Runs on this reader thread, so the delegate's disconnected callback arrives off the
            // main thread.
            handler.disconnect();
        }
    }

    public interface BluetoothDeviceHandlerDelegate {
        void onGPSDeviceDisconnected(GNSSBluetoothDeviceHandler handler);

        void onGPSDeviceConnected(GNSSBluetoothDeviceHandler handler);

        void onGPSDeviceConnecting(GNSSBluetoothDeviceHandler handler);

        void onGPSDeviceReception(GNSSBluetoothDeviceHandler handler, byte[] buffer, int offset,
                                  int length);
    }
}
