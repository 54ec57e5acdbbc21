/*
 * pair must run before any socket is used, because the Socket shadow writes to the static output
 * and announces the static device. Unlike on Android, where the system sends the ACL connected
 * broadcast, here connect sends it itself.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

/**
 * Stand-in for a paired Bluetooth printer "BT Printer" (a device, not rebuilt). Its RFCOMM
 * socket's bytes are appended to a file, and the system's ACL connected broadcast is sent when
 * its link comes up. The socket shadow is named in robolectric.properties.
 */
public class BluetoothPrinter {
    public static final String NAME = "BT Printer";
    public static File output;
    static BluetoothDevice device;

    public static void pair(Context context, File file) {
        output = file;

        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(NAME);

        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);

        shadowAdapter.setEnabled(true);
        shadowAdapter.setBondedDevices(Set.of(device));
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        private OutputStream stream;

        @Implementation
        @Override
        protected void connect() throws IOException {
            super.connect();

            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }

        @Implementation
        @Override
        protected synchronized OutputStream getOutputStream() {
            try {
                if (stream == null) {
                    stream = new FileOutputStream(output, true);
                }
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }

            return stream;
        }
    }
}
