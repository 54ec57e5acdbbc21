package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import standin.Start;
import standin.UsbPrinter;

public class VpnSaveOtherDeviceTest extends RunningVpnService {
    @Test
    public void saveForAnotherDeviceIsIgnored() throws Exception {
        tell(save("another-device", "ACME P80", "receipt.txt", ascii("[L]Not mine\\n"), 1));
        tell("VPNCMD|CHECK");

        // The CHECK's answer comes once the SAVE before it has been handled.
        while (!hear().startsWith(DEVICE_ID + "|")) {
        }

        assertFalse(Start.runUntil(() -> read(UsbPrinter.output).length > 0, 3000));
    }
}
