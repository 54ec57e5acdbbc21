/*
 * Defines the callback that a remote printer service calls with status, progress and completion
 * events. Stub receives each Binder transaction, checks the interface token, reads the arguments
 * in the order they were written, and calls the matching abstract method that the app implements.
 */
package pt.torvelio.emissorfiscal.printer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PrinterCallback extends IInterface {
    void onStatus(int status, String message);
    void onProgress(long value, long currentStatus);
    void onComplete();

    public static abstract class Stub extends Binder implements PrinterCallback {

        /**
         * The remote sender must write exactly this token, or enforceInterface rejects the call.
         */
        private final static String DESCRIPTOR = "com.xcheng.printerservice.IPrinterCallback";
        /**
         * These codes must match the numbering the sending process uses for each method.
         */
        static final int TRANSACTION_onStatus = 1;
        static final int TRANSACTION_onProgress = 2;
        static final int TRANSACTION_onComplete = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onStatus: {
                    // Arguments are read in the same order the sender wrote them: an int then a
                    // string.
                    data.enforceInterface(DESCRIPTOR);
                    int status = data.readInt();
                    String msg = data.readString();
                    onStatus(status, msg);
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    long value = data.readLong();
                    long currentStatus = data.readLong();
                    onProgress(value, currentStatus);
                    return true;
                }
                case TRANSACTION_onComplete: {
                    data.enforceInterface(DESCRIPTOR);
                    onComplete();
                    return true;
                }
                // Answers the standard Binder query for the interface name with the descriptor.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

    }

}
