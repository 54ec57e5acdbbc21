/*
 * The tests pair the Bluetooth device from standin, then build and initialise PrinterConfig. They
 * drive its link state by broadcasting ACL connected or disconnected intents for that paired
 * device. A selected name that no paired device has is never found or connected, and readiness
 * follows the link up and down.
 */
package pt.torvelio.emissorfiscal.printer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

import standin.BluetoothPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterConfigTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private PrinterConfig config;

    @Before
    public void pairPrinter() throws Exception {
        // Newer Android versions require BLUETOOTH_CONNECT for reading bonded devices and their
        // names, so the permission is granted before pairing and init.
        Shadows.shadowOf(application).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        // The temp file only receives socket output; these tests read nothing from it.
        BluetoothPrinter.pair(application, File.createTempFile("bluetooth", ".bin"));

        config = new PrinterConfig(application);
        config.init();
    }

    private void link(String action) {
        // The broadcast always carries the paired device, whatever name is selected.
        BluetoothDevice device = config.findBluetoothDevice(BluetoothPrinter.NAME, application);

        application.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Broadcast receivers run on the main looper, so it is idled before the assertions run.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nameOfNoPairedDeviceSelectsNothing() {
        config.selectDevice("Kitchen");
        // The link that comes up belongs to the paired printer, not to the selected "Kitchen", so
        // it must not count as connected.
        link(BluetoothDevice.ACTION_ACL_CONNECTED);

        assertNull(config.findBluetoothDevice("Kitchen", application));
        assertFalse(config.isBluetoothConnected());
    }

    @Test
    public void printerIsReadyOnlyWhileItsLinkIsUp() {
        config.selectDevice(BluetoothPrinter.NAME);
        link(BluetoothDevice.ACTION_ACL_CONNECTED);

        assertTrue(config.isBluetoothReady());

        // A disconnect must clear both the connected and the ready state.
        link(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        assertFalse(config.isBluetoothConnected());
        assertFalse(config.isBluetoothReady());
    }
}
