/*
 * Holds a printer's display name and link kind code, both final and set once in the constructor.
 */
package pt.torvelio.emissorfiscal.printer;

/**
 * A printer found by PrinterFinder. The type is a Config.ConnectionType value.
 */
public class PrinterDevice {
    private final String name;
    private final int type;

    public PrinterDevice(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
