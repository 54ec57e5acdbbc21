/*
 * Finds the Bluetooth adapter, registers for link-up and link-down broadcasts, and keeps the
 * addresses of devices that have a live ACL link. selectDevice picks a paired device by name, and
 * isBluetoothConnected and isBluetoothReady report whether that device's link is up. init must run
 * first: until then the adapter is null, so lookups return null and the checks return false.
 */
package pt.torvelio.emissorfiscal.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Bluetooth side of the printers: the adapter, the selected device and which links are up.
 */
public class PrinterConfig {
    private final Context context;
    /**
     * A concurrent set, because the receiver writes to it while other callers read it.
     */
    private final Set<String> connectedAddresses = ConcurrentHashMap.newKeySet();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * volatile so that isBluetoothConnected sees the latest selectDevice result; it copies the
     * field once so the null check and the address lookup use the same device.
     */
    private volatile BluetoothDevice selectedDevice;

    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (device == null) {
                return;
            }

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                connectedAddresses.add(device.getAddress());
            } else {
                connectedAddresses.remove(device.getAddress());
            }
        }
    };

    public PrinterConfig(Context context) {
        this.context = context;
    }

    public void init() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        bluetoothAdapter = manager != null ? manager.getAdapter() : null;

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);

        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(aclReceiver, filter);
    }

    public void selectDevice(String name) {
        // A name that is null or not paired clears the selection.
        selectedDevice = findBluetoothDevice(name, context);
    }

    /**
     * The paired device of that name, or null.
     */
    public BluetoothDevice findBluetoothDevice(String name, Context context) {
        if (bluetoothAdapter == null || name == null) {
            return null;
        }

        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            // The first paired device with exactly this name is returned, so of two devices
            // sharing a name only one can ever be chosen.
            if (name.equals(device.getName())) {
                return device;
            }
        }

        return null;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public boolean isBluetoothConnected() {
        BluetoothDevice device = selectedDevice;

        return device != null && connectedAddresses.contains(device.getAddress());
    }

    public boolean isBluetoothReady() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && isBluetoothConnected();
    }
}
