/*
 * Binder interface that lets the remote side call back into the caller of a WebAidlInterface
 * method. The receiving side extends Stub and passes it along as a binder. asInterface gives the
 * sender either that same object, when it lives in the same process, or a Proxy that writes the
 * arguments into a Parcel and sends them through the shared WebAidlInterface.Stub.transact helper.
 * Stub.onTransact must read the fields in the same order the Proxy writes them.
 */
package net.alnetro.lexy.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback for one WebAidlInterface call: onMessage (code 1) reports success with an
 * optional payload, onResult (code 2) reports a failure code and message.
 */
public interface AidlCallBack extends IInterface {

    /**
     * Written as the interface token by the Proxy and checked by enforceInterface in onTransact,
     * so both sides must use the same string.
     */
    String DESCRIPTOR = "net.alnetro.lexy.aidl.AidlCallBack";

    void onMessage(String response) throws RemoteException;

    void onResult(int code, String message) throws RemoteException;

    public static abstract class Stub extends Binder implements AidlCallBack {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, so callers in
            // the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static AidlCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Within one process the object is returned as it is and calls are plain Java calls;
            // across processes they go through Proxy.
            return (iin != null && iin instanceof AidlCallBack) ? (AidlCallBack) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    this.onMessage(data.readString());
                    reply.writeNoException();
                    return true;
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.onResult(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements AidlCallBack {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onMessage(String response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(response);
                // The call is two-way and blocks until the other side's onTransact has run; that
                // reply holds only the exception header, so transact returns null and the result
                // is dropped.
                WebAidlInterface.Stub.transact(remote, 1, _data);
            }

            @Override
            public void onResult(int code, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(code);
                _data.writeString(message);
                WebAidlInterface.Stub.transact(remote, 2, _data);
            }
        }
    }
}
