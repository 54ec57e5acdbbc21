/*
 * Holds an RFCOMM socket to one paired device and exposes its output through the inherited stream
 * and buffer fields. open calls connect only when isOpen is false, so repeated calls reuse one
 * socket. close resets stream and buffer before it closes the socket.
 */
package pt.torvelio.emissorfiscal.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * RFCOMM link to a Bluetooth printer over the Serial Port Profile.
 */
public class BluetoothConnection extends Connection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothConnection(BluetoothAdapter adapter, BluetoothDevice device) {
        this.adapter = adapter;
        this.device = device;
    }

    /**
     * A failed connect leaves the link closed.
     */
    public void connect() {
        try {
            if (adapter != null) {
                // Discovery is cancelled first because an ongoing scan slows or disrupts an RFCOMM
                // connect.
                adapter.cancelDiscovery();
            }

            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            stream = socket.getOutputStream();
            // The new link starts with an empty inherited buffer.
            buffer = new byte[0];
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            close();
        }
    }

    @Override
    public boolean open() {
        if (!isOpen()) {
            connect();
        }

        return isOpen();
    }

    @Override
    public boolean close() {
        buffer = new byte[0];
        stream = null;

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // socket is cleared in finally, so even a failed close leaves no socket behind and
                // the next open builds a fresh one; close still returns false in that case.
                socket = null;
            }
        }

        return true;
    }
}
