package com.startapp.smtrail.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.startapp.smtrail.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings sub-screen that lists the paired Bluetooth devices. The one tapped goes back to
 * SettingsActivity (request code 3) with the serial port UUID that GNSS receivers offer.
 */
public class SettingsBluetoothActivity extends SMTActivity {

    /**
     * Serial Port Profile, the RFCOMM service a Bluetooth GNSS receiver sends its NMEA on.
     */
    private static final ParcelUuid SERIAL_PORT = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings_bluetooth);

        // Copied from the bonded set into a list so the order is fixed; a tapped position then
        // picks the same device as the name shown.
        final List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        List<String> names = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            // A device whose name is not known is shown by its address.
            names.add(device.getName() != null ? device.getName() : device.getAddress());
        }
        ListView list = findViewById(R.id.bluetooth_devices);
        // Shown instead of the list when no device is paired.
        list.setEmptyView(findViewById(R.id.bluetooth_devices_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent()
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, devices.get(position))
                    .putExtra(BluetoothDevice.EXTRA_UUID, SERIAL_PORT));
            finish();
        });

        // Going back sets no result.
        findViewById(R.id.activity_settings_notifications_back_button).setOnClickListener(v -> finish());
    }
}
