/*
 * These tests check how EscPosPrintJob.encode lays out tagged text. Every result starts with ESC
 * @, then ESC t with the code table number, followed by the encoded lines.
 */
package pt.torvelio.emissorfiscal.printer;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class EscPosPrintJobTest {
    private static byte[] encode(String text, int lineChars, int encoding) {
        // Only the line width and the code table vary between these tests; the other constructor
        // arguments are fixed.
        return new EscPosPrintJob(null, 203, 68, lineChars, encoding).encode(text);
    }

    private static byte[] expected(int encoding, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.writeBytes(new byte[]{0x1B, 0x40, 0x1B, 0x74, (byte) encoding});

        for (byte[] part : parts) {
            out.writeBytes(part);
        }

        return out.toByteArray();
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void partsAreLaidOutLeftCentredAndRightInTheLine() {
        // The line is 10 columns wide. "ab" goes left, "cd" in the middle and "ef" right, giving
        // "ab  cd  ef". A centred "abc" gets (10-3)/2 = 3 leading spaces and no trailing ones.
        // Text without a tag is printed as is, with "x" right-aligned to column 9. The final "[L]"
        // with no text still gives an empty line.
        assertArrayEquals(expected(0, text("ab  cd  ef\n   abc\nno tag   x\n\n")),
                encode("[L]ab[C]cd[R]ef\n[C]abc\nno tag[R]x\n[L]", 10, 0));
    }

    @Test
    public void textLongerThanTheLineGoesOnToTheNext() {
        // Twelve characters on a 10-column line give "abcdefghij", and "kl" goes on the next line.
        assertArrayEquals(expected(0, text("abcdefghij\nkl\n")), encode("[L]abcdefghijkl", 10, 0));
    }

    @Test
    public void imagePartIsSentAsItIsWithItsAlignment() {
        // The hex in the img tag is sent as the raw bytes 1D 76 30. They follow ESC a 2 for right
        // alignment and are followed by ESC a 0, so the next line is left-aligned again. "hi" ends
        // its own line first.
        assertArrayEquals(expected(0, text("hi\n"), new byte[]{0x1B, 0x61, 2, 0x1D, 0x76, 0x30, 0x1B, 0x61, 0}, text("x\n")),
                encode("[L]hi[R]<img>1d7630</img>\n[L]x", 10, 0));
    }

    @Test
    public void textIsEncodedInTheCharsetOfTheCodeTable() {
        // With code table 19, the expected bytes are D5 for € and 87 for ç, followed by a newline.
        assertArrayEquals(expected(19, new byte[]{(byte) 0xD5, (byte) 0x87, '\n'}), encode("[L]€ç", 10, 19));
    }
}
