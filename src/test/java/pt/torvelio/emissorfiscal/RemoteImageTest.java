/*
 * Checks that a tall remote image is cut into raster slices of at most 256 rows, printed in order.
 */
package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.UsbPrinter;

public class RemoteImageTest extends RunningService {
    @Test
    public void remoteImagePrintsInOrderedRasterSlicesScaledToThePaper() throws Exception {
        // 100 x 200 scaled to 80 mm paper (543 dots, 68 bytes) is 1086 rows, dark above row 543:
        // slices of 256, 256, 256, 256 and 62 rows, each printed as its own centred job.
        byte[] raster = {0x1D, 0x76, 0x30, 0, 68, 0};

        assertEquals("OK", send("103|ACME P80|x|C:\\docs\\receipt.pdf|" + serve(png(100, 200)) + "|80"));

        // Each slice adds 19 bytes (5 reset, 3 centring, 8 GS v 0 header, 3 back to left), and the
        // data is 68 bytes a row.
        byte[] printed = awaitPrinted(UsbPrinter.output, 5 * (5 + 3 + 8 + 3) + 68 * 1086);
        StringBuilder slices = new StringBuilder();

        // The search resumes 8 bytes past each header; the slice height comes from bytes 6 and 7,
        // and its first data byte from byte 8.
        for (int at = indexOf(printed, raster, 0); at >= 0; at = indexOf(printed, raster, at + 8)) {
            slices.append(String.format("%d:%02X ", (printed[at + 6] & 0xFF) | (printed[at + 7] & 0xFF) << 8, printed[at + 8]));
        }

        assertEquals("256:FF 256:FF 256:FF 256:00 62:00 ", slices.toString());
    }
}
