package net.alnetro.lexy.activity;

import static net.alnetro.lexy.activity.AccountSteps.string;
import static net.alnetro.lexy.activity.AccountSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J10: the Devices tab lists the account's devices with their state, follows their pushes and the connection, and opens a device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DevicesTabTest {

    @Test
    public void devicesShowTheirStateFollowPushesAndOpenTheirPage() throws Exception {
        Cloud cloud = Cloud.current();
        final HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class,
                AccountSteps.login(AccountSteps.startAtLogin(), Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD)).setup().get();
        final ListView list = (ListView) home.findViewById(R.id.devices_list);
        waitFor(() -> status(row(list, "扫地机器人")).equals("充电完成"));
        View purifier = row(list, "客厅净化器");
        assertEquals(View.VISIBLE, purifier.findViewById(R.id.item_online).getVisibility());
        assertEquals(string(R.string.standby), status(purifier));

        // switched on at the device: its Inform reaches the row
        cloud.purifier.rpc("<SetParameterValues><ParameterList><ParameterValueStruct><Name>D.AP.Power</Name>"
                + "<Value>1</Value></ParameterValueStruct></ParameterList></SetParameterValues>");
        waitFor(() -> status(row(list, "客厅净化器")).equals(string(R.string.air_purifier_working)));
        // the type's icon from the cloud in place of the placeholder
        waitFor(() -> shadowOf(((ImageView) row(list, "客厅净化器").findViewById(R.id.item_img)).getDrawable())
                .getCreatedFromResId() != R.drawable.btn_default_normal);
        row(list, "客厅净化器").performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceDataActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(cloud.purifier.jid, page.getStringExtra("device_lid"));

        cloud.xmpp.closeSessions();
        waitFor(() -> home.findViewById(R.id.offline_tips).getVisibility() == View.VISIBLE);
        // one back press does not leave the app
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }

    /** The list row showing the name, or null while there is none. */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.item_name);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String status(View row) {
        TextView status = row == null ? null : (TextView) row.findViewById(R.id.status_txt);
        return status == null || status.getVisibility() != View.VISIBLE ? "" : status.getText().toString();
    }
}
