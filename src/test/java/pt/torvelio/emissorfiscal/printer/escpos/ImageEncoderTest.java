/*
 * Both encoders are fed one 10 by 3 bitmap, and their output is compared as hex strings. The cases
 * cover black pixels, a transparent pixel, and dark and light grey, which mark where a dot counts
 * as printed.
 */
package pt.torvelio.emissorfiscal.printer.escpos;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.torvelio.emissorfiscal.printer.xcheng.XchengImageEncoder;

@RunWith(RobolectricTestRunner.class)
public class ImageEncoderTest {
    /**
     * 10 x 3: black at (0,0) and (9,0), transparent black at (1,1), dark grey at (2,1), light grey at (3,2).
     */
    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888);

        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 0, Color.BLACK);
        bitmap.setPixel(1, 1, Color.TRANSPARENT);
        bitmap.setPixel(2, 1, Color.rgb(0x40, 0x40, 0x40));
        bitmap.setPixel(3, 2, Color.rgb(0xC0, 0xC0, 0xC0));

        return bitmap;
    }

    @Test
    public void rasterHasOneBitADarkOpaqueDotMostSignificantFirst() {
        // The header is GS v 0 with mode 0, then width 2 bytes (0200) and height 3 rows (0300).
        // Row 0 is 80 40: pixel 0 is the top bit of byte 0, and pixel 9 is bit 6 of byte 1. Row 1
        // is 20: dark grey at x 2 prints, while the transparent pixel at x 1 does not. Row 2 is
        // 00, because light grey does not print.
        assertEquals("1D7630000200030080402000" + "0000", RasterImageEncoder.encode(picture()));
    }

    @Test
    public void bandsHaveThreeBytesAColumnTopDotFirst() {
        String columns = "800000" + "000000" + "400000" + "000000".repeat(6) + "800000";

        // The band encoder sets line spacing with ESC 3 24, then sends ESC * mode 33 with 10
        // columns. Each column is 3 bytes, with the top dot as the top bit of the first byte:
        // column 0 is 80, column 2 has dark grey in row 1, giving 40, and column 9 is 80. A line
        // feed follows, and ESC 2 sets line spacing back to the default.
        assertEquals("1B3318" + "1B2A210A00" + columns + "0A" + "1B32", XchengImageEncoder.encode(picture()));
    }
}
