package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.UsbPrinter;

public class UsbPrintTest extends RunningService {
    @Test
    public void queuePrintsOnTheUsbPrinterOncePermitted() throws Exception {
        assertEquals("OK", send("1040|ACME P80|1||||||"));

        PrintQueue.add(service.get(), "[L]USB\\n", "usb.txt", "/printer/");

        assertArrayEquals(ascii("\u001B@\u001Bt\u0000USB\n"), awaitPrinted(UsbPrinter.output, 9));
    }
}
