/*
 * Lists every attached USB device as an unopened UsbConnection that shares the system USB manager.
 */
package pt.torvelio.emissorfiscal.printer.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class UsbDeviceLister {

    protected UsbManager usbManager;

    public UsbDeviceLister(Context context) {
        // getSystemService returns null on devices without a USB service, and listDevices then
        // returns null.
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
    }

    public ArrayList<UsbConnection> listDevices()
    {
        // Null means there is no USB service; an empty list means nothing is attached.
        if (usbManager == null) return null;

        Collection<UsbDevice> collection = usbManager.getDeviceList().values();
        ArrayList<UsbConnection> list = new ArrayList<>();

        if (collection.size()>0) {
            Iterator<UsbDevice> iterator = collection.iterator();
            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();
                list.add(new UsbConnection(usbManager, device));
            }
        }

        return list;

    }

}
