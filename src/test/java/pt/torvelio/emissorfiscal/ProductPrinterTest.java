package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ProductPrinterTest extends RunningService {
    @Test
    public void productFilePrintsOnThePrinterItsNameGives() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PrintQueue.add(service.get(), "[R]Bar\\n", "7-Bar-3-0-203-32-127.0.0.1-" + printer.getLocalPort() + "-", "/products/");
            printer.setSoTimeout(30000);

            try (Socket link = printer.accept()) {
                link.setSoTimeout(30000);
                assertArrayEquals(ascii("\u001B@\u001Bt\u0000" + " ".repeat(29) + "Bar\n"), link.getInputStream().readAllBytes());
            }
        }
    }
}
