/*
 * Printer link over a TCP socket to a host and port. open resolves the host, connects, and uses
 * the socket's output stream for the inherited buffered writes; close shuts the stream and then
 * the socket.
 */
package pt.torvelio.emissorfiscal.printer.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import pt.torvelio.emissorfiscal.printer.Connection;

public class SocketConnection extends Connection {

    private Socket socket = null;
    private String host;
    private int port;

    public SocketConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean open() {

        // Open state follows the socket rather than the stream, so a socket that is still set
        // counts as open.
        if (isOpen())
            return true;

        try {
            socket = new Socket();
            // With no timeout argument, connect blocks until it succeeds or the system reports a
            // failure.
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port));
            stream = socket.getOutputStream();
            // Drops any bytes appended before the connection existed.
            buffer = new byte[0];
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Closes whatever was created before the failure, so a later open starts from nothing.
            close();
            socket = null;
            stream = null;
            return false;
        }

    }

    @Override
    public boolean isOpen()
    {
        return (socket != null);
    }

    public boolean close()
    {
        // Unsent bytes are discarded on close.
        buffer = new byte[0];

        if (stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (IOException e) {
                e.printStackTrace();
                // Returning here leaves socket set, so isOpen stays true after a failed close.
                return false;
            }
        }

        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

}
