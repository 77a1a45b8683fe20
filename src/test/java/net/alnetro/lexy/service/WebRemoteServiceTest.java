/*
 * Exercises WebRemoteService as a bound AIDL service after login and pairing a simulated BLE
 * purifier. The test binds the service, wraps its binder so every call passes through the
 * generated proxy, registers a WebNotify listener and calls each bridge method. A call's own
 * answer arrives on the AidlCallBack, while device replies and Informs arrive as pushes on the
 * listener, so each check reads the callback queue first and then searches the pushes.
 * Unregistering the listener last must stop further pushes.
 */
package net.alnetro.lexy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.aidl.AidlCallBack;
import net.alnetro.lexy.aidl.WebAidlInterface;
import net.alnetro.lexy.aidl.WebNotify;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J56: the device page's bridge, bound by another component; each of its methods answers. */
@RunWith(RobolectricTestRunner.class)
public class WebRemoteServiceTest {
    /**
     * Used both as the simulated purifier's address and as the lid of the BLE calls, so the BLE
     * push is matched against this same string.
     */
    private static final String BLE = "C4:BE:84:00:10:56";
    private final Application app = Host.app();

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The binder as another process sees it: calls go through the proxy's transactions. */
    private static IBinder remote(final IBinder local) {
        // queryLocalInterface returning null makes Stub.asInterface build the proxy instead of
        // handing back the local object, so arguments and callbacks are written to and read from
        // Parcels as across processes; onTransact forwards each parcel to the real binder.
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    /** A caller's callback: "message" or "code message" per answer. */
    private static class Answers extends AidlCallBack.Stub {
        final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

        public void onMessage(String response) {
            // String.valueOf turns a null response into the text "null", which is why several
            // checks compare with "null".
            got.add(String.valueOf(response));
        }

        public void onResult(int code, String message) {
            got.add(code + " " + message);
        }

        String next() throws InterruptedException {
            // Returns null after 10 seconds without an answer, so a missing callback fails the
            // assertion instead of blocking the test.
            return got.poll(10, TimeUnit.SECONDS);
        }
    }

    /** The next push from the device holding the text (devices also push their readings now and then). */
    private static String next(BlockingQueue<String[]> pushed, String lid, String part) throws InterruptedException {
        // Skips pushes from other devices and pushes without the text, such as periodic readings;
        // the loop ends only when no push arrives for 10 seconds.
        for (String[] push; (push = pushed.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (push[0].equals(lid) && push[1].contains(part)) {
                return push[1];
            }
        }
        throw new AssertionError("nothing from " + lid);
    }

    @Test
    public void eachMethodAnswersABoundCaller() throws Exception {
        Cloud cloud = Cloud.current();
        Host.blePurifier(BLE, "KJ105-A");
        // the app's start and login; a BLE purifier added on the pairing screen
        Host.home();
        Host.pairBle("KJ105-A");
        // The paired purifier must be in the roster before the bridge is used, since the BLE call
        // addresses it by this lid.
        Host.waitFor(() -> DaoFactory.getRosterDao().findByLid(BLE) != null);

        final BlockingQueue<IBinder> bound = new LinkedBlockingQueue<IBinder>();
        app.bindService(new Intent(app, WebRemoteService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(binder);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Running the main looper delivers onServiceConnected, so the binder is already in the
        // queue when poll reads it.
        shadowOf(Looper.getMainLooper()).idle();
        WebAidlInterface bridge = WebAidlInterface.Stub.asInterface(remote(bound.poll()));

        final BlockingQueue<String[]> pushed = new LinkedBlockingQueue<String[]>();
        WebNotify page = new WebNotify.Stub() {
            public void onMessage(String lid, String xml) {
                pushed.add(new String[]{lid, xml});
            }

            public void onTimeout(long skinId) {
            }

            public void onReady() {
            }

            public void onStatusChanged(String lid, int status) {
            }

            public void onDisconnect() {
            }
        };
        bridge.registerWebListener(page);
        // getWebData returns the connection manager's current token.
        assertEquals(ManagerFactory.getConnectionManager().getToken(), bridge.getWebData());

        // a request to the device over XMPP, its answer to the page
        Answers answers = new Answers();
        String lid = cloud.purifier.jid;
        String get = "<GetParameterValues><ParameterNames><string>D.AP.Power</string></ParameterNames></GetParameterValues>";
        bridge.sendCwmprpcIQWithXmpp(lid, 0, get, answers);
        // The call's callback only acknowledges with a null message; the device's
        // GetParameterValuesResponse arrives separately as a push for the same lid.
        assertEquals("null", answers.next());
        assertTrue(next(pushed, lid, "GetParameterValuesResponse").contains("D.AP.Power"));
        // over BLE: the device's Inform comes back
        bridge.sendCwmprpcIQWithBle(BLE, 1, "<SetParameterValues><ParameterList><ParameterValueStruct><Name>D.AP.Power</Name>"
                + "<Value>1</Value></ParameterValueStruct></ParameterList></SetParameterValues>", answers);
        assertEquals("null", answers.next());
        // Over BLE the device replies with an Inform, which must carry the value just set.
        assertTrue(next(pushed, BLE, "<Inform>").contains("<Value>1</Value>"));

        bridge.bindBarcode(lid, "6901234567892", 1, answers);
        assertEquals("null", answers.next());
        // The barcode is stored in the cloud's store under the device lid, and queryBarcode reads
        // it back through the callback.
        assertEquals("6901234567892", cloud.store.barcodes.get(lid));
        bridge.queryBarcode(lid, answers);
        assertEquals("6901234567892", answers.next());
        // the device's firmware against the cloud's list; a device without slaves says so
        bridge.checkFirmwareUpdate(lid, false, 4037, answers);
        assertTrue(answers.next().contains("/files/firmware/4037-"));
        bridge.checkSlaveFirmwareUpdate(lid, answers);
        // A device without slaves gives code -1010, and onResult's text starts with that code.
        assertTrue(answers.next().startsWith("-1010 "));
        // the built-in skin has a newer version in the cloud
        bridge.checkSkinUpdate(0, 4037, answers);
        assertEquals("null", answers.next());

        // a page that has gone gets nothing more
        bridge.unregisterWebListener(page);
        // Emptied after unregistering, so only pushes arriving from now on are checked.
        pushed.clear();
        bridge.sendCwmprpcIQWithXmpp(lid, 0, get, answers);
        assertEquals("null", answers.next());
        // An absence cannot be waited for, so the test allows a second for a push to arrive; other
        // pushes may still come, but no GetParameterValuesResponse may.
        Thread.sleep(1000);
        for (String[] left : pushed) {
            assertFalse(left[1].contains("GetParameterValuesResponse"));
        }
    }
}
