/*
 * attach adds a device with one printer-class interface and one bulk OUT endpoint, without
 * permission. The Manager shadow grants any request at once and sends a granted answer, and the
 * Request shadow appends the bytes of each OUT queue to output.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for a USB receipt printer (a device, not rebuilt): "ACME P80" with a printer-class
 * interface and a bulk OUT endpoint. What is sent to it is appended to a file. The shadows below
 * are named in robolectric.properties.
 */
public class UsbPrinter {
    public static File output;

    public static void attach(Context context, File file) {
        output = file;

        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "Printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        UsbConfiguration configuration = new UsbConfiguration(1, "Default", 0x80, 50);

        printer.setEndpoints(new UsbEndpoint[]{out});
        configuration.setInterfaces(new UsbInterface[]{printer});

        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "ACME", "P80", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, false);
    }

    /**
     * The user's answer to the permission dialog: granted at once.
     */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) throws PendingIntent.CanceledException {
            grantPermission(device);

            Intent answer = new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);

            pendingIntent.send(org.robolectric.RuntimeEnvironment.getApplication(), 0, answer);
        }
    }

    /**
     * A request on the OUT endpoint hands its bytes to the printer; requestWait then returns it.
     */
    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        private UsbEndpoint endpoint;

        @Implementation
        @Override
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.endpoint = endpoint;

            return super.initialize(connection, endpoint);
        }

        @Implementation
        @Override
        protected boolean queue(ByteBuffer buffer, int length) {
            // Unlike Android, where queue starts an asynchronous transfer, an OUT request here
            // writes its length bytes at once, starting from the buffer's position.
            if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
                return super.queue(buffer, length);
            }

            byte[] bytes = new byte[length];

            buffer.get(bytes);

            try (FileOutputStream stream = new FileOutputStream(output, true)) {
                stream.write(bytes);
            } catch (IOException e) {
                return false;
            }

            return true;
        }
    }
}
