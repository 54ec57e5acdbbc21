/*
 * Before every test method, startService starts HardwareService through Start.startService and
 * passes it the Server extra that server() returns. Subclasses can therefore reshape the start by
 * overriding server(). The helpers work with the running service: send talks to its command port,
 * and await and awaitPrinted poll while the main looper turns, so work the service posts to the
 * main thread keeps running. serve, png and ascii build the inputs that tests feed it.
 */
package pt.torvelio.emissorfiscal;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.Start;

/**
 * HardwareService started as the README's start does it, once for the test JVM (the listener
 * keeps its port until the service is destroyed), with a client of its command port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningService {
    /**
     * Tests use this controller to reach the service instance (get) or to destroy it.
     */
    protected ServiceController<HardwareService> service;

    /**
     * The "Server" extra of the start Intent.
     */
    protected String server() throws IOException {
        // With null, Start puts no Server extra on the Intent. RunningVpnService overrides this to
        // name its relay.
        return null;
    }

    @Before
    public void startService() throws Exception {
        // server() is called here, before the service starts. An override can therefore set up
        // what it names first, as RunningVpnService does with its relay.
        service = Start.startService(server());
    }

    /**
     * Sends one command line to the service's port and returns its answer.
     */
    protected static String send(String line) throws IOException {
        // Each call opens a new connection. When nothing listens on the port, this throws
        // ConnectException, which StopServiceTest relies on.
        try (Socket socket = new Socket("127.0.0.1", Config.SERVER_PORT)) {
            // Without this timeout, a service that never answers would hang the test; with it,
            // readLine throws SocketTimeoutException after 30 s.
            socket.setSoTimeout(30000);
            // Autoflush makes println send the line at once. Only the first answer line is
            // returned, and null is returned if the service closes without answering.
            new PrintWriter(socket.getOutputStream(), true).println(line);

            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // runUntil turns the main looper between checks. A false result after 30 s fails the test.
        assertTrue(Start.runUntil(condition, 30000));
    }

    protected static byte[] read(File file) {
        try {
            // A printer output that has not been written yet reads as empty, as does a read error,
            // so polling simply tries again.
            return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Waits until the file holds at least length bytes and returns them.
     */
    protected static byte[] awaitPrinted(File file, int length) throws InterruptedException {
        await(() -> read(file).length >= length);

        // The file is read again here, so the result can hold more than length bytes if more
        // arrived meanwhile.
        return read(file);
    }

    /**
     * Returns the first index at or after from where part occurs, or -1. For example, bytes
     * {1,2,3,2,3}, part {2,3} and from 2 give 3. An empty part gives from when from is at most
     * bytes.length.
     */
    protected static int indexOf(byte[] bytes, byte[] part, int from) {
        for (int i = from; i <= bytes.length - part.length; i++) {
            int j = 0;

            while (j < part.length && bytes[i + j] == part[j]) {
                j++;
            }

            if (j == part.length) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Characters outside US-ASCII become '?', so expected ESC/POS bytes must be written as escapes
     * below 0x80.
     */
    protected static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Serves body over HTTP on this machine, chunked (no length given) and its second half a
     * second after the first, and returns its URL.
     */
    protected static String serve(byte[] body) throws IOException {
        // Port 0 lets the system pick a free port. The server is never stopped, so it lives for
        // the rest of the JVM.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

        server.createContext("/", exchange -> {
            // A length of 0 makes the response chunked, so the reader cannot know the size in
            // advance.
            exchange.sendResponseHeaders(200, 0);
            // The split uses integer halves. An 11-byte body is sent as 5 bytes, then 6 bytes a
            // second later.
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interruption is wrapped in
                // one.
                throw new IOException(e);
            }

            exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();

        // The context "/" matches every path, so "/file" is only a path for the URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
    }

    /**
     * A white PNG of width x height with its top-left quarter black.
     */
    protected static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint black = new Paint();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        black.setColor(Color.BLACK);
        bitmap.eraseColor(Color.WHITE);
        // The black rectangle covers width/2 by height/2. For example, png(100, 20) is black over
        // its top-left 50 by 10 pixels.
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height / 2f, black);
        // The quality argument has no effect for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        return out.toByteArray();
    }
}
