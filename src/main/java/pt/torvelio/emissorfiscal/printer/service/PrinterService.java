/*
 * Client-side Binder interface for a remote printer service. asInterface returns the service
 * object directly when it lives in the same process; otherwise it wraps the binder in Proxy. Each
 * Proxy method packs its arguments into a Parcel behind the interface token, makes a blocking
 * transact call with a fixed method code, and rethrows any exception the remote side reports. A
 * PrinterCallback passed in is sent as its binder, so the service can call back through
 * PrinterCallback.Stub.
 */
package pt.torvelio.emissorfiscal.printer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PrinterService  extends IInterface {

    void printText(String text, PrinterCallback callback) throws RemoteException;

    void registerCallback(PrinterCallback callback) throws RemoteException;

    void sendBytes(byte[] bytes, PrinterCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements PrinterService {

        public static PrinterService asInterface(IBinder iBinder) {
            if ((iBinder == null)) {
                return null;
            }
            // A non-null result means the implementation is in this process and no marshalling is
            // needed.
            IInterface localInterface = iBinder.queryLocalInterface("com.xcheng.printerservice.IPrinterService");
            if (localInterface != null && localInterface instanceof PrinterService) {
                return (PrinterService) localInterface;
            }
            // A different process: every call is marshalled through the binder.
            return new Stub.Proxy(iBinder);
        }

        public static class Proxy implements PrinterService {

            private IBinder remote;

            Proxy(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public void printText(String text, PrinterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must equal the service's descriptor, or the remote side rejects
                    // the call.
                    data.writeInterfaceToken("com.xcheng.printerservice.IPrinterService");
                    data.writeString(text);
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder((callback != null) ? callback.asBinder(): null);
                    // Code 7 must match the method numbering on the service side. Flags 0 makes
                    // the call wait for the reply.
                    remote.transact(7, data, reply, 0);
                    // Rethrows any exception the remote method reported in the reply.
                    reply.readException();
                    return;
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(PrinterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xcheng.printerservice.IPrinterService");
                    data.writeStrongBinder((callback != null) ? callback.asBinder(): null);
                    // Code 4 selects the service's callback registration method.
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendBytes(byte[] bytes, PrinterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xcheng.printerservice.IPrinterService");
                    // writeByteArray writes the length followed by the bytes, so the remote side
                    // can read the whole array back.
                    data.writeByteArray(bytes);
                    data.writeStrongBinder((callback != null) ? callback.asBinder(): null);
                    // Code 15 selects the raw byte send method.
                    remote.transact(15, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
