package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.BluetoothPrinter;

public class BluetoothPrintTest extends RunningService {
    @Test
    public void queuePrintsOnTheConnectedBluetoothPrinter() throws Exception {
        assertEquals("OK", send("1040|BT Printer|2||||||"));
        assertEquals("OK", send("1041"));

        PrintQueue.add(service.get(), "[L]BT\\n", "bt.txt", "/printer/");

        assertArrayEquals(ascii("\u001B@\u001Bt\u0000BT\n"), awaitPrinted(BluetoothPrinter.output, 8));
    }
}
