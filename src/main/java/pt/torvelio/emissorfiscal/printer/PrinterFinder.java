/*
 * Builds printer lists for three link kinds. USB printers are enumerated afresh on each call, and
 * paired Bluetooth devices are read from PrinterConfig's adapter. Network printers come from a
 * DNS-SD browse started in the constructor, whose listener adds and removes service names in a
 * shared list. The network list therefore holds only what was announced before the call, so a
 * printer that has just appeared shows up on a later call. Each entry carries its
 * Config.ConnectionType code.
 */
package pt.torvelio.emissorfiscal.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.torvelio.emissorfiscal.Config;
import pt.torvelio.emissorfiscal.Logger;
import pt.torvelio.emissorfiscal.printer.usb.UsbConnection;
import pt.torvelio.emissorfiscal.printer.usb.UsbPrinterFinder;

/**
 * Lists the USB printers, the paired Bluetooth devices and the raw-port printers that announce
 * themselves on the local network.
 */
public class PrinterFinder {
    /**
     * The DNS-SD service type announced by printers that accept raw print data on a TCP port.
     */
    private static final String NETWORK_PRINTER_TYPE = "_pdl-datastream._tcp";

    private final Context context;
    private final PrinterConfig config;
    /**
     * A copy-on-write list, because the discovery listener may change it while the list methods
     * iterate over it.
     */
    private final List<String> networkPrinters = new CopyOnWriteArrayList<>();

    public PrinterFinder(Context context, PrinterConfig config) {
        this.context = context;
        this.config = config;

        NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

        if (nsdManager != null) {
            // Field initializers run before the constructor body, so discoveryListener is already
            // set when it is passed here.
            nsdManager.discoverServices(NETWORK_PRINTER_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }
    }

    /**
     * Named as UsbPrinterFinder.connectByName matches them.
     */
    public ArrayList<PrinterDevice> listUsbPrinters() {
        ArrayList<PrinterDevice> printers = new ArrayList<>();
        ArrayList<UsbConnection> connections = new UsbPrinterFinder(context).listDevices();

        if (connections != null) {
            for (UsbConnection connection : connections) {
                UsbDevice device = connection.getDevice();
                // Uses manufacturer and product name, such as "ACME P80", when both exist;
                // otherwise uses the device path from getDeviceName.
                String name = device.getManufacturerName() != null && device.getProductName() != null
                        ? String.format("%s %s", device.getManufacturerName(), device.getProductName())
                        : device.getDeviceName();

                printers.add(new PrinterDevice(name, Config.ConnectionType.USB.getValue()));
            }
        }

        return printers;
    }

    public ArrayList<PrinterDevice> listBluetoothPrinters() {
        ArrayList<PrinterDevice> printers = new ArrayList<>();
        // A missing config or adapter gives an empty list, not an error.
        BluetoothAdapter adapter = config != null ? config.getBluetoothAdapter() : null;

        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                // Every paired device is listed, whether or not it is a printer, under whatever
                // name it reports.
                printers.add(new PrinterDevice(device.getName(), Config.ConnectionType.BLUETOOTH.getValue()));
            }
        }

        return printers;
    }

    public ArrayList<PrinterDevice> listNetworkPrinters() {
        ArrayList<PrinterDevice> printers = new ArrayList<>();

        for (String name : networkPrinters) {
            printers.add(new PrinterDevice(name, Config.ConnectionType.TCP.getValue()));
        }

        return printers;
    }

    private final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Logger.log(context, String.format("Network printer discovery failed: %d", errorCode));
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            // A service that is found again is not listed twice.
            if (!networkPrinters.contains(serviceInfo.getServiceName())) {
                networkPrinters.add(serviceInfo.getServiceName());
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            // Removes by name; a lost service that is not in the list is ignored.
            networkPrinters.remove(serviceInfo.getServiceName());
        }
    };
}
