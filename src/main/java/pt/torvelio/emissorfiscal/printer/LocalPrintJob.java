/*
 * Sends encoded text to the built-in printer through a PrinterConnector instead of a Connection.
 * The parent's connection stays null, and only encode is reused from it.
 */
package pt.torvelio.emissorfiscal.printer;

import pt.torvelio.emissorfiscal.printer.service.PrinterConnector;

/**
 * Prints on the built-in printer service. Binding starts here; the caller waits before print.
 */
public class LocalPrintJob extends EscPosPrintJob {
    private final PrinterConnector connector;

    public LocalPrintJob(PrinterConnector connector, int dpi, float widthMm, int lineChars, int encoding) {
        super(null, dpi, widthMm, lineChars, encoding);

        this.connector = connector;
        this.connector.connect();
    }

    @Override
    public void print(String text) {
        connector.write(encode(text));
    }
}
