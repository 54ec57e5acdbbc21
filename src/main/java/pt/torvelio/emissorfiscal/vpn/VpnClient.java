/*
 * Connects to a host:port relay, becomes the instance that get returns, and blocks in start,
 * collecting every received line into a shared buffer until the link ends. Meanwhile other threads
 * call send to write a line, receive to read everything collected, and clear to empty it. However
 * reading ends, get returns null again and the socket is closed.
 */
package pt.torvelio.emissorfiscal.vpn;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import pt.torvelio.emissorfiscal.Logger;

/**
 * Line link to the VPN relay at host:port. While connected it is what get returns.
 */
public class VpnClient {
    private static volatile VpnClient current;

    private final Context context;
    private final String server;
    private final StringBuilder buffer = new StringBuilder();
    private Socket socket;
    private PrintWriter writer;

    public VpnClient(Context context, String server) {
        this.context = context;
        this.server = server;
    }

    public static VpnClient get(Context context) {
        return current;
    }

    /**
     * Connects and reads the relay's lines into the buffer until the link closes or stop.
     */
    public void start() throws IOException {
        // Splits at the last colon, so for a server string ending in ":9000" the port is 9000 and
        // the host is everything before that colon.
        int colon = server.lastIndexOf(':');

        socket = new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
        // With autoflush on, each println goes out at once.
        writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        current = this;

        Logger.log(context, String.format("VPN Client connected to %s.", server));

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;

            while ((line = reader.readLine()) != null) {
                synchronized (buffer) {
                    buffer.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            // An exception after stop has closed the socket is the normal end and is swallowed;
            // any other is rethrown once the finally block has run.
            if (!socket.isClosed()) {
                throw e;
            }
        } finally {
            current = null;
            socket.close();

            Logger.log(context, "VPN Client disconnected.");
        }
    }

    public void send(String data) {
        // Precondition: start has already created the writer.
        synchronized (writer) {
            writer.println(data);
        }
    }

    public String receive() {
        synchronized (buffer) {
            return buffer.toString();
        }
    }

    public void clear() {
        synchronized (buffer) {
            buffer.setLength(0);
        }
    }

    public void stop() throws IOException {
        socket.close();
    }
}
