/*
 * Checks that devices cut from the cloud are still reached over the home LAN through the device
 * page's AIDL bridge. The robot's settings are opened first so the app stores its device id; after
 * both devices are cut, the test binds WebRemoteService, registers a listener that queues each
 * message as "jid payload", and sends CWMP requests with send. Only the robot, whose key the app
 * holds, is subscribed and answers; a power change made at the device and its alarm then arrive as
 * a message, a notification and an alarm row.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.aidl.AidlCallBack;
import net.alnetro.lexy.aidl.WebAidlInterface;
import net.alnetro.lexy.aidl.WebNotify;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.service.WebRemoteService;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J13, J45: a device cut off from the cloud but on the home LAN shows as local, is read and set over UPnP, and its changes and alarms are heard there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LanControlTest {
    /**
     * Sets D.RC.Power to 0; the test reuses it with the value swapped to 1 to act at the device
     * itself.
     */
    private static final String POWER_OFF = "<SetParameterValues><ParameterList><ParameterValueStruct><Name>D.RC.Power</Name>"
            + "<Value>0</Value></ParameterValueStruct></ParameterList></SetParameterValues>";

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void aDeviceOffTheCloudIsReadSetAndHeardOnTheLan() throws Exception {
        Cloud cloud = Cloud.current();
        String lid = cloud.robot.jid, other = cloud.purifier.jid;
        final ListView list = (ListView) Host.home().findViewById(R.id.devices_list);
        // its settings opened once while online: the app keeps its key (id and password, from its QR code)
        Host.openSettings(lid);
        // Waits until the stored device row has a deviceid, the part of the key the LAN path
        // needs.
        Host.waitFor(() -> DaoFactory.getDeviceDao().getDevice(lid) != null && DaoFactory.getDeviceDao().getDevice(lid).deviceid != null);
        Host.backTo(HomeTabActivity.class);
        cloud.cutFromCloud(cloud.robot);
        cloud.cutFromCloud(cloud.purifier);
        // The item_local badge on both rows shows the app has taken both devices as local.
        Host.waitFor(() -> badge(list, lid, R.id.item_local) && badge(list, other, R.id.item_local));

        // the device page's bridge
        WebAidlInterface bridge = WebAidlInterface.Stub.asInterface(Host.service(WebRemoteService.class).onBind(new Intent()));
        // A blocking queue lets next wait for a message and skip those that do not match.
        final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        bridge.registerWebListener(new WebNotify.Stub() {
            public void onMessage(String code, String ref) {
                answers.add(code + " " + ref);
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
        // the LAN path needs the device's key: the one whose key the app does not hold is refused
        assertEquals("-1019", send(bridge, other, 1, POWER_OFF));

        // announcing itself on the LAN, the device is subscribed to with its key; the other is not
        Host.waitFor(() -> ManagerFactory.getDeviceManager().isLocalDeviceSubscribed(lid));
        // Checked once the robot is subscribed, so the purifier has had the same chance.
        assertFalse(ManagerFactory.getDeviceManager().isLocalDeviceSubscribed(other));

        // Method 1 is used for sets and 0 for gets; the answer is the robot's jid, a space, then
        // the RPC response with Status 0.
        assertEquals("sent", send(bridge, lid, 1, POWER_OFF));
        assertTrue(next(answers, "<SetParameterValuesResponse>").startsWith(lid + " <query xmlns=\"jabber:iq:cwmprpc\"><SetParameterValuesResponse><Status>0<"));
        // The robot's own value is now 0, so the set reached the device.
        assertEquals("0", cloud.robot.get("D.RC.Power"));
        assertEquals("sent", send(bridge, lid, 0,
                "<GetParameterValues><ParameterNames><string>D.RC.Power</string></ParameterNames></GetParameterValues>"));
        assertTrue(next(answers, "<GetParameterValuesResponse>").contains("<Name>D.RC.Power</Name><Value>0</Value>"));

        // switched on at the device, then an alarm: both are heard over the LAN
        cloud.robot.rpc(POWER_OFF.replace("<Value>0<", "<Value>1<"));
        // The change made at the device comes to the page prefixed with the robot's jid.
        assertTrue(next(answers, "<Name>D.RC.Power</Name><Value>1</Value>").startsWith(lid + " "));
        cloud.robot.alarm("尘盒已满");
        // One notification titled with the robot's name; its text is the alarm's, and the alarm
        // DAO's newest row belongs to the robot.
        Host.waitFor(() -> Host.notifications("扫地机器人").size() == 1);
        assertEquals("尘盒已满", Host.notifications("扫地机器人").get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(lid, DaoFactory.getAlarmDao().getAlarmPage(0, 10).get(0).device_jid);
    }

    /** The next message to the page that holds the text (the device's Informs of its changes come too, before or after). */
    private static String next(BlockingQueue<String> answers, String part) throws InterruptedException {
        // Each poll waits up to 10 s and a null ends the loop; messages without the text are
        // dropped, so a later call never sees them.
        for (String answer; (answer = answers.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (answer.contains(part)) {
                return answer;
            }
        }
        throw new AssertionError("no " + part);
    }

    private static boolean badge(ListView list, String lid, int id) {
        View row = DevicesTabTest.row(list, lid);
        // A null row means the device is not listed yet, which counts as no badge.
        return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** "sent" once the request is on its way, else the error code the bridge answers. */
    private static String send(WebAidlInterface bridge, String lid, int method, String query) throws Exception {
        // One-element array because the anonymous callback cannot assign a local; it is read as
        // soon as the call returns, so it is null if the bridge has called neither method by then.
        final String[] result = new String[1];
        bridge.sendCwmprpcIQWithXmpp(lid, method, query, new AidlCallBack.Stub() {
            public void onMessage(String response) {
                result[0] = "sent";
            }

            public void onResult(int code, String message) {
                result[0] = String.valueOf(code);
            }
        });
        return result[0];
    }
}
