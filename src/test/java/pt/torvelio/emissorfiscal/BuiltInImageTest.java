/*
 * Checks that an image sent remotely to the built-in printer arrives as column bands of the
 * expected length and header.
 */
package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

import standin.BuiltInPrinter;

public class BuiltInImageTest extends RunningService {
    @Test
    public void remoteImagePrintsOnTheBuiltInPrinterAsColumnBands() throws Exception {
        // 100 x 20 scaled to 58 mm paper (383 dots) is 77 rows: 4 bands of 3 bytes a column.
        int length = 5 + 3 + 3 + 4 * (5 + 383 * 3 + 1) + 2 + 3;

        assertEquals("OK", send("103|com.xcheng.printerservice|x|C:\\docs\\logo.pdf|" + serve(png(100, 20)) + "|58"));

        byte[] printed = awaitPrinted(BuiltInPrinter.output, length);

        assertEquals(length, printed.length);
        // 383 is 0x17F, sent as 0x7F, 1; 0xFF is a fully dark first slice.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x74, 0, 0x1B, 0x61, 1, 0x1B, 0x33, 24, 0x1B, 0x2A, 33, 0x7F, 1, (byte) 0xFF},
                Arrays.copyOf(printed, 17));
    }
}
