package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.UsbPrinter;

public class RemoteTextTest extends RunningService {
    @Test
    public void remoteTextPrintsOnTheNamedPrinterInItsPaperWidth() throws Exception {
        assertEquals("OK", send("109|ACME P80|58|" + serve(ascii("[C]Remote\\n"))));

        // 58 mm paper: 32 characters, one less on USB.
        assertArrayEquals(ascii("\u001B@\u001Bt\u0000" + " ".repeat(12) + "Remote\n"), awaitPrinted(UsbPrinter.output, 24));
    }
}
