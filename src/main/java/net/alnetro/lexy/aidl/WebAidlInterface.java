/*
 * Binder contract through which a client asks WebRemoteService for its web data, sends device
 * queries over XMPP or BLE, queries and binds barcodes, checks for firmware and skin updates, and
 * registers WebNotify listeners. Every method except getWebData returns nothing itself and takes
 * an AidlCallBack, which is sent as a binder. Stub unpacks incoming transactions and calls the
 * implementation. Proxy packs calls for a remote binder. Both go through one static transact
 * helper, which AidlCallBack's Proxy also uses.
 */
package net.alnetro.lexy.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of WebRemoteService. Each method has a fixed transaction code, its position
 * below (getWebData 1 ... unregisterWebListener 10), so Stub and Proxy must be changed together.
 */
public interface WebAidlInterface extends IInterface {

    /**
     * The token at the start of every request; enforceInterface rejects a parcel that carries a
     * different one.
     */
    String DESCRIPTOR = "net.alnetro.lexy.aidl.WebAidlInterface";

    /**
     * The only method whose result travels back in the reply parcel.
     */
    String getWebData() throws RemoteException;

    void sendCwmprpcIQWithXmpp(String deviceId, int method, String query, AidlCallBack callback) throws RemoteException;

    void sendCwmprpcIQWithBle(String deviceId, int method, String query, AidlCallBack callback) throws RemoteException;

    void queryBarcode(String bindingDeviceId, AidlCallBack callback) throws RemoteException;

    void bindBarcode(String bindingDeviceId, String barcode, int channelId, AidlCallBack callback) throws RemoteException;

    void checkFirmwareUpdate(String deviceId, boolean useLocal, int deviceType, AidlCallBack callback) throws RemoteException;

    void checkSlaveFirmwareUpdate(String deviceId, AidlCallBack callback) throws RemoteException;

    void checkSkinUpdate(long skinId, int deviceType, AidlCallBack callback) throws RemoteException;

    void registerWebListener(WebNotify listener) throws RemoteException;

    void unregisterWebListener(WebNotify listener) throws RemoteException;

    public static abstract class Stub extends Binder implements WebAidlInterface {

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static WebAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same rule as AidlCallBack.Stub.asInterface: the local implementation within one
            // process, a Proxy otherwise.
            return (iin != null && iin instanceof WebAidlInterface) ? (WebAidlInterface) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Blocking two-way call used by the proxies of this package: sends data, rethrows an
         * exception the remote side wrote, recycles both parcels and returns the string reply, if
         * any.
         */
        static String transact(IBinder remote, int code, Parcel data) throws RemoteException {
            // A fresh reply parcel for each call; flags 0 make the call two-way, so it waits for
            // the remote onTransact to finish.
            Parcel reply = Parcel.obtain();
            try {
                remote.transact(code, data, reply, 0);
                reply.readException();
                // Void methods leave nothing after the exception header, which gives null;
                // getWebData's string, even a null one, is written, so it is read.
                return reply.dataAvail() > 0 ? reply.readString() : null;
            } finally {
                // Recycled in finally, so both pooled parcels are returned even when transact or
                // readException throws; callers must not use data afterwards.
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 10 go to Binder's default handling before enforceInterface, so
            // they are never checked against this descriptor.
            if (code < 1 || code > 10) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checked once for all ten codes; a parcel with a different descriptor makes it throw
            // a SecurityException.
            data.enforceInterface(DESCRIPTOR);
            String result = null;
            // Arguments are read in the order the Proxy writes them.
            switch (code) {
                case 1:
                    result = this.getWebData();
                    break;
                case 2:
                    // A null callback binder arrives as a null AidlCallBack, because
                    // asInterface(null) returns null.
                    this.sendCwmprpcIQWithXmpp(data.readString(), data.readInt(), data.readString(),
                            AidlCallBack.Stub.asInterface(data.readStrongBinder()));
                    break;
                case 3:
                    this.sendCwmprpcIQWithBle(data.readString(), data.readInt(), data.readString(),
                            AidlCallBack.Stub.asInterface(data.readStrongBinder()));
                    break;
                case 4:
                    this.queryBarcode(data.readString(), AidlCallBack.Stub.asInterface(data.readStrongBinder()));
                    break;
                case 5:
                    this.bindBarcode(data.readString(), data.readString(), data.readInt(),
                            AidlCallBack.Stub.asInterface(data.readStrongBinder()));
                    break;
                case 6:
                    // The boolean crosses as an int, and any nonzero value reads as true.
                    this.checkFirmwareUpdate(data.readString(), data.readInt() != 0, data.readInt(),
                            AidlCallBack.Stub.asInterface(data.readStrongBinder()));
                    break;
                case 7:
                    this.checkSlaveFirmwareUpdate(data.readString(), AidlCallBack.Stub.asInterface(data.readStrongBinder()));
                    break;
                case 8:
                    // readLong matches the Proxy's writeLong; reading a different width would
                    // shift every field after it.
                    this.checkSkinUpdate(data.readLong(), data.readInt(), AidlCallBack.Stub.asInterface(data.readStrongBinder()));
                    break;
                case 9:
                    this.registerWebListener(WebNotify.Stub.asInterface(data.readStrongBinder()));
                    break;
                case 10:
                    this.unregisterWebListener(WebNotify.Stub.asInterface(data.readStrongBinder()));
                    break;
            }
            // A normal return always writes the exception header; only code 1 adds a payload after
            // it.
            reply.writeNoException();
            if (code == 1) {
                reply.writeString(result);
            }
            return true;
        }

        private static class Proxy implements WebAidlInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                // Every request begins with the descriptor token that onTransact checks.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static IBinder binderOf(IInterface callback) {
                // A null callback or listener is sent as a null binder instead of failing here.
                return callback != null ? callback.asBinder() : null;
            }

            @Override
            public String getWebData() throws RemoteException {
                return transact(remote, 1, obtain());
            }

            @Override
            public void sendCwmprpcIQWithXmpp(String deviceId, int method, String query, AidlCallBack callback) throws RemoteException {
                // XMPP and BLE share one body, and only the code differs: 2 here, 3 for BLE.
                sendCwmprpcIQ(2, deviceId, method, query, callback);
            }

            @Override
            public void sendCwmprpcIQWithBle(String deviceId, int method, String query, AidlCallBack callback) throws RemoteException {
                sendCwmprpcIQ(3, deviceId, method, query, callback);
            }

            private void sendCwmprpcIQ(int code, String deviceId, int method, String query, AidlCallBack callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(deviceId);
                data.writeInt(method);
                data.writeString(query);
                // The callback goes last, matching the read order for codes 2 and 3 in onTransact.
                data.writeStrongBinder(binderOf(callback));
                transact(remote, code, data);
            }

            @Override
            public void queryBarcode(String bindingDeviceId, AidlCallBack callback) throws RemoteException {
                // Codes 4 and 7 share one layout: the device id, then the callback binder.
                sendDeviceId(4, bindingDeviceId, callback);
            }

            @Override
            public void bindBarcode(String bindingDeviceId, String barcode, int channelId, AidlCallBack callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(bindingDeviceId);
                data.writeString(barcode);
                data.writeInt(channelId);
                data.writeStrongBinder(binderOf(callback));
                transact(remote, 5, data);
            }

            @Override
            public void checkFirmwareUpdate(String deviceId, boolean useLocal, int deviceType, AidlCallBack callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(deviceId);
                // true is sent as 1 and false as 0, and the != 0 test in onTransact decodes it.
                data.writeInt(useLocal ? 1 : 0);
                data.writeInt(deviceType);
                data.writeStrongBinder(binderOf(callback));
                transact(remote, 6, data);
            }

            @Override
            public void checkSlaveFirmwareUpdate(String deviceId, AidlCallBack callback) throws RemoteException {
                sendDeviceId(7, deviceId, callback);
            }

            private void sendDeviceId(int code, String deviceId, AidlCallBack callback) throws RemoteException {
                Parcel data = obtain();
                data.writeString(deviceId);
                data.writeStrongBinder(binderOf(callback));
                transact(remote, code, data);
            }

            @Override
            public void checkSkinUpdate(long skinId, int deviceType, AidlCallBack callback) throws RemoteException {
                Parcel data = obtain();
                // The long id goes first, then the type, then the callback, in the order case 8
                // reads them.
                data.writeLong(skinId);
                data.writeInt(deviceType);
                data.writeStrongBinder(binderOf(callback));
                transact(remote, 8, data);
            }

            @Override
            public void registerWebListener(WebNotify listener) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(binderOf(listener));
                transact(remote, 9, data);
            }

            @Override
            public void unregisterWebListener(WebNotify listener) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(binderOf(listener));
                transact(remote, 10, data);
            }
        }
    }
}
