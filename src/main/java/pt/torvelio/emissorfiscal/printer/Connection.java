/*
 * Base class for printer links: bytes are collected in memory by append and written to the
 * subclass's output stream by flush. Subclasses set stream in open and clear it in close.
 */
package pt.torvelio.emissorfiscal.printer;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Connection {

    protected OutputStream stream = null;
    protected byte[] buffer = new byte[0];

    /**
     * Each call allocates a new array and copies the old and new bytes, so appending costs more as
     * the buffer grows.
     */
    public void append(byte[] newbuffer)
    {
        byte[] newarray = new byte[newbuffer.length + buffer.length];
        System.arraycopy(buffer, 0, newarray, 0, buffer.length);
        System.arraycopy(newbuffer, 0, newarray, buffer.length, newbuffer.length);

        buffer = newarray;
    }

    public abstract boolean open();

    public abstract boolean close();

    public boolean isOpen()
    {
        return (stream != null);
    }

    public void flush() {
        try {

            stream.write(buffer, 0, buffer.length);
            stream.flush();
            // The pause is one millisecond per 16 bytes, rounded down: 1000 bytes gives 62 ms, and
            // fewer than 16 bytes gives no pause.
            int timeout = (int)Math.floor(buffer.length / 16.0F);

            buffer = new byte[0];

            if (timeout>0) {
                Thread.sleep(timeout);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
