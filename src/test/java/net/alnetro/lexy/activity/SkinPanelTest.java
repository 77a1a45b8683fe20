/*
 * Checks the device page's web skin against the cloud's purifier and against a Bluetooth purifier.
 * A Robolectric shadow records every URL loaded into a WebView, which makes the app's javascript:
 * calls into the skin searchable strings. waitForLoad polls these strings, and callBridge invokes
 * the Java object registered as app through reflection, the way the skin's script would call it.
 * waitForWarning polls the warning bar for a given notice text. The record is cleared before each
 * page opens, so index 0 is the page itself.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alnetro.ble.device.BlePurifier;
import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    /**
     * Packet that reads the power parameter; the device's answer is matched inside a
     * showDeviceData URL.
     */
    static final String GET_POWER = "<GetParameterValues><ParameterNames><string>D.AP.Power</string></ParameterNames></GetParameterValues>";
    /**
     * Packet that sets power to 1; the tests then check the device's stored value or the Bluetooth
     * purifier's field.
     */
    static final String SET_POWER_ON = "<SetParameterValues><ParameterList><ParameterValueStruct><Name>D.AP.Power</Name><Value>1</Value></ParameterValueStruct></ParameterList></SetParameterValues>";

    private final Cloud cloud = Cloud.current();

    /** Robolectric's WebView, keeping every URL the app loads into it (pages and the scripts it runs in them). */
    @Implements(WebView.class)
    public static class PageLoads extends ShadowWebView {
        /**
         * Static so that all shadow instances and the test share one record; the copy-on-write
         * list lets a load be added while waitForLoad iterates it. It outlives a single page,
         * which is why callers clear it.
         */
        static final List<String> urls = new CopyOnWriteArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Robolectric's own loadUrl still runs, so getLastLoadedUrl and the rest of the shadow
            // behave as without this override.
            super.loadUrl(url);
        }
    }

    /** Waits until the app has loaded a URL into the page that starts with the prefix and holds the texts; returns it. */
    static String waitForLoad(final String prefix, final String... texts) throws Exception {
        // A one-element array lets the lambda pass the matching URL out, because a captured local
        // must be effectively final.
        final String[] found = new String[1];
        Host.waitFor(() -> {
            for (String url : PageLoads.urls) {
                // A URL matches only if it has the prefix and contains every text; with no texts,
                // the prefix alone decides. The first match in load order wins, so a load left
                // over from an earlier step also satisfies a later wait.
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
        });
        return found[0];
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** From the app's start: the device's row on the Devices tab opens the device page (the URLs loaded before it dropped). */
    private static DeviceDataActivity openDevicePage(String lid) throws Exception {
        Host.home();
        // Cleared after reaching home, so that the device page's first load ends up at
        // urls.get(0).
        PageLoads.urls.clear();
        return Host.openDevice(lid);
    }

    /** Calls the page's bridge as the skin's script does: {@code app.name(args)}. */
    static String callBridge(DeviceDataActivity page, String name, String... args) throws Exception {
        // The object the page registered under the name app, which is the name the skin's script
        // uses.
        Object bridge = shadowOf((WebView) page.findViewById(R.id.web_view)).getJavascriptInterface("app");
        for (Method method : bridge.getClass().getMethods()) {
            // Matched by name and argument count only, since every argument is passed as a String;
            // the first public method that fits is called.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                // The cast requires a String result or null; a void bridge method returns null
                // through invoke.
                return (String) method.invoke(bridge, (Object[]) args);
            }
        }
        // When no method fits, the test fails loudly instead of silently skipping the call.
        throw new NoSuchMethodException(name);
    }

    static void waitForWarning(final DeviceDataActivity page, final int text) throws Exception {
        // The bar must be visible and show exactly this resource's text; an older notice still on
        // the bar keeps the wait going.
        Host.waitFor(() -> page.findViewById(R.id.warn_layout).getVisibility() == View.VISIBLE
                && page.getString(text).equals(((TextView) page.findViewById(R.id.warn_text)).getText().toString()));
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
        // Cuts the JSON object out of the javascript:setConfig('...') URL, from the first '{' to
        // the last '}', dropping the quoting around it.
        JSONObject config = new JSONObject(setConfig.substring(setConfig.indexOf('{'), setConfig.lastIndexOf('}') + 1));
        assertEquals(cloud.purifier.jid, config.getString("devicelid"));
        assertEquals("1", config.getString("online"));
        assertEquals(ManagerFactory.getConnectionManager().getToken(), config.getString("token"));
        assertEquals(cloud.httpBaseUrl(), config.getString("urlprefix"));

        // the skin asks for the power state (its query()); the device's answer goes to showDeviceData
        callBridge(page, "sendXmppPacket", "0", GET_POWER);
        // The answer must report power 0, the device's state before the set.
        waitForLoad("javascript:showDeviceData(", "GetParameterValuesResponse", "<Name>D.AP.Power</Name><Value>0</Value>");
        // its "On" button
        callBridge(page, "sendXmppPacket", "1", SET_POWER_ON);
        waitForLoad("javascript:showDeviceData(", "SetParameterValuesResponse");
        // The set has reached the cloud-side device, which now stores 1.
        assertEquals("1", cloud.purifier.get("D.AP.Power"));
        // and the device's Inform of the change
        waitForLoad("javascript:showDeviceData(", "<Inform>", "<Name>D.AP.Power</Name><Value>1</Value>");
    }

    @Test
    public void aBluetoothPurifiersSkinTalksToItOverBluetooth() throws Exception {
        // A Bluetooth purifier at this address, advertising the name that pairBle looks for.
        BlePurifier purifier = Host.blePurifier("C4:BE:84:00:10:21", "KJ105-B");
        // paired from the Devices tab's "+"
        Host.home();
        Host.pairBle("KJ105-B");
        PageLoads.urls.clear();
        // The page is opened by the Bluetooth address rather than a jid, and loads a different
        // asset folder from the cloud purifier's.
        DeviceDataActivity page = Host.openDevice(purifier.device.getAddress());
        assertEquals("file:///android_asset/2003/index.html", PageLoads.urls.get(0));
        callBridge(page, "sendXmppPacket", "1", SET_POWER_ON);
        waitForLoad("javascript:showDeviceData(", "<Inform>", "<Name>D.AP.Power</Name><Value>1</Value>");
        // The packet's value 1 ends up in the Bluetooth purifier's int power field.
        assertEquals(1, purifier.power);
    }

    @Test
    public void thePageFollowsItsRowAndTheWarningBarLeadsToTheSkinStoreAndTheNetworkSettings() throws Exception {
        // the serial number is known, so only the skin notice shows: the cloud has a newer skin
        cloud.store.barcodes.put(cloud.purifier.jid, "SN20260001");
        final DeviceDataActivity page = openDevicePage(cloud.purifier.jid);
        waitForWarning(page, R.string.plz_upgrade_skin);
        page.findViewById(R.id.warn_layout).performClick();
        Host.next(SkinMgrListActivity.class);
        // Returns to the same page object, which the steps below keep using.
        Host.backTo(DeviceDataActivity.class);

        // renamed on another phone: the title follows
        CloudStore.RosterRow row = cloud.demo.roster.get(cloud.purifier.jid);
        row.name = "卧室净化器";
        // Pushes the renamed roster row to the demo account; the false flag is passed through as
        // it stands.
        cloud.store.changed(cloud.demo, row, false);
        Host.waitFor(() -> "卧室净化器".equals(((TextView) page.findViewById(R.id.title)).getText().toString()));

        // the device goes offline: the bar says so and leads to the network settings
        cloud.purifier.setOnline(false);
        waitForWarning(page, R.string.device_offline);
        page.findViewById(R.id.warn_layout).performClick();
        // Host.elsewhere looks up the intent the app started outside itself for the wireless
        // settings action.
        Host.waitFor(() -> Host.elsewhere(Settings.ACTION_WIRELESS_SETTINGS) != null);
        // a command of the skin is not sent to an offline device
        callBridge(page, "sendXmppPacket", "1", SET_POWER_ON);
        // Idling a full 1000 first means a late send would have shown up in the stored power
        // before it is checked as still 0.
        Host.idle(1000);
        assertEquals("0", cloud.purifier.get("D.AP.Power"));
    }
}
