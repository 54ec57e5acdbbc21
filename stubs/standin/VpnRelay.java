/*
 * Relays text lines over TCP: a daemon accept thread adds each client's auto-flushing writer to a
 * shared copy-on-write list, and one daemon thread per client copies every line it reads to all
 * other writers, removing its own when that client's stream ends or fails.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the VPN server (a server that links other machines, not rebuilt): a TCP relay on
 * this machine that writes every line one client sends to every other connected client.
 * Run: java -cp target/test-classes standin.VpnRelay PORT
 */
public class VpnRelay {
    private final ServerSocket server;
    private final List<PrintWriter> clients = new CopyOnWriteArrayList<>();

    public VpnRelay(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

        Thread accept = new Thread(this::accept, "vpn-relay");

        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                PrintWriter writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);

                // Joined before its lines are read, so a client hears all that is sent after it connected.
                clients.add(writer);

                Thread client = new Thread(() -> relay(socket, writer), "vpn-relay-client");

                client.setDaemon(true);
                client.start();
            }
        } catch (IOException e) {
            System.out.println("Relay stopped: " + e.getMessage());
        }
    }

    private void relay(Socket socket, PrintWriter own) {
        try (socket; BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;

            while ((line = reader.readLine()) != null) {
                for (PrintWriter client : clients) {
                    if (client != own) {
                        client.println(line);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("Relay client left: " + e.getMessage());
        } finally {
            clients.remove(own);
        }
    }

    public static void main(String[] args) throws Exception {
        VpnRelay relay = new VpnRelay(Integer.parseInt(args[0]));

        System.out.println("VPN relay listening on 127.0.0.1:" + relay.getPort());
        Thread.currentThread().join();
    }
}
