package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbManager;

import org.junit.Test;

import pt.torvelio.emissorfiscal.printer.usb.UsbOutputStream;

import standin.UsbPrinter;

public class UsbPrintTest extends RunningService {
    @Test
    public void queuePrintsOnTheUsbPrinterOncePermitted() throws Exception {
        assertEquals("OK", send("1040|ACME P80|1||||||"));

        PrintQueue.add(service.get(), "[L]USB\\n", "usb.txt", "/printer/");

        assertArrayEquals(ascii("\u001B@\u001Bt\u0000USB\n"), awaitPrinted(UsbPrinter.output, 9));

        // Part of an array is sent as that part alone.
        UsbManager manager = service.get().getSystemService(UsbManager.class);

        new UsbOutputStream(manager, manager.getDeviceList().values().iterator().next()).write(ascii("xPARTx"), 1, 4);

        assertArrayEquals(ascii("\u001B@\u001Bt\u0000USB\nPART"), read(UsbPrinter.output));
    }
}
