package net.alnetro.lexy.activity;

import static net.alnetro.lexy.activity.DeviceUse.top;
import static net.alnetro.lexy.activity.DeviceUse.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alnetro.ble.device.BlePurifier;
import net.alnetro.ble.manager.BleManager;
import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * J21: a device row opens the device page; its skin page talks to the device (over XMPP, or
 * Bluetooth for a BLE purifier) through the page's bridge {@code app} (Robolectric's WebView runs
 * no script: the bridge is called as the skin's script calls it) and the warning bar routes the
 * notices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SkinPanelTest.PageLoads.class)
public class SkinPanelTest {
    static final String GET_POWER = "<GetParameterValues><ParameterNames><string>D.AP.Power</string></ParameterNames></GetParameterValues>";
    static final String SET_POWER_ON = "<SetParameterValues><ParameterList><ParameterValueStruct><Name>D.AP.Power</Name><Value>1</Value></ParameterValueStruct></ParameterList></SetParameterValues>";

    private final Cloud cloud = Cloud.current();

    /** Robolectric's WebView, keeping every URL the app loads into it (pages and the scripts it runs in them). */
    @Implements(WebView.class)
    public static class PageLoads extends ShadowWebView {
        static final List<String> urls = new CopyOnWriteArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /** Waits until the app has loaded a URL into the page that starts with the prefix and holds the texts; returns it. */
    static String waitForLoad(final String prefix, final String... texts) throws Exception {
        final String[] found = new String[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (String url : PageLoads.urls) {
                    boolean all = url.startsWith(prefix);
                    for (String text : texts) {
                        all &= url.contains(text);
                    }
                    if (all) {
                        found[0] = url;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @After
    public void tearDown() {
        DeviceUse.stop();
        // BleManager is a process singleton: its links would outlive the test
        BleManager.getInstance().disconnectAll();
    }

    /** Taps the device's row on the Devices tab and returns the device page it opens. */
    static DeviceDataActivity openDevicePage(String lid) throws Exception {
        return openDevicePage(DeviceUse.start(), lid);
    }

    static DeviceDataActivity openDevicePage(HomeTabActivity home, String lid) throws Exception {
        ListView list = (ListView) home.findViewById(R.id.devices_list);
        PageLoads.urls.clear();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof RosterItemDB && ((RosterItemDB) item).LID.equals(lid)) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof DeviceDataActivity;
            }
        });
        return (DeviceDataActivity) top();
    }

    /** Calls the page's bridge as the skin's script does: {@code app.name(args)}. */
    static String callBridge(DeviceDataActivity page, String name, String... args) throws Exception {
        Object bridge = shadowOf((WebView) page.findViewById(R.id.web_view)).getJavascriptInterface("app");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return (String) method.invoke(bridge, (Object[]) args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void waitForWarning(final DeviceDataActivity page, final int text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.warn_layout).getVisibility() == View.VISIBLE
                        && page.getString(text).equals(((TextView) page.findViewById(R.id.warn_text)).getText().toString());
            }
        });
    }

    @Test
    public void theSkinPageReadsAndSetsTheDeviceThroughTheBridge() throws Exception {
        DeviceDataActivity page = openDevicePage(cloud.purifier.jid);
        WebView web = (WebView) page.findViewById(R.id.web_view);
        // no skin installed: the type's own skin
        assertEquals("file:///android_asset/4037/index.html", PageLoads.urls.get(0));
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // the page has loaded: the app hands it its config
        shadowOf(web).getWebViewClient().onPageFinished(web, PageLoads.urls.get(0));
        String setConfig = waitForLoad("javascript:setConfig('");
        JSONObject config = new JSONObject(setConfig.substring(setConfig.indexOf('{'), setConfig.lastIndexOf('}') + 1));
        assertEquals(cloud.purifier.jid, config.getString("devicelid"));
        assertEquals("1", config.getString("online"));
        assertEquals(ManagerFactory.getConnectionManager().getToken(), config.getString("token"));
        assertEquals(cloud.httpBaseUrl(), config.getString("urlprefix"));

        // the skin asks for the power state (its query()); the device's answer goes to showDeviceData
        callBridge(page, "sendXmppPacket", "0", GET_POWER);
        waitForLoad("javascript:showDeviceData(", "GetParameterValuesResponse", "<Name>D.AP.Power</Name><Value>0</Value>");
        // its "On" button
        callBridge(page, "sendXmppPacket", "1", SET_POWER_ON);
        waitForLoad("javascript:showDeviceData(", "SetParameterValuesResponse");
        assertEquals("1", cloud.purifier.get("D.AP.Power"));
    }

    @Test
    public void aBluetoothPurifiersSkinTalksToItOverBluetooth() throws Exception {
        final BlePurifier purifier = new BlePurifier("C4:BE:84:00:10:21", "KJ105-B");
        // paired from the Devices tab's "+"
        final HomeTabActivity home = DeviceUse.start();
        home.findViewById(R.id.add_btn).performClick();
        View sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) sheet.findViewById(R.id.action_sheet_contentView)).getChildAt(1).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof BluetoothPairActivity && ((TextView) top().findViewById(R.id.pair_status)).getText()
                        .toString().equals(top().getString(R.string.ble_pair_success) + "KJ105-B");
            }
        });
        top().findViewById(R.id.back_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RosterItemDB row = DaoFactory.getRosterDao().findByLid(purifier.device.getAddress());
                return top() == home && row != null && row.isOnline();
            }
        });

        DeviceDataActivity page = openDevicePage(home, purifier.device.getAddress());
        assertEquals("file:///android_asset/2003/index.html", PageLoads.urls.get(0));
        callBridge(page, "sendXmppPacket", "1", SET_POWER_ON);
        waitForLoad("javascript:showDeviceData(", "<Inform>", "<Name>D.AP.Power</Name><Value>1</Value>");
        assertEquals(1, purifier.power);
    }

    @Test
    public void thePageFollowsItsRowAndTheWarningBarLeadsToTheSkinStoreAndTheNetworkSettings() throws Exception {
        // the serial number is known, so only the skin notice shows: the cloud has a newer skin
        cloud.store.barcodes.put(cloud.purifier.jid, "SN20260001");
        final DeviceDataActivity page = openDevicePage(cloud.purifier.jid);
        waitForWarning(page, R.string.plz_upgrade_skin);
        page.findViewById(R.id.warn_layout).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof SkinMgrListActivity;
            }
        });
        top().finish();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top() == page;
            }
        });

        // renamed on another phone: the title follows
        CloudStore.RosterRow row = cloud.demo.roster.get(cloud.purifier.jid);
        row.name = "卧室净化器";
        cloud.store.changed(cloud.demo, row, false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "卧室净化器".equals(((TextView) page.findViewById(R.id.title)).getText().toString());
            }
        });

        // the device goes offline: the bar says so and leads to the network settings
        cloud.purifier.setOnline(false);
        waitForWarning(page, R.string.device_offline);
        page.findViewById(R.id.warn_layout).performClick();
        DeviceUse.idle(100);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, DeviceUse.elsewhere.get(DeviceUse.elsewhere.size() - 1).getAction());
        // a command of the skin is not sent to an offline device
        callBridge(page, "sendXmppPacket", "1", SET_POWER_ON);
        DeviceUse.idle(1000);
        assertEquals("0", cloud.purifier.get("D.AP.Power"));
    }
}
