/*
 * Tests the binder proxy for an open-ID query service against an in-process Binder. The proxy
 * writes the interface token, then three strings in order, under transaction code 1. It reads back
 * either a string or a rethrown remote exception. asInterface returns null for a null binder and
 * the stub itself when the binder holds it under the matching descriptor. It returns a proxy when
 * the binder has no local interface, or one that is not a stub.
 */
package app.openid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;

import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class OpenIdInterfaceTest {
    /** A remote side that checks the wire format and answers, or reports an error. */
    static class Remote extends Binder {
        /**
         * When set, the reply carries an exception instead of a result.
         */
        boolean fail;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // queryId must use transaction code 1.
            assertEquals(1, code);
            // Throws unless the caller wrote the matching descriptor token first.
            data.enforceInterface("com.heytap.openid.IOpenID");
            // The strings are read in write order, so swapped arguments would show in the joined
            // reply, for example "pkg|sig|OUID".
            String joined = data.readString() + "|" + data.readString() + "|" + data.readString();
            if (fail) {
                // The exception travels in the reply parcel, and the caller sees it rethrown with
                // the same message.
                reply.writeException(new IllegalStateException("denied"));
            } else {
                reply.writeNoException();
                reply.writeString(joined);
            }
            return true;
        }
    }

    @Test
    public void proxyWritesTokenAndStringsInOrder() {
        // This Binder has no attached interface, so asInterface wraps it in a proxy.
        OpenIdInterface.OpenIdStub.OpenIdProxy proxy =
                (OpenIdInterface.OpenIdStub.OpenIdProxy) OpenIdInterface.OpenIdStub.asInterface(new Remote());
        assertEquals("pkg|sig|OUID", proxy.queryId("pkg", "sig", "OUID"));
    }

    @Test
    public void remoteExceptionIsRethrown() {
        Remote remote = new Remote();
        remote.fail = true;
        try {
            ((OpenIdInterface.OpenIdStub.OpenIdProxy) OpenIdInterface.OpenIdStub.asInterface(remote)).queryId("a", "b", "c");
            throw new AssertionError("no exception");
        } catch (IllegalStateException e) {
            assertEquals("denied", e.getMessage());
        }
    }

    @Test
    public void localAndNullBinders() {
        assertNull(OpenIdInterface.OpenIdStub.asInterface(null));
        OpenIdInterface.OpenIdStub local = new OpenIdInterface.OpenIdStub() {
            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        // With the stub attached as its own local interface, asInterface hands back the same
        // object instead of a proxy.
        local.attachInterface(local, "com.heytap.openid.IOpenID");
        assertSame(local, OpenIdInterface.OpenIdStub.asInterface(local));
        Binder other = new Binder();
        // The local interface found under the descriptor is not a stub, so asInterface still wraps
        // the binder in a proxy.
        other.attachInterface(() -> other, "com.heytap.openid.IOpenID");
        assertTrue(OpenIdInterface.OpenIdStub.asInterface(other) instanceof OpenIdInterface.OpenIdStub.OpenIdProxy);
    }
}
