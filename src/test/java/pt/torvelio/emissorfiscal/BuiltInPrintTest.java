package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.BuiltInPrinter;

public class BuiltInPrintTest extends RunningService {
    @Test
    public void queuePrintsOnTheBuiltInPrinterService() throws Exception {
        assertEquals("OK", send("1040|com.xcheng.printerservice|5||||||"));

        PrintQueue.add(service.get(), "[L]Local\\n", "local.txt", "/printer/");

        assertArrayEquals(ascii("\u001B@\u001Bt\u0000Local\n"), awaitPrinted(BuiltInPrinter.output, 11));
    }
}
