/*
 * A SAVE that names another device id prints nothing.
 */
package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Start;
import standin.UsbPrinter;

public class VpnSaveOtherDeviceTest extends RunningVpnService {
    @Test
    public void saveForAnotherDeviceIsIgnored() throws Exception {
        // The CHECK's answer shows the link is up; the SAVE then comes alone, as a line that comes
        // while another is handled can be cleared unread.
        tell("VPNCMD|CHECK");
        // The CHECK's answer confirms the link is up before the SAVE is sent.
        assertTrue(hear().startsWith(DEVICE_ID + "|"));

        tell(save("another-device", "ACME P80", "receipt.txt", ascii("[L]Not mine\\n"), 1));

        // runUntil returns false only after the full 3 s without output, so this proves nothing
        // beyond that window.
        assertFalse(Start.runUntil(() -> read(UsbPrinter.output).length > 0, 3000));
    }
}
