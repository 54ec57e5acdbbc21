package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import standin.Start;
import standin.UsbPrinter;

public class VpnSaveOtherDeviceTest extends RunningVpnService {
    @Test
    public void saveForAnotherDeviceIsIgnored() throws Exception {
        tell(save("another-device", "ACME P80", "receipt.txt", ascii("[L]Not mine\\n"), 1));
        tell("VPNCMD|CHECK");

        assertEquals("ERROR", hear());
        assertEquals(DEVICE_ID + "|", hear().substring(0, DEVICE_ID.length() + 1));
        assertFalse(Start.runUntil(() -> read(UsbPrinter.output).length > 0, 3000));
    }
}
