/*
 * Appends the encoded text to a link that is already open and flushes it, skipping the open and
 * close that EscPosPrintJob.print wraps around each job.
 */
package pt.torvelio.emissorfiscal.printer;

/**
 * Prints over the Bluetooth link that HardwareService keeps: it is neither opened nor closed here.
 */
public class BluetoothPrintJob extends EscPosPrintJob {
    public BluetoothPrintJob(BluetoothConnection connection, int dpi, float widthMm, int lineChars, int encoding) {
        super(connection, dpi, widthMm, lineChars, encoding);
    }

    @Override
    public void print(String text) {
        connection.append(encode(text));
        connection.flush();
    }
}
