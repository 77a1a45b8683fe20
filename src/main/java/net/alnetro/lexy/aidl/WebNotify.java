/*
 * Binder IPC interface for five web-session callbacks. Stub is the receiving side: asInterface
 * hands back the local object when the binder is in the same process, and otherwise wraps it in
 * Proxy. Proxy is the sending side: each call writes the interface token and its arguments into a
 * Parcel, makes a blocking transact, and rethrows any exception the receiver recorded.
 * Stub.onTransact reads the same fields in the same order and dispatches by code. Both sides must
 * agree on the descriptor string, the argument order and the codes: 1 onMessage, 2 onTimeout, 3
 * onReady, 4 onDisconnect, 5 onStatusChanged.
 */
package net.alnetro.lexy.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WebNotify extends IInterface {

    void onReady() throws RemoteException;

    void onTimeout(long timeout) throws RemoteException;

    void onStatusChanged(String status, int code) throws RemoteException;

    void onMessage(String code, String ref) throws RemoteException;

    void onDisconnect() throws RemoteException;

    public static abstract class Stub extends Binder implements WebNotify {

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface find this object when
            // caller and receiver share a process.
            this.attachInterface(this, "net.alnetro.lexy.aidl.IWebNotify");
        }

        public static WebNotify asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("net.alnetro.lexy.aidl.IWebNotify");
            // When the binder belongs to this process, calls go directly to the object with no
            // parceling; otherwise they go through Proxy.
            return (iin != null && iin instanceof WebNotify) ? (WebNotify) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the same string the proxies write
                // as their token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("net.alnetro.lexy.aidl.IWebNotify");
                    return true;
                }
                case 1: {
                    // enforceInterface checks the token written by writeInterfaceToken; a
                    // mismatched token throws instead of reading arguments.
                    data.enforceInterface("net.alnetro.lexy.aidl.IWebNotify");
                    // Arguments are read in the order Proxy.onMessage writes them: code first,
                    // then ref.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.onMessage(_arg0, _arg1);
                    // Writing no exception lets the caller's readException return normally.
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("net.alnetro.lexy.aidl.IWebNotify");
                    long _arg0 = data.readLong();
                    this.onTimeout(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("net.alnetro.lexy.aidl.IWebNotify");
                    this.onReady();
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("net.alnetro.lexy.aidl.IWebNotify");
                    this.onDisconnect();
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("net.alnetro.lexy.aidl.IWebNotify");
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.onStatusChanged(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above, including unknown ones, fall through to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side stub used when the receiving object lives in another process; it holds only
         * the remote binder.
         */
        private static class Proxy implements WebNotify {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the proxy, so the caller can pass it on or watch
                // it.
                return this.remote;
            }

            @Override
            public void onMessage(String code, String ref) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, so they go back even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("net.alnetro.lexy.aidl.IWebNotify");
                    _data.writeString(code);
                    _data.writeString(ref);
                    // Flags 0 make the call synchronous: the caller blocks until the receiver's
                    // onTransact returns, then readException rethrows anything the receiver
                    // recorded.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTimeout(long timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("net.alnetro.lexy.aidl.IWebNotify");
                    // The timeout is written as a 64-bit long, matching readLong in case 2.
                    _data.writeLong(timeout);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("net.alnetro.lexy.aidl.IWebNotify");
                    // No arguments follow the token; the transaction code alone identifies the
                    // callback.
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDisconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("net.alnetro.lexy.aidl.IWebNotify");
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStatusChanged(String status, int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("net.alnetro.lexy.aidl.IWebNotify");
                    // The status string goes first and the int code second, matching the reads in
                    // case 5.
                    _data.writeString(status);
                    _data.writeInt(code);
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
