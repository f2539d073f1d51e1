/*
 * Binder client for a remote ID service, identified by the descriptor string used in both places
 * below. asInterface hands back the local implementation when the binder lives in this process.
 * Otherwise it wraps the binder in OpenIdProxy, which sends queryId as transaction code 1 with
 * three strings and reads one string from the reply.
 */
package app.openid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import lombok.SneakyThrows;

public interface OpenIdInterface extends IInterface {

    public static abstract class OpenIdStub extends Binder implements OpenIdInterface {
        public static OpenIdInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface is non-null only for a Binder in the same process that was
            // registered under this descriptor.
            IInterface localInterface = binder.queryLocalInterface("com.heytap.openid.IOpenID");
            if (localInterface == null || !(localInterface instanceof OpenIdInterface)) {
                return new OpenIdProxy(binder);
            }
            return (OpenIdInterface) localInterface;
        }

        public static class OpenIdProxy implements OpenIdInterface {
            public IBinder remote;

            public OpenIdProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * SneakyThrows lets the RemoteException from transact escape without being declared.
             */
            @SneakyThrows
            public String queryId(String first, String second, String third) {
                // Both parcels come from a shared pool, and the finally block returns them even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first and match the descriptor, because the receiving
                    // side checks it before reading the three strings in this order.
                    data.writeInterfaceToken("com.heytap.openid.IOpenID");
                    data.writeString(first);
                    data.writeString(second);
                    data.writeString(third);
                    // Flag 0 makes the call synchronous, so the reply has been filled when
                    // transact returns.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception that the remote side wrote into the reply, before the
                    // result string is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
