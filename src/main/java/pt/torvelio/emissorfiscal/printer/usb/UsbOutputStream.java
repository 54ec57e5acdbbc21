/*
 * OutputStream that sends bytes to a USB device's first bulk OUT endpoint on interface 0. The
 * constructor finds the endpoint and opens the device. Each write claims the interface, queues a
 * single request holding a copy of the bytes, and blocks until a request completes. If any setup
 * step left a field null, or the claim fails, writes return without sending anything.
 */
package pt.torvelio.emissorfiscal.printer.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbOutputStream extends OutputStream {

    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint outEndpoint;

    public UsbOutputStream(UsbManager manager, UsbDevice device) {

        // Only interface 0 is searched. Endpoints on other interfaces are never used.
        usbInterface = device.getInterface(0);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // The first endpoint that is both bulk and host-to-device is chosen. If there is none,
            // outEndpoint stays null.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = endpoint;
                break;
            }
        }
        // openDevice returns null when the device cannot be opened, for example without USB
        // permission.
        connection = manager.openDevice(device);

    }

    @Override
    public void close() {
        // After close all three fields are null, so later writes do nothing.
        if (connection != null) {
            connection.close();
            usbInterface = null;
            outEndpoint = null;
            connection = null;
        }
    }

    @Override
    public void flush() {
        // writes are sent immediately, nothing is buffered here
    }

    @Override
    public void write(int oneByte) throws IOException {
        // A single byte becomes a one-element array and goes through the same request path.
        byte[] buffer = new byte[1];
        buffer[0] = (byte)oneByte;
        write(buffer);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException
    {
        if (usbInterface == null) return;
        if (outEndpoint == null) return;
        if (connection == null) return;

        // Passing true forces the interface away from any kernel driver. If the claim fails, the
        // data is dropped without an exception.
        if (!connection.claimInterface(usbInterface, true)) return;

        // Only the requested range is copied: offset 2 and count 3 on a 10-byte array sends bytes
        // 2, 3 and 4.
        ByteBuffer byteBuffer = ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset + count));
        UsbRequest request = new UsbRequest();

        try {

            request.initialize(connection, outEndpoint);

            // queue only schedules the transfer; a false result is turned into an IOException.
            if (!request.queue(byteBuffer, count)) {
                throw new IOException("Error queueing request.");
            }

            // Blocks until a queued request on this connection completes, so each write waits for
            // its transfer.
            connection.requestWait();

        } finally {
            // The request is released whether the wait returns or an exception is thrown.
            request.close();
        }

    }

}
