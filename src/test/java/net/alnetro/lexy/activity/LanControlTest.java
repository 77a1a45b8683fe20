package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import net.alnetro.lexy.bean.DeviceInfoDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.service.WebRemoteService;
import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J13: a device cut off from the cloud but on the home LAN shows as local and is read and set over UPnP. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LanControlTest {
    private static final String POWER_OFF = "<SetParameterValues><ParameterList><ParameterValueStruct><Name>D.RC.Power</Name>"
            + "<Value>0</Value></ParameterValueStruct></ParameterList></SetParameterValues>";

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void aDeviceOffTheCloudIsReadAndSetOnTheLan() throws Exception {
        Cloud cloud = Cloud.current();
        String lid = cloud.robot.jid;
        final ListView list = (ListView) Host.home().findViewById(R.id.devices_list);
        Host.waitFor(() -> badge(list, lid, R.id.item_online));
        cloud.cutFromCloud(cloud.robot);
        Host.waitFor(() -> badge(list, lid, R.id.item_local));

        // the device page's bridge
        WebAidlInterface bridge = WebAidlInterface.Stub.asInterface(Host.service(WebRemoteService.class).onBind(new Intent()));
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
        // the LAN path needs the device's id and password, which its QR code gives
        assertEquals("-1019", send(bridge, lid, 1, POWER_OFF));
        DeviceQrInfo qr = new DeviceQrInfo();
        qr.LID = lid;
        qr.devicetype = cloud.robot.type;
        qr.deviceid = cloud.robot.deviceid;
        qr.password = cloud.robot.password;
        DeviceInfoDB info = new DeviceInfoDB(lid);
        info.setDeviceQrInfo(qr);
        DaoFactory.getDeviceDao().save(info);

        assertEquals("sent", send(bridge, lid, 1, POWER_OFF));
        assertTrue(next(answers, "<SetParameterValuesResponse>").startsWith(lid + " <query xmlns=\"jabber:iq:cwmprpc\"><SetParameterValuesResponse><Status>0<"));
        assertEquals("0", cloud.robot.get("D.RC.Power"));
        assertEquals("sent", send(bridge, lid, 0,
                "<GetParameterValues><ParameterNames><string>D.RC.Power</string></ParameterNames></GetParameterValues>"));
        assertTrue(next(answers, "<GetParameterValuesResponse>").contains("<Name>D.RC.Power</Name><Value>0</Value>"));
    }

    /** The next message to the page that holds the text (the device's Informs of its changes come too, before or after). */
    private static String next(BlockingQueue<String> answers, String part) throws InterruptedException {
        for (String answer; (answer = answers.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (answer.contains(part)) {
                return answer;
            }
        }
        throw new AssertionError("no " + part);
    }

    private static boolean badge(ListView list, String lid, int id) {
        View row = DevicesTabTest.row(list, lid);
        return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** "sent" once the request is on its way, else the error code the bridge answers. */
    private static String send(WebAidlInterface bridge, String lid, int method, String query) throws Exception {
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
