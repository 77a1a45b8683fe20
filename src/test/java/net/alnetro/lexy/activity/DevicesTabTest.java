/*
 * Checks the Devices tab of the home screen at a fixed 360x800 dp size. Rows must show each
 * device's name, online mark and state, follow the state pushed by a device, and replace the
 * placeholder icon with the type's icon. A row must open its device page, and the tab must show an
 * offline tip once the cloud drops its sessions. The helpers row and status read a device's row on
 * screen and return null or an empty string while it is not laid out or its status is hidden, so
 * they can be polled inside Host.waitFor.
 */
package net.alnetro.lexy.activity;

import static net.alnetro.lexy.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J10: the Devices tab lists the account's devices with their state, follows their pushes and the connection, and opens a device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DevicesTabTest {

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void devicesShowTheirStateFollowPushesAndOpenTheirPage() throws Exception {
        Cloud cloud = Cloud.current();
        final HomeTabActivity home = Host.home();
        final ListView list = (ListView) home.findViewById(R.id.devices_list);
        Host.waitFor(() -> status(row(list, cloud.robot.jid)).equals("充电完成")
                && status(row(list, cloud.purifier.jid)).equals(string(R.string.standby)));
        assertEquals("客厅净化器", ((TextView) row(list, cloud.purifier.jid).findViewById(R.id.item_name)).getText().toString());
        assertEquals(View.VISIBLE, row(list, cloud.purifier.jid).findViewById(R.id.item_online).getVisibility());

        // switched on at the device: its Inform reaches the row (the start asks each device's values twice,
        // and an answer read before the switch may come in after the Inform: then it is switched again)
        final long[] told = {0};
        // Switches the device at most once every three seconds. The first round sends power 1
        // only, and later rounds send 0 then 1, so a late answer that overwrote the state is
        // followed by a fresh switch. The wait ends once the row shows the working text.
        Host.waitFor(() -> {
            if (System.currentTimeMillis() - told[0] > 3000) {
                for (int power = told[0] == 0 ? 1 : 0; power <= 1; power++) {
                    cloud.purifier.rpc("<SetParameterValues><ParameterList><ParameterValueStruct><Name>D.AP.Power</Name>"
                            + "<Value>" + power + "</Value></ParameterValueStruct></ParameterList></SetParameterValues>");
                }
                told[0] = System.currentTimeMillis();
            }
            return status(row(list, cloud.purifier.jid)).equals(string(R.string.air_purifier_working));
        });
        // the type's icon from the cloud in place of the placeholder
        Host.waitFor(() -> shadowOf(((ImageView) row(list, cloud.purifier.jid).findViewById(R.id.item_img)).getDrawable())
                .getCreatedFromResId() != R.drawable.btn_default_normal);
        // its row opens its page
        assertEquals(cloud.purifier.jid, Host.openDevice(cloud.purifier.jid).getIntent().getStringExtra("device_lid"));
        Host.backTo(HomeTabActivity.class);

        // Closing the cloud's sessions cuts the app's connection, and the home screen must then
        // show its offline tip.
        cloud.xmpp.closeSessions();
        Host.waitFor(() -> home.findViewById(R.id.offline_tips).getVisibility() == View.VISIBLE);
        // one back press does not leave the app
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle(100);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertSame(home, Host.top());
    }

    /** The device's row on screen, or null while there is none. */
    static View row(ListView list, String lid) {
        // Host.row gives the adapter position, and subtracting the first visible position turns it
        // into a child index. getChildAt returns null for an index outside the laid-out children.
        return list.getChildAt(Host.row(list, lid) - list.getFirstVisiblePosition());
    }

    private static String status(View row) {
        TextView status = row == null ? null : (TextView) row.findViewById(R.id.status_txt);
        // A missing row, a missing view and a hidden status all read as an empty string, so
        // callers can compare without null checks.
        return status == null || status.getVisibility() != View.VISIBLE ? "" : status.getText().toString();
    }
}
