/*
 * Encodes a bitmap as hex in bands of 24 rows. Line spacing is set to 24 dots so that the bands
 * meet without gaps. Each band is one ESC * 33 bit image across the full width, and ESC 2 restores
 * the default spacing at the end.
 */
package pt.torvelio.emissorfiscal.printer.xcheng;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import pt.torvelio.emissorfiscal.printer.escpos.RasterImageEncoder;

/**
 * Encodes a picture for the built-in printer service as 24-dot column bands (ESC * 33).
 */
public class XchengImageEncoder {
    public static String encode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.writeBytes(new byte[]{0x1B, 0x33, 24});

        for (int top = 0; top < height; top += 24) {
            // The width goes out as two little-endian bytes: 383 gives 0x7F, then 1.
            out.writeBytes(new byte[]{0x1B, 0x2A, 33, (byte) width, (byte) (width >> 8)});

            for (int x = 0; x < width; x++) {
                // Each column takes three bytes, top to bottom, with the top dot in the highest
                // bit; rows below the bitmap stay blank in the last band.
                for (int slice = 0; slice < 3; slice++) {
                    int bits = 0;

                    for (int bit = 0; bit < 8; bit++) {
                        int y = top + slice * 8 + bit;

                        if (y < height && RasterImageEncoder.isDot(bitmap.getPixel(x, y))) {
                            bits |= 0x80 >> bit;
                        }
                    }

                    out.write(bits);
                }
            }

            out.write('\n');
        }

        out.writeBytes(new byte[]{0x1B, 0x32});

        return RasterImageEncoder.toHex(out.toByteArray());
    }
}
