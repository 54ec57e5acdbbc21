/*
 * Checks that a TCP printer set by one settings message keeps its values when a second message
 * leaves every field empty, and that a queued ticket reaches that printer.
 */
package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class MainPrinterTest extends RunningService {
    @Test
    public void queuePrintsOnTheTcpPrinterThatEmptyFieldsKeep() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals("OK", send("1040|Counter|3|16|203|32|127.0.0.1|" + printer.getLocalPort()));
            assertEquals("OK", send("1040|Counter|||||||"));

            PrintQueue.add(service.get(), "[C]Olá\\n", "ticket.txt", "/printer/");
            printer.setSoTimeout(30000);

            try (Socket link = printer.accept()) {
                ByteArrayOutputStream expected = new ByteArrayOutputStream();

                // Code table 16 maps to windows-1252 in charsetName.
                expected.writeBytes(new byte[]{0x1B, 0x40, 0x1B, 0x74, 16});
                // Fourteen spaces centre three characters on a 32-character line: (32 - 3) / 2 =
                // 14.
                expected.writeBytes(ascii(" ".repeat(14) + "Ol"));
                // á encodes as 0xE1 in windows-1252.
                expected.writeBytes(new byte[]{(byte) 0xE1, '\n'});

                link.setSoTimeout(30000);
                assertArrayEquals(expected.toByteArray(), link.getInputStream().readAllBytes());
            }
        }
    }
}
