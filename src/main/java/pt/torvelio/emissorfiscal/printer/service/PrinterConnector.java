/*
 * Sends raw printer bytes through a PrinterServiceClient created on the first connect call. When
 * the client reports it is connected, init is called on it; write then forwards byte arrays and
 * reports a length or a negative status code.
 */
package pt.torvelio.emissorfiscal.printer.service;

import android.content.Context;

import pt.torvelio.emissorfiscal.Logger;

public class PrinterConnector {

    private Context context;
    private PrinterServiceClient service = null;

    public PrinterConnector(Context context) {
        this.context = context;
    }

    /**
     * Returns -4 if connect was never called and -175 for a null buffer. An empty array is still
     * sent but returns -176. Otherwise it returns the length, so a 10-byte array returns 10.
     */
    public int write(byte[] buffer) {

        int outAmt = 0;
        if (buffer == null) {
            outAmt = 0;
        } else {
            outAmt = buffer.length;
        }

        if (service == null) {
            return -4;
        }
        if (buffer == null) {
            return -175;
        }
        service.sendBytes(buffer);
        if (outAmt <= 0)
            return -176;
        return outAmt;
    }

    public void setPrinterName(String name) {
        if (service != null)
            service.setPrinterName(name);
    }

    public boolean connect() {
        Logger.log(context, "M8Connection connecting to printer...");
        // A second call reuses the existing client instead of creating another.
        if (service != null) return true;

        service = new PrinterServiceClient(context, new PrinterServiceClient.ConnectionListener() {
            @Override
            public void onConnected() {
                Logger.log(context, "M8Connection connected to printer. Init.");
                service.init();
            }
        });

        service.connect();
        return true;
    }

    /**
     * This is true as soon as the client object exists, which can be before onConnected has fired.
     */
    public boolean isConnected() {
        return (service != null);
    }
}
