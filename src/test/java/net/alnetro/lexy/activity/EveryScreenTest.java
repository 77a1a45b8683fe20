/*
 * Checks the whole UI after the demo login. It first checks each home tab's fragment, then builds
 * every listed activity with Robolectric using the extras in its row, and looks up one view by id
 * to check its type. Failures are collected instead of thrown, so one run reports every broken
 * screen. Every activity declared in the manifest but missing from the list is added as a failure
 * too, and the test ends with one assertion that the joined list is empty.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.AlarmInfo;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.fragment.DevicesListFragment;
import net.alnetro.lexy.fragment.DiscoverFragment;
import net.alnetro.lexy.fragment.GroupListFragment;
import net.alnetro.lexy.fragment.SettingFragment;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.view.CleanTrackView;
import net.alnetro.lexy.view.IndexableListView;
import net.alnetro.lexy.view.zoomimage.ImageViewTouch;
import net.alnetro.linkus.sdk.bean.AuthedUser;
import net.alnetro.linkus.zxing.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * After the demo login, every tab of the home screen and every activity of the manifest
 * (with the extras its code reads) opens without an exception and holds a view its code looks up,
 * of the type it casts to.
 */
@RunWith(RobolectricTestRunner.class)
public class EveryScreenTest {

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void everyScreenOpensWithItsViews() throws Exception {
        Cloud cloud = Cloud.current();
        Activity home = Host.home();
        // the account's devices and the device types are in
        Host.waitFor(() -> AppDataManager.getInstance().getDeviceType(4037) != null
                && DaoFactory.getRosterDao().findByLid(cloud.purifier.jid) != null);
        List<String> failures = new ArrayList<String>();

        // Each tab row holds the fragment class, a view id and the expected view type. The class
        // is only used in failure messages, because tabs are matched to the shown fragments by
        // index.
        Object[][] tabs = {
                {DevicesListFragment.class, R.id.devices_list, ListView.class},
                {GroupListFragment.class, R.id.group_list, PullToRefreshListView.class},
                {DiscoverFragment.class, R.id.webview, WebView.class},
                {SettingFragment.class, R.id.nickname, TextView.class},
        };
        List<Fragment> shown = ((FragmentActivity) home).getSupportFragmentManager().getFragments();
        for (int i = 0; i < tabs.length; i++) {
            // A tab past the end of the fragment manager's list counts as not shown.
            Fragment tab = i < shown.size() ? shown.get(i) : null;
            check(failures, tabs[i], tab, tab == null ? null : tab.getView().findViewById((Integer) tabs[i][1]));
        }

        String purifier = cloud.purifier.jid;
        // An authed user and an invitation alarm saved to the alarm table give the auth screens
        // data to show. The id of the inserted alarm is read back from the returned URI.
        AuthedUser friend = new AuthedUser();
        friend.uid = "100099";
        friend.auth = 1;
        AlarmInfo invite = new AlarmInfo(AlarmInfo.Type.AUTH_INVITE);
        invite.device_jid = cloud.spare.jid;
        invite.text = "100099 invites you";
        long inviteId = ContentUris.parseId(DaoFactory.getAlarmDao().insert(invite));
        // A 40x30 bitmap saved through Host.picture gives the zoom screen a URI to open.
        Uri photo = Host.picture(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "photo");
        Gson gson = new Gson();
        // Round-tripping the store's skin through Gson turns it into the app's SkinInfo type, so
        // it can be sent as a Serializable extra.
        SkinInfo skin = gson.fromJson(gson.toJson(cloud.store.skins.get(40371L)), SkinInfo.class);

        // Each row holds the activity class, a view id and the expected view type, followed by key
        // and value pairs. A Uri value becomes the intent's data and its key is ignored; every
        // other value must be Serializable.
        Object[][] screens = {
                {AboutUsActivity.class, R.id.version_text, TextView.class},
                {AuthAcceptActivity.class, R.id.auth_msg, TextView.class, "alarm_info_id", inviteId},
                {AuthEditActivity.class, R.id.read_img, ImageView.class, "device_lid", purifier, "authed_user", friend},
                {AuthInviteActivity.class, R.id.edittext, EditText.class, "device_lid", purifier},
                {AuthMgrActivity.class, R.id.listview, ListView.class, "device_lid", purifier},
                {BluetoothPairActivity.class, R.id.pair_status, TextView.class},
                {ChangePasswordActivity.class, R.id.old_password, EditText.class},
                {DeviceCleanTrackActivity.class, R.id.clean_track_view, CleanTrackView.class, "device_lid", cloud.robot.jid},
                {DeviceDataActivity.class, R.id.warn_text, TextView.class, "device_lid", purifier,
                        "activity_from", HomeTabActivity.class.getName()},
                {DeviceDetailActivity.class, R.id.del_btn, Button.class, "device_lid", purifier},
                {DeviceFillActivity.class, R.id.nickname, EditText.class, "device_lid", purifier},
                {DeviceVersionActivity.class, R.id.serial_number_txt, TextView.class, "device_lid", purifier},
                {DrinkWaterActivity.class, R.id.water_onoff_tb, ToggleButton.class},
                {EditTextActivity.class, R.id.edittext, EditText.class, "edit_content", "nickname", "edit_data", "Demo"},
                {FeedbackActivity.class, R.id.your_email, EditText.class},
                {GroupItemActivity.class, R.id.recycler_view, SwipeMenuRecyclerView.class, "groupName", Cloud.DEMO_GROUP},
                {GroupMoveActivity.class, R.id.listview, IndexableListView.class, "groupName", Cloud.DEMO_GROUP},
                {HelpActivity.class, R.id.instructions_layout, View.class},
                {HomeActivity.class, R.id.devices_list, ListView.class},
                {HomeTabActivity.class, R.id.tabcontent, ViewPager.class},
                {ImageZoomActivity.class, R.id.zoom_view, ImageViewTouch.class, "data", photo},
                {LoginActivity.class, R.id.login_btn, Button.class},
                {NotifiActivity.class, R.id.listview, PullToRefreshListView.class},
                {OnboardingActivity.class, R.id.ap_psd, EditText.class, "deviceSsid", cloud.spare.apSsid()},
                {OnboardingDirectActivity.class, R.id.next_btn1, Button.class, "SSID", Cloud.ROUTER_SSID,
                        "PSD", Cloud.ROUTER_PASSWORD, "BSSID", Cloud.ROUTER_BSSID, "IP", "192.168.1.20"},
                {OnboardingSelectDeviceActivity.class, R.id.listview, ListView.class},
                {RegisterActivity.class, R.id.mobilephone, EditText.class},
                {ResetPwdActivity.class, R.id.mobilephone, EditText.class},
                {ScanBarCodeActivity.class, R.id.title, TextView.class},
                {SettingActivity.class, R.id.exit_login, Button.class},
                {SkinChooseActivity.class, R.id.listview, ListView.class, "device_lid", purifier},
                {SkinMgrAllDeviceActivity.class, R.id.listview, ListView.class,
                        "device_types_have_skin_update", new HashSet<Integer>(Arrays.asList(4037))},
                {SkinMgrDetailActivity.class, R.id.downloads, TextView.class, "skin_info", skin},
                {SkinMgrListActivity.class, R.id.listview, ListView.class,
                        "device_type", AppDataManager.getInstance().getDeviceType(4037)},
                {SplashActivity.class, R.id.splash_bg, ImageView.class},
                {SwitchEnvironmentActivity.class, R.id.et_env, EditText.class},
                {WebViewActivity.class, R.id.webview, WebView.class, "webview_url", cloud.httpBaseUrl() + "/files/faq.html",
                        "activityTitle", "FAQ"},
                {ZXingCaptureActivity.class, R.id.title, TextView.class},
                {CaptureActivity.class, android.R.id.content, ViewGroup.class},
        };
        // Starts from every activity in the manifest and removes each one a row covers, so
        // whatever is left is reported as uncovered.
        List<String> declared = new ArrayList<String>();
        for (ActivityInfo activity : home.getPackageManager().getPackageInfo(home.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            declared.add(activity.name);
        }
        for (Object[] row : screens) {
            declared.remove(((Class<?>) row[0]).getName());
            Intent intent = new Intent(home, (Class<?>) row[0]);
            // The pairs start at index 3: row[i] is the key and row[i + 1] the value.
            for (int i = 3; i < row.length; i += 2) {
                if (row[i + 1] instanceof Uri) {
                    intent.setData((Uri) row[i + 1]);
                } else {
                    intent.putExtra((String) row[i], (Serializable) row[i + 1]);
                }
            }
            try {
                // setup runs the activity through create, start, post-create, resume and becoming
                // visible.
                ActivityController<? extends Activity> screen = Robolectric
                        .buildActivity(((Class<?>) row[0]).asSubclass(Activity.class), intent).setup();
                // the screen's first loads from the stand-ins
                for (int i = 0; i < 3; i++) {
                    // Three rounds of a short sleep followed by 100 ms of main-looper idling let
                    // background loads post their results before the view is checked.
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                check(failures, row, screen.get(), screen.get().findViewById((Integer) row[1]));
                // Takes each screen down before the next one is built.
                screen.pause().stop().destroy();
            } catch (Throwable e) {
                e.printStackTrace();
                failures.add(row[0] + ": " + e);
            }
        }
        failures.addAll(declared);
        // Comparing with an empty string puts every failure, one per line, into the assertion
        // message.
        assertEquals("", String.join("\n", failures));
    }

    private static void check(List<String> failures, Object[] row, Object screen, View view) {
        // A failure is recorded when the screen is missing, or when the view is null or of another
        // type, since isInstance is false for null.
        if (screen == null || !((Class<?>) row[2]).isInstance(view)) {
            failures.add(row[0] + ": " + (screen == null ? "not shown" : "view " + view + " is no " + row[2]));
        }
    }
}
