/*
 * Holds the command listener port and maps each printer link kind to the fixed integer that
 * getValue returns.
 */
package pt.torvelio.emissorfiscal;

public class Config {
    /**
     * Port of the command listener. 9100 is left to network printers.
     */
    public static final int SERVER_PORT = 9500;

    /**
     * Printer link kinds, as the POS app sends them. 0 stands for no printer.
     */
    public enum ConnectionType {
        USB(1),
        BLUETOOTH(2),
        TCP(3),
        SHARED(4),
        LOCAL(5);

        /**
         * The codes are explicit numbers rather than ordinal(), so reordering the constants does
         * not change the values sent or stored in PrinterDevice.
         */
        private final int value;

        ConnectionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
