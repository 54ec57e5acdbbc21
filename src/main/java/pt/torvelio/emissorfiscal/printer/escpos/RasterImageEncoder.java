/*
 * Turns a bitmap into a GS v 0 raster command and returns it as an uppercase hex string, the form
 * that EscPosPrintJob's <img> parts take.
 */
package pt.torvelio.emissorfiscal.printer.escpos;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a picture as the ESC/POS raster command GS v 0, one bit a dot, most significant first.
 */
public class RasterImageEncoder {
    public static String encode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes: 543 dots need (543 + 7) / 8 = 68 bytes, leaving the last
        // bit blank.
        int widthBytes = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Mode 0, then the width in bytes and the height in dots, each as two little-endian bytes,
        // so neither can exceed 65535.
        out.writeBytes(new byte[]{0x1D, 0x76, 0x30, 0,
                (byte) widthBytes, (byte) (widthBytes >> 8), (byte) height, (byte) (height >> 8)});

        for (int y = 0; y < height; y++) {
            for (int xByte = 0; xByte < widthBytes; xByte++) {
                int bits = 0;

                for (int bit = 0; bit < 8; bit++) {
                    int x = xByte * 8 + bit;

                    if (x < width && isDot(bitmap.getPixel(x, y))) {
                        bits |= 0x80 >> bit;
                    }
                }

                out.write(bits);
            }
        }

        return toHex(out.toByteArray());
    }

    /**
     * A dot is a pixel that is dark (luminance under half) and not transparent.
     */
    public static boolean isDot(int pixel) {
        // Integer Rec. 601 weights; pure red gives 299 * 255 / 1000 = 76, which is below 128 and
        // so a dot.
        int luminance = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;

        return Color.alpha(pixel) >= 128 && luminance < 128;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            // A negative byte prints as its unsigned value, e.g. -1 as FF, so every byte takes
            // exactly two digits.
            sb.append(String.format("%02X", b));
        }

        return sb.toString();
    }
}
