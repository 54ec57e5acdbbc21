/*
 * Finds USB printers and opens one by name. listDevices keeps the devices that have a
 * printer-class interface. connectByName logs each candidate, builds its name, compares it with
 * the requested name ignoring case, and returns the first match after opening it. Every failure,
 * including an exception, gives null.
 */
package pt.torvelio.emissorfiscal.printer.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.Iterator;

import pt.torvelio.emissorfiscal.Logger;

public class UsbPrinterFinder extends UsbDeviceLister {

    public UsbPrinterFinder(Context context) {
        super(context);
    }

    /**
     * The requested name must not be null: name.toLowerCase throws, and the catch below then
     * returns null.
     */
    public static UsbConnection connectByName(Context context, String name) {

        try {

            Logger.log(context,String.format("Connecting to USB printer: %s", name));
            // Because the lister is a UsbPrinterFinder, only printer-class devices are considered.
            UsbDeviceLister lister = new UsbPrinterFinder(context);
            ArrayList<UsbConnection> list = lister.listDevices();

            // Both a missing USB service and an empty printer list give null.
            if (list==null) return null;
            if (list.size()<=0) return null;

            Logger.log(context,String.format("USB printers available: %d", list.size()));

            for (UsbConnection usbConnection : list) {

                // The readable name is used only when both the manufacturer and product strings
                // are present.
                if ((usbConnection.getDevice().getManufacturerName()!=null) && (usbConnection.getDevice().getProductName()!=null)) {
                    // For manufacturer "Maker" and product "Model 80" the name is "Maker Model
                    // 80", so a request for "maker model 80" matches.
                    String usbName = String.format("%s %s", usbConnection.getDevice().getManufacturerName(), usbConnection.getDevice().getProductName());
                    Logger.log(context,String.format("USB printer: %s", usbName));
                    if (usbName.toLowerCase().equals(name.toLowerCase())) {
                        Logger.log(context,"USB printer found. Trying to connect...");
                        // UsbConnection.open returns true in every path, so the first name match
                        // is returned.
                        if (usbConnection.open()) {
                            Logger.log(context,"USB printer connected.");
                            return usbConnection;
                        }
                    }
                } else {
                    // Without both strings, the system device name is matched instead.
                    String usbName = usbConnection.getDevice().getDeviceName();
                    Logger.log(context,String.format("USB printer: %s", usbName));
                    if (usbName.toLowerCase().equals(name.toLowerCase())) {
                        Logger.log(context,"USB printer found. Trying to connect...");
                        if (usbConnection.open()) {
                            Logger.log(context, "USB printer connected.");
                            return usbConnection;
                        }
                    }
                }

            }

            return null;

        } catch (Exception e) {
            Logger.logError(context, "HardwareService", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public ArrayList<UsbConnection> listDevices() {

        // Null from the base class, meaning no USB service, is passed through unchanged.
        ArrayList<UsbConnection> list = super.listDevices();
        if (list==null) return null;

        ArrayList<UsbConnection> printerList = new ArrayList<>();

        Iterator<UsbConnection> iterator = list.iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next().getDevice();
            // Each printer-class interface adds an entry, so a device with two such interfaces
            // appears twice in the list.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    // Each entry is a new, unopened connection sharing the same USB manager.
                    printerList.add( new UsbConnection(usbManager, device));
                }
            }
        }

        return printerList;
    }

}
