/*
 * Turns tagged text into ESC/POS bytes and sends them through a Connection. encode writes the
 * reset and code-table commands, then handles each line: the line's tags split it into parts, and
 * text parts are padded into one row that writeRow emits in lineChars pieces. An image part first
 * flushes the pending row, then goes out with its own alignment. print opens, appends, flushes and
 * closes the link for each job; subclasses override print to keep a link open or to use another
 * transport.
 */
package pt.torvelio.emissorfiscal.printer;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prints formatted text on an ESC/POS printer. Each line holds parts opened by [L], [C] or [R];
 * a part <img>HEX</img> holds printer commands that are sent as they are.
 */
public class EscPosPrintJob {
    private static final Pattern TAG = Pattern.compile("\\[([LCR])\\]");
    private static final Pattern IMAGE = Pattern.compile("<img>([0-9A-Fa-f]*)</img>");

    protected final Connection connection;
    private final int lineChars;
    private final int encoding;
    private final Charset charset;

    /**
     * dpi and widthMm describe the paper; images come already scaled to it.
     */
    public EscPosPrintJob(Connection connection, int dpi, float widthMm, int lineChars, int encoding) {
        this.connection = connection;
        // Clamped to at least 1, so the pieces in writeRow always advance and centring has a width
        // to work with.
        this.lineChars = Math.max(lineChars, 1);
        this.encoding = encoding;
        this.charset = Charset.forName(charsetName(encoding));
    }

    public void print(String text) {
        if (!connection.open()) {
            Log.w("EscPosPrintJob", "Printer connection did not open. Nothing printed.");

            return;
        }

        connection.append(encode(text));
        connection.flush();
        connection.close();
    }

    /**
     * The bytes printed for text: ESC @, ESC t with the code table, then each line.
     */
    public byte[] encode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.writeBytes(new byte[]{0x1B, 0x40, 0x1B, 0x74, (byte) encoding});

        // split drops trailing empty strings, so a final newline adds no blank row, while an empty
        // line in the middle prints as a lone newline.
        for (String line : text.split("\n")) {
            encodeLine(line, out);
        }

        return out.toByteArray();
    }

    private void encodeLine(String line, ByteArrayOutputStream out) {
        StringBuilder row = new StringBuilder();
        Matcher tag = TAG.matcher(line);
        boolean image = false;
        char align = 'L';
        int from = 0;

        // Example with lineChars 10: "[L]A[R]B" skips the empty text before [L], adds A at column
        // 0, and after the loop adds B at column 9, giving "A        B".
        while (tag.find()) {
            // Text before the first tag is a left part.
            if (from > 0 || tag.start() > 0) {
                image |= addPart(align, line.substring(from, tag.start()), row, out);
            }

            align = tag.group(1).charAt(0);
            from = tag.end();
        }

        if (from > 0 || from < line.length()) {
            image |= addPart(align, line.substring(from), row, out);
        }

        // A line made only of images adds no extra newline; a line with text, or an empty line,
        // ends with one row.
        if (!image || row.length() > 0) {
            writeRow(row, out);
        }
    }

    /**
     * Lays a text part out in the row, or sends an image part at once. Returns true for an image.
     */
    private boolean addPart(char align, String part, StringBuilder row, ByteArrayOutputStream out) {
        Matcher image = IMAGE.matcher(part);

        if (image.matches()) {
            if (row.length() > 0) {
                writeRow(row, out);
            }

            // ESC a sets the justification for the image (0 left, 1 centre, 2 right) and is set
            // back to left afterwards, since text rows are padded by hand.
            out.writeBytes(new byte[]{0x1B, 0x61, (byte) (align == 'C' ? 1 : align == 'R' ? 2 : 0)});
            out.writeBytes(hexToBytes(image.group(1)));
            out.writeBytes(new byte[]{0x1B, 0x61, 0});

            return true;
        }

        // For lineChars 32 and a 3-character part, C gives (32 - 3) / 2 = 14 and R gives 29. A
        // part longer than the line gives a negative column and gets no padding.
        int column = align == 'C' ? (lineChars - part.length()) / 2 : align == 'R' ? lineChars - part.length() : 0;

        row.append(" ".repeat(Math.max(column - row.length(), 0))).append(part);

        return false;
    }

    /**
     * Prints the row, going on to the next line where it is longer than the line.
     */
    private void writeRow(StringBuilder row, ByteArrayOutputStream out) {
        int start = 0;

        do {
            int end = Math.min(row.length(), start + lineChars);

            out.writeBytes(row.substring(start, end).getBytes(charset));
            out.write('\n');

            start = end;
        } while (start < row.length());

        row.setLength(0);
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }

        return bytes;
    }

    /**
     * The charset of ESC/POS code table n; PC437 for the tables not listed.
     */
    private static String charsetName(int encoding) {
        switch (encoding) {
            case 2:
                return "IBM850";
            case 3:
                return "IBM860";
            case 16:
                return "windows-1252";
            case 19:
                return "IBM00858";
            default:
                return "IBM437";
        }
    }
}
