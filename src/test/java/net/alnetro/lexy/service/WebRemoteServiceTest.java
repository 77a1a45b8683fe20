package net.alnetro.lexy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.aidl.AidlCallBack;
import net.alnetro.lexy.aidl.WebAidlInterface;
import net.alnetro.lexy.aidl.WebNotify;
import net.alnetro.lexy.bean.User;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.manager.PresenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The device page's bridge: a request through the binder reaches the device, its answer comes back to the page's listener. */
@RunWith(RobolectricTestRunner.class)
public class WebRemoteServiceTest {
    private ServiceController<WebRemoteService> service;

    @After
    public void tearDown() {
        service.destroy();
        ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
    }

    @Test
    public void requestGoesToTheDeviceAndItsAnswerToTheListener() throws Exception {
        Cloud cloud = Cloud.current();
        ManagerFactory.getConnectionManager().login(Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD);
        User user = new User(Cloud.DEMO_MOBILE, ManagerFactory.getRosterManager().getLID(), cloud.demo.uid);
        user.userBareAddress = user.JID.replaceAll("/.*", "");
        LinkusApplication.setCurrentUser(user);
        String lid = cloud.purifier.jid;
        for (int i = 0; i < 50 && !PresenceManager.isAvailable(ManagerFactory.getRosterManager().getRosterItem(lid)); i++) {
            Thread.sleep(100);
        }

        service = Robolectric.buildService(WebRemoteService.class).create();
        WebAidlInterface remote = WebAidlInterface.Stub.asInterface(service.get().onBind(new Intent()));
        final BlockingQueue<String[]> pushed = new LinkedBlockingQueue<String[]>();
        remote.registerWebListener(new WebNotify.Stub() {
            public void onMessage(String code, String ref) {
                pushed.add(new String[]{code, ref});
            }

            public void onTimeout(long timeout) {
            }

            public void onReady() {
            }

            public void onStatusChanged(String status, int code) {
            }

            public void onDisconnect() {
            }
        });
        final String[] result = new String[1];
        remote.sendCwmprpcIQWithXmpp(lid, 0,
                "<GetParameterValues><ParameterNames><string>D.AP.Power</string></ParameterNames></GetParameterValues>",
                new AidlCallBack.Stub() {
                    public void onMessage(String response) {
                        result[0] = "sent";
                    }

                    public void onResult(int code, String message) {
                        result[0] = code + " " + message;
                    }
                });
        assertEquals("sent", result[0]);

        String[] answer = pushed.poll(10, TimeUnit.SECONDS);
        assertNotNull(answer);
        assertEquals(lid, answer[0]);
        assertTrue(answer[1], answer[1].contains("GetParameterValuesResponse") && answer[1].contains("D.AP.Power"));
    }
}
