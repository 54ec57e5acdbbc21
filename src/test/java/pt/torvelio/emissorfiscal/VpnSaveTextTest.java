package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import standin.UsbPrinter;

public class VpnSaveTextTest extends RunningVpnService {
    @Test
    public void savedTextPrintsOnTheNamedPrinter() throws Exception {
        tell(save(DEVICE_ID, "ACME P80", "receipt.txt", ascii("[L]VPN\\n"), 1));

        assertArrayEquals(ascii("\u001B@\u001Bt\u0000VPN\n"), awaitPrinted(UsbPrinter.output, 9));

        // A second file that comes within the same second is printed too.
        tell(save(DEVICE_ID, "ACME P80", "receipt.txt", ascii("[L]Two\\n"), 1));

        assertArrayEquals(ascii("\u001B@\u001Bt\u0000VPN\n\u001B@\u001Bt\u0000Two\n"), awaitPrinted(UsbPrinter.output, 18));
    }
}
