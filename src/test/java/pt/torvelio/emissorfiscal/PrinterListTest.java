/*
 * Checks that the network printer announced during the first listing appears only on the second
 * listing, after the USB and Bluetooth entries.
 */
package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrinterListTest extends RunningService {
    @Test
    public void listsUsbPairedAndAnnouncedPrintersOfThePreviousRefresh() throws Exception {
        assertEquals("ACME P80=1|BT Printer=2|", send("101"));
        assertEquals("ACME P80=1|BT Printer=2|LAN Printer=3|", send("101"));
    }
}
