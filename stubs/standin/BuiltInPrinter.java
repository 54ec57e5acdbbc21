/*
 * install binds the service intent to one Binder. Code 4 keeps the callback. Codes 7 and 15 append
 * text as UTF-8, or raw bytes, to output, then send one-way transaction 3 to the callback.
 */
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the built-in printer service of com.xcheng.printerservice (a POS terminal's system
 * service, not rebuilt). It reads the transactions that PrinterService.Proxy sends, appends what it
 * gets to a file and answers the registered callback with onComplete.
 */
public class BuiltInPrinter extends Binder {
    private static final String DESCRIPTOR = "com.xcheng.printerservice.IPrinterService";
    private static final String CALLBACK_DESCRIPTOR = "com.xcheng.printerservice.IPrinterCallback";

    public static File output;
    private IBinder callback;

    public static void install(Application application, File file) {
        output = file;

        Intent intent = new Intent(DESCRIPTOR).setPackage("com.xcheng.printerservice");

        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService"), new BuiltInPrinter());
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        byte[] printed;

        switch (code) {
            case 4:
                data.enforceInterface(DESCRIPTOR);
                callback = data.readStrongBinder();
                reply.writeNoException();
                return true;
            case 7:
                data.enforceInterface(DESCRIPTOR);
                printed = data.readString().getBytes(StandardCharsets.UTF_8);
                break;
            case 15:
                data.enforceInterface(DESCRIPTOR);
                printed = data.createByteArray();
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }

        data.readStrongBinder();

        try (FileOutputStream stream = new FileOutputStream(output, true)) {
            stream.write(printed);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }

        reply.writeNoException();

        if (callback != null) {
            Parcel complete = Parcel.obtain();

            complete.writeInterfaceToken(CALLBACK_DESCRIPTOR);
            callback.transact(3, complete, null, IBinder.FLAG_ONEWAY);
            complete.recycle();
        }

        return true;
    }
}
