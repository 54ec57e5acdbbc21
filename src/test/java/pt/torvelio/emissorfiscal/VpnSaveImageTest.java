/*
 * A PNG sent in a SAVE is printed as a centred raster image. The test skips the 5-byte init (ESC @
 * ESC t n) and then checks ESC a 1 and the GS v 0 header: mode 0, width 68 bytes and height 109
 * rows, each as a low byte then a high byte.
 */
package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.Arrays;

import standin.UsbPrinter;

public class VpnSaveImageTest extends RunningVpnService {
    @Test
    public void savedPngPrintsAsAnImageOnTheNamedPrinter() throws Exception {
        tell(save(DEVICE_ID, "ACME P80", "logo.png", png(100, 20), 2));

        // 100 x 20 scaled to 80 mm paper (543 dots) is 109 rows of 68 bytes.
        byte[] printed = awaitPrinted(UsbPrinter.output, 5 + 3 + 8 + 68 * 109 + 3);

        assertArrayEquals(new byte[]{0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 68, 0, 109, 0}, Arrays.copyOfRange(printed, 5, 16));
    }
}
