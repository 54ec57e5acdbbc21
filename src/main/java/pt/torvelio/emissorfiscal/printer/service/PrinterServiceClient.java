/*
 * Binds by action to a printer service in another package and forwards byte arrays to it over a
 * binder interface. connect starts an asynchronous bind. When the bind completes, the stub is
 * stored and the listener is told, and only after that can init register the status callback and
 * sendBytes reach the printer. The same callback object logs the status, progress and completion
 * of every send, tagged with printerName.
 */
package pt.torvelio.emissorfiscal.printer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import pt.torvelio.emissorfiscal.Logger;

/**
 * Binds to the built-in printer service of com.xcheng.printerservice and sends it bytes.
 */
public class PrinterServiceClient {
    private static final String PACKAGE = "com.xcheng.printerservice";
    private static final String ACTION = "com.xcheng.printerservice.IPrinterService";

    public interface ConnectionListener {
        void onConnected();
    }

    private final Context context;
    private final ConnectionListener listener;
    /**
     * volatile so sendBytes sees the value the ServiceConnection last set; a disconnect sets it
     * back to null.
     */
    private volatile PrinterService service;
    private String printerName = PACKAGE;

    private final PrinterCallback callback = new PrinterCallback.Stub() {
        @Override
        public void onStatus(int status, String message) {
            Logger.log(context, String.format("%s status %d: %s", printerName, status, message));
        }

        @Override
        public void onProgress(long value, long currentStatus) {
            Logger.log(context, String.format("%s progress %d (%d)", printerName, value, currentStatus));
        }

        @Override
        public void onComplete() {
            Logger.log(context, String.format("%s print complete.", printerName));
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = PrinterService.Stub.asInterface(binder);
            // The listener runs after service is set, so it can call init or sendBytes straight
            // away.
            listener.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public PrinterServiceClient(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void connect() {
        // setPackage makes the intent explicit, which bindService requires for an intent that
        // names only an action.
        Intent intent = new Intent(ACTION).setPackage(PACKAGE);

        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Logger.log(context, String.format("%s could not be bound.", printerName));
        }
    }

    public void init() {
        try {
            // Precondition: onConnected has already run, since service is null before that.
            service.registerCallback(callback);
        } catch (RemoteException e) {
            Logger.logError(context, "PrinterServiceClient", e.getMessage(), e.getStackTrace());
        }
    }

    public void sendBytes(byte[] bytes) {
        // Reading the field once means a disconnect between the check and the call cannot turn
        // into a null dereference.
        PrinterService current = service;

        if (current == null) {
            Logger.log(context, String.format("%s is not connected. Nothing sent.", printerName));

            return;
        }

        try {
            current.sendBytes(bytes, callback);
        } catch (RemoteException e) {
            Logger.logError(context, "PrinterServiceClient", e.getMessage(), e.getStackTrace());
        }
    }

    public void setPrinterName(String name) {
        printerName = name;
    }
}
