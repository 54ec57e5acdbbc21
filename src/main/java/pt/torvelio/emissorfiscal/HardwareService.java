/*
 * Runs as an Android service that takes print work from three sources and drives receipt printers
 * over USB, Bluetooth, TCP or a local printer service. A loopback socket server reads one command
 * per line and answers with one line. Each line is either handled by handleCommand or relayed
 * through the VPN client, and the worker thread drains the VPN client's inbound buffer through
 * handleVpnCommand and handleCommand. Work arrives as files in three folders: printer/ for the
 * main printer, products/ whose file names carry their own printer settings, and remote/, which is
 * filled by downloads, VPN payloads and image slices. PrintJobWorker polls those folders, prints
 * each file once and deletes it, while USB text waits in a pending field until a permission
 * broadcast reaches one of three receivers. The main, product and remote printer settings live in
 * separate field groups, which commands, file names and selectPrinter overwrite.
 */
package pt.torvelio.emissorfiscal;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.FileUtils;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import pt.torvelio.emissorfiscal.printer.BluetoothConnection;
import pt.torvelio.emissorfiscal.printer.BluetoothPrintJob;
import pt.torvelio.emissorfiscal.printer.EscPosPrintJob;
import pt.torvelio.emissorfiscal.printer.LocalPrintJob;
import pt.torvelio.emissorfiscal.printer.PrinterConfig;
import pt.torvelio.emissorfiscal.printer.PrinterDevice;
import pt.torvelio.emissorfiscal.printer.PrinterFinder;
import pt.torvelio.emissorfiscal.printer.usb.UsbConnection;
import pt.torvelio.emissorfiscal.printer.usb.UsbPrinterFinder;
import pt.torvelio.emissorfiscal.printer.socket.SocketConnection;
import pt.torvelio.emissorfiscal.printer.service.PrinterConnector;
import pt.torvelio.emissorfiscal.printer.escpos.RasterImageEncoder;
import pt.torvelio.emissorfiscal.printer.xcheng.XchengImageEncoder;
import pt.torvelio.emissorfiscal.vpn.VpnClient;

/**
 * Every field below is read and written by several threads: the socket client threads, the worker,
 * the VPN thread and the broadcast receivers. Each field therefore holds whatever value was
 * written to it last.
 */
public class HardwareService extends Service {
    /**
     * Created in onStartCommand and also by selectPrinter when still null; it selects Bluetooth
     * devices and reports whether the Bluetooth link is connected and ready.
     */
    private PrinterConfig printerManager;
    /**
     * Created on first use by selectPrinter or refreshPrinterList and reused for every later scan.
     */
    private PrinterFinder printerScanner;
    /**
     * Replaced by each connectBluetoothPrinter call that finds a device, so main, product and
     * remote Bluetooth jobs all print through whichever device was connected last.
     */
    private BluetoothConnection bluetoothConnection;
    /**
     * Taken from the Server extra of the start intent; when it is null or empty every VPN method
     * does nothing and sendVpnRequest returns an empty string.
     */
    private String vpnServer;
    /**
     * Compared with the device field of VPN SAVE messages and sent back in CHECK replies.
     */
    private String deviceId;
    /**
     * Main printer group: set by command 1040 and used by the printer/ folder and by
     * printerUsbReceiver.
     */
    private String printerName;
    /**
     * Set from each products/ file name and read later by productUsbReceiver.
     */
    private String productPrinterName;
    /**
     * Remote group: filled by selectPrinter, reset to empty and 0 at the start of each selection,
     * and used by the remote/ folder, the image slicing and remoteUsbReceiver.
     */
    private String remotePrinterName;
    /**
     * Compared with Config.ConnectionType values to choose USB, Bluetooth, TCP or local printing;
     * stays 0 until command 1040 sets it.
     */
    private int printerType;
    private int remotePrinterType;
    private int printerEncoding;
    private int remotePrinterEncoding;
    private int productPrinterEncoding;
    /**
     * Dots per inch; together with the width in millimetres it fixes the pixel width of images, so
     * 68 mm at 203 dpi gives 543 px.
     */
    private int printerDpi = 203;
    private int remotePrinterDpi = 203;
    private int productPrinterDpi = 203;
    /**
     * Characters per printed line; the USB receivers pass one less than this to their print jobs.
     */
    private float printerLineChars = 48;
    private float remotePrinterLineChars = 48;
    private float productPrinterLineChars = 48;
    /**
     * Replaced by lineChars times charWidthFactor whenever a line-character count is given, so 48
     * characters become 69.6 mm rather than this default.
     */
    private float printerWidth = 68; // 68mm for 80mm printers
    private float remotePrinterWidth = 68; // 68mm for 80mm printers
    private float productPrinterWidth = 68; // 68mm for 80mm printers
    /**
     * Millimetres per character, used to turn a line-character count into a print width: 32
     * characters give 46.4 mm and 48 give 69.6 mm.
     */
    private float charWidthFactor = 1.45f;
    /**
     * Address and port for the new socket connection built for each file when the main printer
     * type is TCP.
     */
    private String printerIp;
    private int printerPort = 9100;
    /**
     * Names of files already handled in any folder. Each name is checked before its file is read,
     * so a file that could not be deleted is not printed twice. A new list is created on each
     * start and is only added to.
     */
    private ArrayList<String> processedFiles;
    /**
     * Text waiting for USB permission; the matching receiver prints it and then resets it to
     * empty.
     */
    private String pendingUsbText;
    private String pendingProductUsbText;
    private String pendingRemoteUsbText;
    /**
     * Shared by the main and remote Bluetooth paths: once it is true, both skip the
     * first-connection pause.
     */
    private boolean bluetoothWarmedUp = false;
    /**
     * Entries of the form name=type from the last refreshPrinterList scan, returned by command
     * 101.
     */
    private ArrayList<String> printerList = new ArrayList<>();
    /**
     * Held so onDestroy can interrupt the worker and so onStartCommand starts only one worker.
     */
    private Thread printJobThread;
    /**
     * Set by the listener thread after binding so onDestroy can close it; closing it makes the
     * blocked accept throw, which ends the listener.
     */
    private ServerSocket serverSocket;

    /**
     * Parses one pipe-separated command, runs it and returns the reply text; args[0] is the code
     * and the later fields are its parameters. Any exception, such as a missing field or an
     * unparsable number, is logged and turns into ERROR. An unknown code or an empty list for 101
     * also ends in ERROR.
     */
    private String handleCommand(String message) {
        try {
            StringBuilder sb;

            if (message != null && !message.isEmpty()) {
                // The wrappers are removed wherever they appear, so a message without them is
                // parsed the same way.
                String data = message.replace("ANDROID_START|", "").replace("|ANDROID_END", "");
                // The -1 limit keeps trailing empty fields: 1040|P1|3|0|203|48|| splits into eight
                // elements, so args[6] and args[7] exist as empty strings instead of throwing.
                String[] args = data.split("\\|", -1);

                if (args.length > 0) {
                    // Messages with these codes are not written to the log; all other codes are
                    // logged before they run.
                    if (!args[0].equals("803") && !args[0].equals("1301") && !args[0].equals("1302") && !args[0].equals("VPNCMD"))
                        Logger.log(this, "Command received: " + args[0]);

                    switch (args[0]) {
                        case "100":
                            Logger.log(this, "Testing communication...");

                            // Code 100 replies with a fixed 10000-character line of asterisks.
                            sb = new StringBuilder(10000);

                            for (int i = 0; i < 10000; i++) {
                                sb.append("*");
                            }

                            return sb.toString();
                        case "101":
                            Logger.log(this, "Getting printer list.");

                            sb = new StringBuilder();

                            // The reply is built from the list of the previous scan, and the
                            // refresh below only affects the next 101 call. Each entry ends with a
                            // pipe, for example P1=3|P2=2|.
                            for (String printer : printerList) {
                                sb.append(String.format("%s|", printer));
                            }

                            refreshPrinterList();

                            // An empty list falls through to the ERROR reply.
                            if (sb.length() > 0) return sb.toString();

                            break;
                        case "1040":
                            // Code 1040 configures the main printer from args[1] to args[7]: name,
                            // type, encoding, dpi, line characters, IP and port. An empty field
                            // leaves the current value, except the name, which is always replaced.
                            printerName = args[1];

                            Logger.log(this, String.format("Printer: %s.", printerName));

                            if (!args[2].isEmpty()) {
                                printerType = Integer.parseInt(args[2]);
                            }

                            Logger.log(this, String.format("Printer Type: %d.", printerType));

                            if (!args[3].isEmpty()) {
                                printerEncoding = Integer.parseInt(args[3]);

                                Logger.log(this, String.format("Printer Encoding: %d.", printerEncoding));
                            }

                            if (!args[4].isEmpty()) {
                                printerDpi = Integer.parseInt(args[4]);

                                Logger.log(this, String.format("Printer DPI: %d.", printerDpi));
                            }

                            if (!args[5].isEmpty()) {
                                printerLineChars = Integer.parseInt(args[5]);

                                Logger.log(this, String.format("Printer Line Chars: %f.", printerLineChars));

                                // The width follows the line count: 32 characters give 32 × 1.45 =
                                // 46.4 mm.
                                printerWidth = printerLineChars * charWidthFactor;
                            }

                            if (!args[6].isEmpty()) {
                                printerIp = args[6];

                                Logger.log(this, String.format("Printer IP Address: %s.", printerIp));
                            }

                            if (!args[7].isEmpty()) {
                                printerPort = Integer.parseInt(args[7]);

                                Logger.log(this, String.format("Printer Port: %d.", printerPort));
                            }

                            // USB printers get their permission request right away. Bluetooth
                            // printers are only selected here and are connected later by 1041 or
                            // by the worker.
                            if (printerType == Config.ConnectionType.USB.getValue()) {
                                requestUsbPermission();
                            } else if (printerType == Config.ConnectionType.BLUETOOTH.getValue()) {
                                printerManager.selectDevice(printerName);
                            }

                            return "OK";
                        case "1041":
                            // Connects the Bluetooth printer named by the last 1040; the reply is
                            // OK whether or not a device was found.
                            connectBluetoothPrinter(printerName);

                            return "OK";
                        case "103":
                            Logger.log(this, "Received remote file to print.");

                            // Code 103 reads args[1] as the printer, args[3] as a file path,
                            // args[4] as the image URL and the optional args[5] as the paper size,
                            // which defaults to 80.
                            String paperSize = "80";

                            if (args.length > 5) {
                                paperSize = args[5];
                            }

                            // The remote printer and paper are set before the download because
                            // printRemoteImage sizes the image from the remote width.
                            selectPrinter(args[1], paperSize);

                            String filePath = args[3];
                            // Used only for the log line: C:\docs\a.pdf becomes a.png, taking the
                            // text after the last backslash.
                            String fileName = filePath.substring(filePath.lastIndexOf("\\") + 1).replace(".pdf", ".png");
                            String fileUrl = args[4];

                            Logger.log(this, String.format("Received file: %s", fileName));

                            // Downloads, slices and queues the image on this thread before OK is
                            // returned.
                            printRemoteImage(fileUrl);

                            return "OK";
                        case "109":
                            // Code 109 selects the printer and paper in args[1] and args[2], then
                            // saves the ESC/POS data at the URL in args[3] into remote/.
                            String printer = args[1];
                            String paper = args[2];

                            selectPrinter(printer, paper);

                            Logger.log(this, "Received remote ESCPOS data to print.");

                            // The file is only queued here; the worker prints it later with
                            // whatever remote settings are current at that time.
                            downloadRemoteFile(args[3]);

                            return "OK";
                    }
                }
            }
        } catch (Exception ex) {
            Logger.log(this, String.format("Error! %s", ex.getMessage()));
        }

        return "ERROR";
    }

    /**
     * Starts the VPN client on its own thread so onStartCommand does not wait for client.start().
     * Without a server the thread exits at once. An error from start is logged and the service
     * keeps running without VPN.
     */
    private void startVpnClient() {
        try {
            Thread vpnClientThread = new Thread(new Runnable() {
                public void run() {
                    if (vpnServer != null && !vpnServer.isEmpty()) {
                        Logger.log(HardwareService.this, String.format("Starting VPN Client. Connecting to %s...", vpnServer));

                        VpnClient client = new VpnClient(HardwareService.this, vpnServer);

                        try {
                            client.start();
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            Logger.log(HardwareService.this, String.format("Error! %s", ex.getMessage()));
                        }
                    }
                }
            });

            vpnClientThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();

            Logger.log(HardwareService.this, String.format("Error! %s", ex.getMessage()));
        }
    }

    /**
     * Stops the client returned by VpnClient.get; does nothing when no server is configured or no
     * client exists.
     */
    private void stopVpnClient() {
        try {
            if (vpnServer != null && !vpnServer.isEmpty()) {
                VpnClient client = VpnClient.get(this);

                if (client != null) {
                    Logger.log(this, "Stopping VPN Client...");

                    client.stop();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            Logger.log(HardwareService.this, String.format("Error! %s", ex.getMessage()));
        }
    }

    /**
     * Sends one request through the VPN client and polls for its reply. The timeout is added to
     * System.currentTimeMillis, so it counts milliseconds: the 60 passed by ClientConnectionThread
     * gives a 60 ms window. The buffer is cleared after a reply or at the deadline. An empty
     * string is returned on timeout, on error or when there is no client.
     */
    private String sendVpnRequest(String data, int timeout) {
        try {
            if (vpnServer != null && !vpnServer.isEmpty()) {
                VpnClient client = VpnClient.get(this);

                if (client != null) {
                    // The buffer is checked once right after sending, so a reply that is already
                    // there returns without entering the polling loop.
                    client.send(data);

                    String result = client.receive();

                    if (result != null && !result.isEmpty()) {
                        client.clear();

                        Logger.log(HardwareService.this, String.format("VPN Client Send Buffer Response: %s", result));

                        return result;
                    }

                    // startTime holds the deadline: the current time plus timeout.
                    long startTime = System.currentTimeMillis() + timeout;

                    // Polls without sleeping until a non-empty reply arrives or the deadline
                    // passes.
                    do {
                        result = client.receive();

                        if (result != null && !result.isEmpty()) {
                            client.clear();

                            Logger.log(HardwareService.this, String.format("VPN Client Send Buffer Response: %s", result));

                            return result;
                        }
                    } while ((result == null || result.isEmpty()) && System.currentTimeMillis() < startTime);

                    // Clearing at the deadline discards whatever the client buffered, so a late
                    // reply is not taken as the answer to the next request.
                    client.clear();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            Logger.log(HardwareService.this, String.format("Error! %s", ex.getMessage()));
        }

        return "";
    }

    /**
     * Drains the messages the VPN client has received, one per line, and answers each one through
     * the client. Each message goes to handleVpnCommand first. An empty result, which covers
     * messages without VPNCMD and SAVE, sends the message on to handleCommand, and that reply is
     * sent back instead. Called on every pass of PrintJobWorker, so VPN commands run on the worker
     * thread.
     */
    private void relayVpnBuffer() {
        try {
            if (vpnServer != null && !vpnServer.isEmpty()) {
                VpnClient client = VpnClient.get(this);

                if (client != null) {
                    String messages = client.receive();

                    if (messages != null && !messages.isEmpty()) {
                        String[] data = messages.split("\n");
                        String result;

                        client.clear();

                        // Replies are sent in the same order as the messages, one per message.
                        for (String message : data) {
                            result = handleVpnCommand(message);

                            if (result.isEmpty()) {
                                result = handleCommand(message);
                            }

                            client.send(result);
                        }
                    }

                    // This second clear discards anything buffered while the messages were
                    // handled, so it is never relayed.
                    client.clear();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            Logger.log(HardwareService.this, String.format("Error! %s", ex.getMessage()));
        }
    }

    /**
     * Chooses the remote printer by exact name among the USB, Bluetooth and network printers and
     * sets the remote paper settings. The lists are searched in that order and the search does not
     * stop between them, so a name found in a later list overrides an earlier match. Paper 58 and
     * 40 set narrower widths and 80 sets the defaults. Any other value keeps the previous remote
     * line count and width. remotePrinterDpi is not changed here.
     */
    private void selectPrinter(String printerName, String paper) {
        try {
            Logger.log(this, String.format("Printer: %s. Size: %s", printerName, paper));

            // Reset first, so a name that matches nothing leaves the remote printer empty rather
            // than keeping the previous one.
            remotePrinterName = "";
            remotePrinterType = 0;

            // The manager and scanner are created here when still null, so selection does not
            // depend on onStartCommand having created them.
            if (printerManager == null) {
                printerManager = new PrinterConfig(getApplicationContext());
                printerManager.init();
            }

            if (printerScanner == null) {
                printerScanner = new PrinterFinder(this, printerManager);
            }

            ArrayList<PrinterDevice> usbPrinters = printerScanner.listUsbPrinters();
            ArrayList<PrinterDevice> bluetoothPrinters = printerScanner.listBluetoothPrinters();
            ArrayList<PrinterDevice> networkPrinters = printerScanner.listNetworkPrinters();

            for (PrinterDevice printer : usbPrinters) {
                if (printer.getName().equals(printerName)) {
                    remotePrinterName = printer.getName();
                    remotePrinterType = printer.getType();

                    // A USB match requests permission right away; remoteUsbReceiver prints only
                    // once the worker has set pendingRemoteUsbText.
                    requestRemoteUsbPermission();

                    break;
                }
            }

            for (PrinterDevice printer : bluetoothPrinters) {
                if (printer.getName().equals(printerName)) {
                    remotePrinterName = printer.getName();
                    remotePrinterType = printer.getType();

                    // A Bluetooth match is selected in the manager; the connection is made later
                    // by the worker.
                    printerManager.selectDevice(remotePrinterName);

                    break;
                }
            }

            for (PrinterDevice printer : networkPrinters) {
                if (printer.getName().equals(printerName)) {
                    remotePrinterName = printer.getName();
                    remotePrinterType = printer.getType();

                    break;
                }
            }

            // A name found in no list is accepted only if it is the built-in printer-service name,
            // which becomes a LOCAL printer.
            if (remotePrinterName == null || remotePrinterName.isEmpty()) {
                Logger.log(this, String.format("Printer: %s", printerName));

                if (printerName.equals("com.xcheng.printerservice")) {
                    remotePrinterName = printerName;
                    remotePrinterType = Config.ConnectionType.LOCAL.getValue();
                }
            }

            if (remotePrinterName != null && !remotePrinterName.isEmpty()) {
                Logger.log(this, "Printer found.");

                // Worked example: paper 58 gives 32 characters on 48 mm, which at 203 dpi is
                // floor(48 / 25.4 × 203) = 383 pixels for images.
                switch (paper) {
                    case "58":
                        remotePrinterLineChars = 32;
                        remotePrinterWidth = 48;

                        break;
                    case "40":
                        remotePrinterLineChars = 24;
                        remotePrinterWidth = 34;

                        break;
                    case "80":
                        remotePrinterLineChars = 48;
                        remotePrinterWidth = 68; // 68mm for 80mm printers

                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            Logger.log(HardwareService.this, String.format("Error! %s", ex.getMessage()));
        }
    }

    /**
     * Rescans USB, Bluetooth and network printers and rebuilds printerList as name=type entries in
     * that order. Called at start-up and after every 101 reply.
     */
    private void refreshPrinterList() {
        Logger.log(this, "Searching printers.");

        printerList = new ArrayList<>();

        if (printerScanner == null) {
            printerScanner = new PrinterFinder(this, printerManager);
        }

        ArrayList<PrinterDevice> usbPrinters = printerScanner.listUsbPrinters();
        ArrayList<PrinterDevice> bluetoothPrinters = printerScanner.listBluetoothPrinters();
        ArrayList<PrinterDevice> networkPrinters = printerScanner.listNetworkPrinters();

        for (PrinterDevice printer : usbPrinters) {
            printerList.add(String.format("%s=%d", printer.getName(), printer.getType()));
        }

        for (PrinterDevice printer : bluetoothPrinters) {
            printerList.add(String.format("%s=%d", printer.getName(), printer.getType()));
        }

        for (PrinterDevice printer : networkPrinters) {
            printerList.add(String.format("%s=%d", printer.getName(), printer.getType()));
        }
    }

    /**
     * Looks up the named Bluetooth device and opens a new connection to it, replacing
     * bluetoothConnection. Returns true once connect() returns without throwing. Returns false
     * when the manager is missing, when no device has that name, or when an exception is logged.
     * The worker's retry loops check printerManager.isBluetoothConnected rather than this result.
     */
    private boolean connectBluetoothPrinter(String deviceName) {
        try {
            if (printerManager != null) {
                // A null device means the name matched nothing, and the method returns false.
                BluetoothDevice device = printerManager.findBluetoothDevice(deviceName, getApplicationContext());

                if (device != null) {
                    bluetoothConnection = new BluetoothConnection(printerManager.getBluetoothAdapter(), device);
                    bluetoothConnection.connect();

                    return true;
                }
            }
        } catch (Exception ex) {
            Logger.log(this, "Setup Bluetooth Printer", ex.getMessage(), ex.getStackTrace());
        }

        return false;
    }

    /**
     * Writes raw bytes as a new print file in remote/ for the worker to pick up. The name is PRINT
     * followed by the day, month, year, hours, minutes, seconds and milliseconds with the
     * separators removed, 17 digits in all.
     */
    private void saveRemoteBytes(byte[] content) {
        try {
            File folder = new File(this.getFilesDir() + "/remote/");

            if (!folder.exists()) {
                folder.mkdirs();
            }

            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ssSSS");
            Date d = new Date(System.currentTimeMillis());
            String fileName = String.format("PRINT%s.txt", df.format(d).trim().replace("/", "").replace(":", "").replace(" ", ""));

            // Written in the cache directory first and moved into remote/ only once closed, so the
            // file appears in the polled folder only after its content is complete.
            File file = new File(getCacheDir(), fileName);

            file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);

            fos.write(content);
            fos.close();
            file.renameTo(new File(folder, fileName));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads the body at the URL into a new print file in remote/, named as in saveRemoteBytes,
     * copying it in 5 KB chunks. Any failure is only printed to the stack trace, so command 109
     * still replies OK.
     */
    private void downloadRemoteFile(String fileURL) {
        try {
            URL url = new URL(fileURL);
            URLConnection connection = url.openConnection();
            InputStream stream = connection.getInputStream();
            final int LEN = 5 * 1024;
            BufferedInputStream bufferedInputStream = new BufferedInputStream(stream, LEN);

            File folder = new File(this.getFilesDir() + "/remote/");

            if (!folder.exists()) {
                folder.mkdirs();
            }

            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ssSSS");
            Date d = new Date(System.currentTimeMillis());
            String fileName = String.format("PRINT%s.txt", df.format(d).trim().replace("/", "").replace(":", "").replace(" ", ""));

            File file = new File(getCacheDir(), fileName);

            file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);
            byte[] data = new byte[LEN];
            int count;

            // read returns -1 at end of stream. count may be less than LEN, so only that many
            // bytes are written.
            while ((count = bufferedInputStream.read(data)) != -1) {
                fos.write(data, 0, count);
            }

            fos.flush();
            fos.close();
            bufferedInputStream.close();
            // Moved into remote/ only after the stream is closed, as in saveRemoteBytes.
            file.renameTo(new File(folder, fileName));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the user for access to the main USB printer; the printing itself happens in
     * printerUsbReceiver when the answer arrives. Nothing is requested if the printer name does
     * not resolve to a USB connection. The receiver is registered on each call, before the
     * request, so it is listening when the broadcast comes.
     */
    private void requestUsbPermission() {
        try {
            UsbConnection connection;

            Logger.log(this, String.format("Checking USB connection for printer %s", printerName));

            connection = UsbPrinterFinder.connectByName(this, printerName);

            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

            Logger.log(this, String.format("USB Connection %s.", connection != null ? "OK" : "NULL"));
            Logger.log(this, String.format("USB Manager %s.", usbManager == null ? "NULL" : "OK"));

            if (connection != null && usbManager != null) {
                Logger.log(this, "Requesting USB permission...");

                // FLAG_MUTABLE lets UsbManager add the device and the grant result to this intent
                // as extras, and the receiver reads both.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("pt.torvelio.emissorfiscal.USB_PERMISSION"), PendingIntent.FLAG_MUTABLE);
                IntentFilter filter = new IntentFilter("pt.torvelio.emissorfiscal.USB_PERMISSION");

                registerReceiver(printerUsbReceiver, filter);

                usbManager.requestPermission(connection.getDevice(), permissionIntent);

                Logger.log(this, "USB permission requested.");
            }
        } catch (Exception ex) {
            Logger.log(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Same sequence as requestUsbPermission for the product printer; productUsbReceiver prints
     * pendingProductUsbText.
     */
    private void requestProductUsbPermission() {
        try {
            UsbConnection connection;

            Logger.log(this, String.format("Checking USB connection for product printer %s", productPrinterName));

            connection = UsbPrinterFinder.connectByName(this, productPrinterName);

            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

            Logger.log(this, String.format("USB Connection %s.", connection != null ? "OK" : "NULL"));
            Logger.log(this, String.format("USB Manager %s.", usbManager == null ? "NULL" : "OK"));

            if (connection != null && usbManager != null) {
                Logger.log(this, "Requesting USB permission...");

                // Uses the same action as the other two requests, so every registered receiver
                // gets the broadcast, and each acts only when its own pending text is non-empty.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("pt.torvelio.emissorfiscal.USB_PERMISSION"), PendingIntent.FLAG_MUTABLE);
                IntentFilter filter = new IntentFilter("pt.torvelio.emissorfiscal.USB_PERMISSION");

                registerReceiver(productUsbReceiver, filter);

                usbManager.requestPermission(connection.getDevice(), permissionIntent);

                Logger.log(this, "USB permission requested.");
            }
        } catch (Exception ex) {
            Logger.log(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Same sequence for the remote printer, registering remoteUsbReceiver.
     */
    private void requestRemoteUsbPermission() {
        try {
            UsbConnection connection;

            Logger.log(this, String.format("Checking USB connection for product printer %s", remotePrinterName));

            connection = UsbPrinterFinder.connectByName(this, remotePrinterName);

            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

            Logger.log(this, String.format("USB Connection %s.", connection != null ? "OK" : "NULL"));
            Logger.log(this, String.format("USB Manager %s.", usbManager == null ? "NULL" : "OK"));

            if (connection != null && usbManager != null) {
                Logger.log(this, "Requesting USB permission...");

                PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("pt.torvelio.emissorfiscal.USB_PERMISSION"), PendingIntent.FLAG_MUTABLE);
                IntentFilter filter = new IntentFilter("pt.torvelio.emissorfiscal.USB_PERMISSION");

                registerReceiver(remoteUsbReceiver, filter);

                usbManager.requestPermission(connection.getDevice(), permissionIntent);

                Logger.log(this, "USB permission requested.");
            }
        } catch (Exception ex) {
            Logger.log(this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Downloads an image, scales it to the remote printer's width in dots and queues it as
     * horizontal slices of at most 256 rows. Each slice is encoded for the printer, wrapped in
     * [C]<img>…</img> and written by PrintQueue into remote/. The slice number goes at the end of
     * each file name, so the worker prints the slices from top to bottom.
     */
    private void printRemoteImage(String fileURL) {
        Bitmap bitmap;

        try {
            URL url = new URL(fileURL);
            URLConnection connection = url.openConnection();

            InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // The whole body is read into memory first because decodeByteArray needs the complete
            // array.
            FileUtils.copy(input, output);
            input.close();

            byte[] data = output.toByteArray();

            // decodeByteArray returns null for data that is not an image. The next call then
            // throws, and the error is logged with nothing queued.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            Log.d("BITMAP WIDTH", String.valueOf(bitmap.getWidth()));
            Log.d("BITMAP HEIGHT", String.valueOf(bitmap.getHeight()));

            // Example: 68 mm / 25.4 = 2.677 inches, times 203 dpi = 543.46, floored to 543 pixels.
            double mmToPx = remotePrinterWidth / 25.4;

            Log.d("MMTOPX", String.valueOf(mmToPx));

            double widthPx = mmToPx * remotePrinterDpi;

            Log.d("MMTOPX", String.valueOf(widthPx));

            // Flooring keeps the image at or under the computed printable width.
            int targetWidth = (int) Math.floor(widthPx);
            // The height keeps the aspect ratio: a 1000 × 2000 image becomes 543 × round(2000 ×
            // 543 / 1000) = 543 × 1086.
            int targetHeight = Math.round((float) bitmap.getHeight() * targetWidth / bitmap.getWidth());

            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

            Log.d("PRINTER WIDTH", String.valueOf(remotePrinterWidth));
            Log.d("TARGET WIDTH", String.valueOf(targetWidth));
            Log.d("TARGET HEIGHT", String.valueOf(targetHeight));

            String encodedImage;
            List<Bitmap> segments = new ArrayList<>();
            int y = 0;
            int segmentHeight = 256;

            // Cuts 256-row slices, with a shorter last slice. For 1086 rows the slices start at 0,
            // 256, 512, 768 and 1024, and the fifth is 62 rows high.
            while (y < targetHeight) {
                if (y >= targetHeight) {
                    y = targetHeight;
                }

                segments.add(Bitmap.createBitmap(bitmap, 0, y, targetWidth, y + segmentHeight >= targetHeight ? targetHeight - y : segmentHeight));

                y += segmentHeight;
            }

            Log.d("SEGMENTS", String.valueOf(segments.size()));

            Logger.log(this, "Printing remote file.");

            int segmentNumber = 0;

            for (Bitmap segment : segments) {
                segmentNumber++;

                // The built-in printer service gets XchengImageEncoder output; every other printer
                // gets RasterImageEncoder output.
                if (remotePrinterName.equals("com.xcheng.printerservice")) {
                    encodedImage = String.format("[C]<img>%s</img>", XchengImageEncoder.encode(segment));
                } else {
                    encodedImage = String.format("[C]<img>%s</img>", RasterImageEncoder.encode(segment));
                }

                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ssSSS");
                Date d = new Date(System.currentTimeMillis());

                // The stamp is taken per slice and the slice number is appended, so slice 2 is
                // PRINT<stamp>2.txt. The worker's length-then-name sort places it after slice 1
                // and before slice 10.
                PrintQueue.add(this.getApplicationContext(), encodedImage, String.format("PRINT%s%d.txt", df.format(d).trim().replace("/", "").replace(":", "").replace(" ", ""), segmentNumber), "/remote/");
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            Logger.log(HardwareService.this, String.format("Error! %s", ex.getMessage()));
        }
    }

    /**
     * Same scaling, slicing and queueing as printRemoteImage, for image bytes already in memory;
     * used for VPN SAVE messages with target 2. Errors go only to the stack trace.
     */
    private void printRemoteBitmap(byte[] data) {
        Bitmap bitmap;

        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            Log.d("BITMAP WIDTH", String.valueOf(bitmap.getWidth()));
            Log.d("BITMAP HEIGHT", String.valueOf(bitmap.getHeight()));

            double mmToPx = remotePrinterWidth / 25.4;

            Log.d("MMTOPX", String.valueOf(mmToPx));

            double widthPx = mmToPx * remotePrinterDpi;

            Log.d("MMTOPX", String.valueOf(widthPx));

            int targetWidth = (int) Math.floor(widthPx);
            int targetHeight = Math.round((float) bitmap.getHeight() * targetWidth / bitmap.getWidth());

            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

            Log.d("PRINTER WIDTH", String.valueOf(remotePrinterWidth));
            Log.d("TARGET WIDTH", String.valueOf(targetWidth));
            Log.d("TARGET HEIGHT", String.valueOf(targetHeight));

            String encodedImage;
            List<Bitmap> segments = new ArrayList<>();
            int y = 0;
            int segmentHeight = 256;

            while (y < targetHeight) {
                if (y >= targetHeight) {
                    y = targetHeight;
                }

                segments.add(Bitmap.createBitmap(bitmap, 0, y, targetWidth, y + segmentHeight >= targetHeight ? targetHeight - y : segmentHeight));

                y += segmentHeight;
            }

            Log.d("SEGMENTS", String.valueOf(segments.size()));

            Logger.log(this, "Printing remote file.");

            int segmentNumber = 0;

            for (Bitmap segment : segments) {
                segmentNumber++;

                if (remotePrinterName.equals("com.xcheng.printerservice")) {
                    encodedImage = String.format("[C]<img>%s</img>", XchengImageEncoder.encode(segment));
                } else {
                    encodedImage = String.format("[C]<img>%s</img>", RasterImageEncoder.encode(segment));
                }

                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ssSSS");
                Date d = new Date(System.currentTimeMillis());

                PrintQueue.add(this.getApplicationContext(), encodedImage, String.format("PRINT%s%d.txt", df.format(d).trim().replace("/", "").replace(":", "").replace(" ", ""), segmentNumber), "/remote/");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles a VPNCMD message and returns its reply, or an empty string when the message is not
     * one or needs no reply. Fields are separated by pipes, and data[1] is the operation. For
     * SAVE, data[2] is the device id, data[3] the printer, data[5] the file name, data[6] the
     * Base64 payload and data[7] the target.
     */
    private String handleVpnCommand(String message) {
        if (message.contains("VPNCMD")) {
            String[] data = message.split("\\|");
            String op = data[1];

            switch (op) {
                case "SAVE":
                    String target = data[7];

                    // Target 1 stores the decoded bytes as a print file, and target 2 treats them
                    // as an image to slice. Other targets, and messages for another device id, are
                    // ignored.
                    if (target.equals("1") || target.equals("2")) {
                        String device = data[2];

                        if (deviceId.equals(device)) {
                            byte[] bytes = Base64.decode(data[6], Base64.DEFAULT);
                            String fileName = data[5];
                            String printer = data[3];

                            // A file name containing _58mm selects 58 mm paper; any other name
                            // uses 80.
                            String size = fileName.contains("_58mm") ? "58" : "80";

                            selectPrinter(printer, size);

                            try {
                                if (target.equals("1")) {
                                    saveRemoteBytes(bytes);
                                } else {
                                    printRemoteBitmap(bytes);
                                }

                                Logger.log(HardwareService.this, String.format("VPN: New file: %s. Printer: %s", fileName, printer));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    break;
                case "CHECK":
                    // CHECK replies with this device's id and model separated by a pipe, with a
                    // trailing underscore.
                    return String.format("%s|%s_", deviceId, Build.MODEL);
            }
        }

        return "";
    }

    /**
     * Returns null, so clients cannot bind; the service can only be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops the worker, the three receivers, the listener and the VPN client. Each unregister has
     * its own try because unregisterReceiver throws for a receiver that was never registered,
     * which happens when no USB permission was requested. One failure then does not skip the
     * remaining steps.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (printJobThread != null) {
                // interrupt sets the flag that the worker's loop tests. A sleep in progress
                // throws, and the worker interrupts itself again, so it stops after the current
                // pass.
                printJobThread.interrupt();
                printJobThread = null;
            }

            try {
                unregisterReceiver(printerUsbReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                unregisterReceiver(productUsbReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                unregisterReceiver(remoteUsbReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Closing makes accept in ServerListenerThread throw, which ends that thread. When
                // the listener never bound, serverSocket is null and the exception is only
                // printed.
                serverSocket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            stopVpnClient();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up state on each start: the VPN server, the device id, a new processed-file list and a
     * fresh PrinterConfig, and then starts the threads. deviceId and printerManager are set before
     * the listener, the worker and the VPN client start, because all of them use these fields.
     * START_NOT_STICKY means the system does not restart the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            vpnServer = intent.getStringExtra("Server");
        }

        Logger.log(this, "Starting HardwareService...");

        // deviceId must be set before the worker reaches handleVpnCommand, which calls equals on
        // it.
        deviceId = DeviceInfo.getDeviceId(this);
        processedFiles = new ArrayList<>();

        printerManager = new PrinterConfig(getApplicationContext());
        printerManager.init();

        // A new listener is started on every call, while the worker is started only when none
        // exists.
        new ServerListenerThread().start();

        if (printJobThread == null) {
            printJobThread = new PrintJobWorker();
            printJobThread.start();
        }

        refreshPrinterList();
        startVpnClient();

        return START_NOT_STICKY;
    }

    /**
     * Loops until interrupted. On each pass it relays VPN messages and then prints the files in
     * printer/, products/ and remote/, in that order. Each file is read whole, marked processed
     * and deleted once its job is handed off; USB text is only stored here and printed later by a
     * receiver. Empty files are neither marked nor deleted, so they are read again on every pass.
     */
    public class PrintJobWorker extends Thread {
        @Override
        public void run() {
            do {
                relayVpnBuffer();

                try {
                    File f = new File(getFilesDir() + "/printer/");
                    File[] files = f.listFiles();

                    if (files != null) {
                        for (File file : files) {
                            if (!processedFiles.contains(file.getName())) {
                                FileInputStream fis = new FileInputStream(file);
                                // Lines are joined without separators, and each two-character
                                // sequence backslash-n is then turned into a newline. A file
                                // holding the line A\nB therefore prints A and B on two lines.
                                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                                String line;
                                String text = "";

                                while ((line = br.readLine()) != null) {
                                    text += line;
                                }

                                br.close();

                                text = text.replace("\\n", "\n");

                                if (!text.isEmpty()) {
                                    Logger.log(HardwareService.this, String.format("Found a file %s.", file.getName()));

                                    // The branch follows the main printer type set by command
                                    // 1040. A type matching none of the branches prints nothing,
                                    // but the file is still marked and deleted.
                                    if (printerType == Config.ConnectionType.USB.getValue()) {
                                        Logger.log(HardwareService.this, String.format("Printing file %s.", file.getName()));

                                        pendingUsbText = text;

                                        requestUsbPermission();
                                    } else if (printerType == Config.ConnectionType.BLUETOOTH.getValue()) {
                                        Logger.log(HardwareService.this, String.format("Printing file %s.", file.getName()));

                                        // The first Bluetooth file connects and waits one second
                                        // before the connection is checked; later files skip this.
                                        if (!bluetoothWarmedUp) {
                                            connectBluetoothPrinter(printerName);

                                            try {
                                                Thread.sleep(1000);

                                                bluetoothWarmedUp = true;
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                // Thread.sleep clears the interrupt flag when it
                                                // throws, so interrupting again keeps the flag set
                                                // for the loop condition to see.
                                                interrupt();
                                            }
                                        }

                                        if (bluetoothConnection != null) {
                                            // If the link is down, connection attempts repeat
                                            // without pause for up to 30 seconds, and one more
                                            // second passes before printing.
                                            if (!printerManager.isBluetoothConnected()) {
                                                long startTime = System.currentTimeMillis() + (30 * 1000);

                                                do {
                                                    connectBluetoothPrinter(printerName);
                                                } while (!printerManager.isBluetoothConnected() && System.currentTimeMillis() < startTime);

                                                try {
                                                    Thread.sleep(1000);

                                                    bluetoothWarmedUp = true;
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    interrupt();
                                                }
                                            }

                                            // Printing happens only when the manager reports
                                            // ready; the file is deleted below either way.
                                            if (printerManager.isBluetoothReady()) {
                                                BluetoothPrintJob job = new BluetoothPrintJob(bluetoothConnection, printerDpi, printerWidth, (int) printerLineChars, printerEncoding);

                                                job.print(text);
                                            }
                                        }
                                    } else if (printerType == Config.ConnectionType.TCP.getValue()) {
                                        Logger.log(HardwareService.this, String.format("Printing file %s.", file.getName()));

                                        // A new socket connection is built for every file from
                                        // printerIp and printerPort.
                                        SocketConnection connection = new SocketConnection(printerIp, printerPort);
                                        EscPosPrintJob job = new EscPosPrintJob(connection, printerDpi, printerWidth, (int) printerLineChars, printerEncoding);

                                        job.print(text);
                                    } else if (printerType == Config.ConnectionType.LOCAL.getValue()) {
                                        // Local printing happens only for the built-in
                                        // printer-service name, after a one-second wait.
                                        if (printerName.equals("com.xcheng.printerservice")) {
                                            PrinterConnector connector = new PrinterConnector(getApplicationContext());
                                            LocalPrintJob job = new LocalPrintJob(connector, printerDpi, printerWidth, (int) printerLineChars, printerEncoding);

                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                interrupt();
                                            }

                                            job.print(text);
                                        }
                                    }

                                    // Recorded before the delete, so the file is skipped later
                                    // even if the delete fails.
                                    processedFiles.add(file.getName());

                                    Logger.log(HardwareService.this, String.format("Printed file %s. Deleting...", file.getName()));

                                    file.delete();

                                    try {
                                        // Half a second passes between main-printer files.
                                        Thread.sleep(500);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        interrupt();
                                    }
                                }
                            }
                        }
                    }

                    f = new File(getFilesDir() + "/products/");
                    files = f.listFiles();

                    if (files != null) {
                        for (File file : files) {
                            if (!processedFiles.contains(file.getName())) {
                                // Product file names carry their settings, split on '-': [1]
                                // printer name, [2] type, [3] encoding, [4] dpi, [5] line
                                // characters, [6] IP, [7] port, [8] MAC. Missing fields are empty
                                // and take defaults. A printer name that contains '-' shifts every
                                // later field.
                                String[] nameParts = file.getName().split("-");

                                if (nameParts.length > 0) {
                                    String printerName = nameParts.length > 1 ? nameParts[1] : "";
                                    String type = nameParts.length > 2 ? nameParts[2] : "";
                                    String encoding = nameParts.length > 3 ? nameParts[3] : "";
                                    String dpi = nameParts.length > 4 ? nameParts[4] : "";
                                    String lineChars = nameParts.length > 5 ? nameParts[5] : "";
                                    String ipAddress = nameParts.length > 6 ? nameParts[6] : "";
                                    String port = nameParts.length > 7 ? nameParts[7] : "";
                                    String macAddress = nameParts.length > 8 ? nameParts[8] : "";

                                    Logger.log(HardwareService.this, String.format("Product Printer: %s.", printerName));

                                    // Stored in the product fields for productUsbReceiver, which
                                    // prints later with these settings. The Bluetooth, TCP and
                                    // local paths below use the local variables instead.
                                    productPrinterName = printerName;

                                    int productType = 0;

                                    if (!type.isEmpty()) {
                                        productType = Integer.parseInt(type);
                                    }

                                    Logger.log(HardwareService.this, String.format("Product Printer Type: %d.", productType));

                                    int productEncoding = 0;

                                    if (!encoding.isEmpty()) {
                                        productEncoding = Integer.parseInt(encoding);

                                        Logger.log(HardwareService.this, String.format("Product Printer Encoding: %d.", productEncoding));
                                    }

                                    productPrinterEncoding = productEncoding;

                                    int productDpi = 203;

                                    if (!dpi.isEmpty()) {
                                        productDpi = Integer.parseInt(dpi);

                                        Logger.log(HardwareService.this, String.format("Product Printer DPI: %d.", productDpi));
                                    }

                                    productPrinterDpi = productDpi;

                                    float productLineChars = 48;

                                    if (!lineChars.isEmpty()) {
                                        productLineChars = Integer.parseInt(lineChars);

                                        Logger.log(HardwareService.this, String.format("Product Printer Line Chars: %f.", productLineChars));
                                    }

                                    productPrinterLineChars = productLineChars;

                                    // Example: x-P1-3-0-203-32 gives printer P1, type 3, encoding
                                    // 0, 203 dpi and 32 characters. The width is then 32 × 1.45 =
                                    // 46.4 mm, and the port is the default 9100.
                                    float productWidth = productLineChars * charWidthFactor;

                                    productPrinterWidth = productWidth;

                                    if (!ipAddress.isEmpty()) {
                                        Logger.log(HardwareService.this, String.format("Product Printer IP Address: %s.", ipAddress));
                                    }

                                    int productPort = 9100;

                                    if (!port.isEmpty()) {
                                        productPort = Integer.parseInt(port);

                                        Logger.log(HardwareService.this, String.format("Product Printer Port: %d.", productPort));
                                    }

                                    // Shared printers only log their MAC address here. USB asks
                                    // for permission and Bluetooth selects the device before the
                                    // file is read.
                                    if (productType == Config.ConnectionType.SHARED.getValue()) {
                                        if (!macAddress.isEmpty()) {
                                            Logger.log(HardwareService.this, String.format("Product Printer MAC Address: %s.", macAddress));
                                        }
                                    } else if (productType == Config.ConnectionType.USB.getValue()) {
                                        requestProductUsbPermission();
                                    } else if (productType == Config.ConnectionType.BLUETOOTH.getValue()) {
                                        printerManager.selectDevice(printerName);
                                    }

                                    FileInputStream fis = new FileInputStream(file);
                                    BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                                    String line;
                                    String text = "";

                                    while ((line = br.readLine()) != null) {
                                        text += line;
                                    }

                                    br.close();

                                    text = text.replace("\\n", "\n");

                                    if (!text.isEmpty()) {
                                        Logger.log(HardwareService.this, String.format("Found a file %s.", file.getName()));

                                        if (productType == Config.ConnectionType.USB.getValue()) {
                                            Logger.log(HardwareService.this, String.format("Printing file %s.", file.getName()));

                                            pendingProductUsbText = text;

                                            // pendingProductUsbText is replaced by the newest
                                            // product file, and productUsbReceiver prints whatever
                                            // is pending when permission arrives.
                                            requestProductUsbPermission();
                                        } else if (productType == Config.ConnectionType.BLUETOOTH.getValue()) {
                                            Logger.log(HardwareService.this, String.format("Printing file %s.", file.getName()));

                                            // Unlike the main path, every product file reconnects
                                            // and waits a second, without checking the warm-up
                                            // flag.
                                            connectBluetoothPrinter(printerName);

                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                interrupt();
                                            }

                                            if (bluetoothConnection != null) {
                                                if (!printerManager.isBluetoothConnected()) {
                                                    long startTime = System.currentTimeMillis() + (30 * 1000);

                                                    do {
                                                        connectBluetoothPrinter(printerName);
                                                    } while (!printerManager.isBluetoothConnected() && System.currentTimeMillis() < startTime);

                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                        interrupt();
                                                    }
                                                }

                                                if (printerManager.isBluetoothReady()) {
                                                    BluetoothPrintJob job = new BluetoothPrintJob(bluetoothConnection, productDpi, productWidth, (int) productLineChars, productEncoding);

                                                    job.print(text);
                                                }
                                            }
                                        } else if (productType == Config.ConnectionType.TCP.getValue()) {
                                            Logger.log(HardwareService.this, String.format("Printing file %s.", file.getName()));

                                            // The IP comes from the file name, so an empty field
                                            // gives an empty host.
                                            SocketConnection connection = new SocketConnection(ipAddress, productPort);
                                            EscPosPrintJob job = new EscPosPrintJob(connection, productDpi, productWidth, (int) productLineChars, productEncoding);

                                            job.print(text);
                                        } else if (productType == Config.ConnectionType.LOCAL.getValue()) {
                                            if (printerName.equals("com.xcheng.printerservice")) {
                                                PrinterConnector connector = new PrinterConnector(getApplicationContext());
                                                LocalPrintJob job = new LocalPrintJob(connector, productDpi, productWidth, (int) productLineChars, productEncoding);

                                                try {
                                                    Thread.sleep(1000);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    interrupt();
                                                }

                                                job.print(text);
                                            }
                                        }

                                        processedFiles.add(file.getName());

                                        Logger.log(HardwareService.this, String.format("Printed file %s. Deleting...", file.getName()));

                                        file.delete();

                                        try {
                                            // Three seconds pass between product files.
                                            Thread.sleep(3000);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            interrupt();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // remote/ holds downloaded ESC/POS files, VPN payloads and image slices. They
                    // print with the remote settings chosen by the most recent selectPrinter, not
                    // the settings in effect when each file was written.
                    f = new File(getFilesDir() + "/remote/");
                    files = f.listFiles();

                    if (files != null) {
                        // Slices of one image are PRINT<time>1.txt, PRINT<time>2.txt, ...: printed in that order.
                        Arrays.sort(files, Comparator.comparing((File file) -> file.getName().length()).thenComparing(File::getName));

                        for (File file : files) {
                            if (!processedFiles.contains(file.getName())) {
                                FileInputStream fis = new FileInputStream(file);
                                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                                String line;
                                String text = "";

                                while ((line = br.readLine()) != null) {
                                    text += line;
                                }

                                br.close();

                                text = text.replace("\\n", "\n");

                                if (!text.isEmpty()) {
                                    Logger.log(HardwareService.this, String.format("Found a file %s.", file.getName()));

                                    // Same USB, Bluetooth and local handling as the printer/
                                    // folder, using the remote field group.
                                    if (remotePrinterType == Config.ConnectionType.USB.getValue()) {
                                        Logger.log(HardwareService.this, String.format("Printing file %s.", file.getName()));

                                        pendingRemoteUsbText = text;

                                        requestRemoteUsbPermission();
                                    } else if (remotePrinterType == Config.ConnectionType.BLUETOOTH.getValue()) {
                                        Logger.log(HardwareService.this, String.format("Printing file %s.", file.getName()));

                                        if (!bluetoothWarmedUp) {
                                            connectBluetoothPrinter(remotePrinterName);

                                            try {
                                                Thread.sleep(1000);

                                                bluetoothWarmedUp = true;
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                interrupt();
                                            }
                                        }

                                        if (bluetoothConnection != null) {
                                            if (!printerManager.isBluetoothConnected()) {
                                                long startTime = System.currentTimeMillis() + (30 * 1000);

                                                do {
                                                    connectBluetoothPrinter(remotePrinterName);
                                                } while (!printerManager.isBluetoothConnected() && System.currentTimeMillis() < startTime);

                                                try {
                                                    Thread.sleep(1000);

                                                    bluetoothWarmedUp = true;
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    interrupt();
                                                }
                                            }

                                            if (printerManager.isBluetoothReady()) {
                                                BluetoothPrintJob job = new BluetoothPrintJob(bluetoothConnection, remotePrinterDpi, remotePrinterWidth, (int) remotePrinterLineChars, remotePrinterEncoding);

                                                job.print(text);
                                            }
                                        }
                                    } else if (remotePrinterType != Config.ConnectionType.TCP.getValue()
                                            && remotePrinterType != Config.ConnectionType.SHARED.getValue()
                                            && remotePrinterType == Config.ConnectionType.LOCAL.getValue()) {
                                        // TCP and shared printers are not printed to from remote files
                                        if (remotePrinterName.equals("com.xcheng.printerservice")) {
                                            PrinterConnector connector = new PrinterConnector(getApplicationContext());
                                            LocalPrintJob job = new LocalPrintJob(connector, remotePrinterDpi, remotePrinterWidth, (int) remotePrinterLineChars, remotePrinterEncoding);

                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                interrupt();
                                            }

                                            job.print(text);
                                        }
                                    }

                                    // Marked and deleted whether or not a branch printed it.
                                    processedFiles.add(file.getName());

                                    Logger.log(HardwareService.this, String.format("Printed file %s. Deleting...", file.getName()));

                                    file.delete();

                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        interrupt();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // An exception ends the rest of this pass, and the loop goes on with the next
                    // pass unless interrupted.
                    Logger.log(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                    ex.printStackTrace();
                }
            } while (!isInterrupted());
        }
    }

    /**
     * Accepts connections on Config.SERVER_PORT and starts one ClientConnectionThread per client.
     * Binding to the loopback address means only programs on the same device can connect.
     * setReuseAddress is applied before bind so the port can be bound again soon after an earlier
     * socket on it closed.
     */
    public class ServerListenerThread extends Thread {
        public void run() {
            int port = Config.SERVER_PORT;

            Logger.log(HardwareService.this, "Starting ServerThread...");

            try {
                ServerSocket serverSocket = new ServerSocket();

                serverSocket.setReuseAddress(true);

                serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));

                HardwareService.this.serverSocket = serverSocket;

                Logger.log(HardwareService.this, "Server is listening on port " + port);

                // Loops until accept throws, for example when onDestroy closes the socket.
                while (true) {
                    Socket socket = serverSocket.accept();

                    Logger.log(HardwareService.this, "New client connected");

                    new ClientConnectionThread(socket).start();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Serves one client: each line read is a command, and exactly one reply line is written for
     * it, until the client closes its side. Lines containing VPN lose their VPN_START| and
     * |VPN_END wrappers and are forwarded with sendVpnRequest; all other lines go to
     * handleCommand. The socket is closed in finally, whatever happens.
     */
    public class ClientConnectionThread extends Thread {
        private Socket socket;

        public ClientConnectionThread(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                InputStream input = socket.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                OutputStream output = socket.getOutputStream();
                // Auto-flush makes each println reach the client at once.
                PrintWriter writer = new PrintWriter(output, true);
                String line;

                reader.mark(10000);

                while ((line = reader.readLine()) != null) {
                    Logger.log(HardwareService.this, "Received line: " + line);

                    String result;
                    String data = line;
                    boolean isVpn = false;

                    // The test is a substring match, so any line containing VPN, including VPNCMD,
                    // is forwarded instead of being handled locally.
                    if (data.contains("VPN")) {
                        data = data.replace("VPN_START|", "").replace("|VPN_END", "");
                        isVpn = true;
                    }

                    if (isVpn) {
                        // An empty reply line is written when the VPN gives no answer in time.
                        result = sendVpnRequest(data, 60);
                    } else {
                        result = handleCommand(data);
                    }

                    writer.println(result);
                }

                reader.reset();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Prints the main printer's pending USB text when the permission broadcast reports a grant for
     * a device. The USB connection is looked up again by name, and the job gets one character
     * fewer per line than configured, for example 47 for 48. A denied permission leaves the text
     * pending.
     */
    private final BroadcastReceiver printerUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("pt.torvelio.emissorfiscal.USB_PERMISSION".equals(action)) {
                // Locks on the anonymous receiver instance, which is what this refers to inside
                // it.
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService (Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false)) {
                        if (usbManager != null && usbDevice != null) {
                            try {
                                if (pendingUsbText != null && !pendingUsbText.isEmpty()) {
                                    // The connection is found again by printer name rather than
                                    // taken from the device in the broadcast.
                                    UsbConnection connection = UsbPrinterFinder.connectByName(HardwareService.this, printerName);
                                    EscPosPrintJob usbJob = new EscPosPrintJob(connection, printerDpi, printerWidth, (int) (printerLineChars - 1), printerEncoding);

                                    usbJob.print(pendingUsbText);

                                    // Cleared after printing so a later broadcast does not print
                                    // it again; an exception leaves it set.
                                    pendingUsbText = "";
                                }
                            } catch (Exception ex) {
                                Logger.log(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Same as printerUsbReceiver, using the product settings stored from the last products/ file.
     */
    private final BroadcastReceiver productUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("pt.torvelio.emissorfiscal.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService (Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false)) {
                        if (usbManager != null && usbDevice != null) {
                            try {
                                if (pendingProductUsbText != null && !pendingProductUsbText.isEmpty()) {
                                    UsbConnection connection = UsbPrinterFinder.connectByName(HardwareService.this, productPrinterName);
                                    EscPosPrintJob usbJob = new EscPosPrintJob(connection, productPrinterDpi, productPrinterWidth, (int) (productPrinterLineChars - 1), productPrinterEncoding);

                                    usbJob.print(pendingProductUsbText);

                                    pendingProductUsbText = "";
                                }
                            } catch (Exception ex) {
                                Logger.log(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Same as printerUsbReceiver, using the remote printer chosen by selectPrinter.
     */
    private final BroadcastReceiver remoteUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("pt.torvelio.emissorfiscal.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService (Context.USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false)) {
                        if (usbManager != null && usbDevice != null) {
                            try {
                                if (pendingRemoteUsbText != null && !pendingRemoteUsbText.isEmpty()) {
                                    UsbConnection connection = UsbPrinterFinder.connectByName(HardwareService.this, remotePrinterName);
                                    EscPosPrintJob usbJob = new EscPosPrintJob(connection, remotePrinterDpi, remotePrinterWidth, (int) (remotePrinterLineChars - 1), remotePrinterEncoding);

                                    usbJob.print(pendingRemoteUsbText);

                                    pendingRemoteUsbText = "";
                                }
                            } catch (Exception ex) {
                                Logger.log(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };
}
