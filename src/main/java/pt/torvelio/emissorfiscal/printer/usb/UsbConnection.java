/*
 * Printer link over USB. open wraps the device in a UsbOutputStream, and flush sends the whole
 * buffer in one write, without the pause the base class adds.
 */
package pt.torvelio.emissorfiscal.printer.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;

import pt.torvelio.emissorfiscal.printer.Connection;

public class UsbConnection extends Connection {

    private UsbManager usbManager;
    private UsbDevice device;

    public UsbConnection(UsbManager manager, UsbDevice device) {
        this.usbManager = manager;
        this.device = device;
    }

    @Override
    public boolean open() {
        // isOpen is the inherited stream check, so an existing stream is kept.
        if (isOpen()) return true;
        // The UsbOutputStream constructor opens the device and picks the endpoint.
        stream = new UsbOutputStream(usbManager, device);
        buffer = new byte[0];
        return true;
    }

    @Override
    public void flush() {
        try {
            stream.write(buffer);
            buffer = new byte[0];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean close()
    {
        buffer = new byte[0];
        // After close, stream is null, so a later open builds a fresh UsbOutputStream.
        if (isOpen()) {
            try {
                stream.close();
                stream = null;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    public UsbDevice getDevice()
    {
        return this.device;
    }

}
