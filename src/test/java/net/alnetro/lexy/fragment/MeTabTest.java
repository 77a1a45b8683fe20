package net.alnetro.lexy.fragment;

import static net.alnetro.lexy.activity.AccountSteps.string;
import static net.alnetro.lexy.activity.AccountSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.AboutUsActivity;
import net.alnetro.lexy.activity.AccountSteps;
import net.alnetro.lexy.activity.EditTextActivity;
import net.alnetro.lexy.activity.FeedbackActivity;
import net.alnetro.lexy.activity.HelpActivity;
import net.alnetro.lexy.activity.HomeTabActivity;
import net.alnetro.lexy.activity.ImageZoomActivity;
import net.alnetro.lexy.activity.WebViewActivity;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.zxing.QrCodeEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** §3 G: the "Me" tab's avatar, nickname, QR code, feedback, about, Discover and Help pages. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    private static HomeTabActivity meTab() throws Exception {
        return AccountSteps.openMeTab(AccountSteps.login(AccountSteps.startAtLogin(), Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD));
    }

    private static File save(Bitmap bitmap, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** A picture as a gallery gives it. */
    private static Uri picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return Uri.fromFile(save(bitmap, "picture.png"));
    }

    /** Taps a row of the action sheet shown last (0 = the first). */
    private static void tapSheetRow(int row) {
        ViewGroup sheet = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.action_sheet_contentView);
        sheet.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void avatarNicknameAndQrCodeOfMyAccount() throws Exception {
        final HomeTabActivity home = meTab();
        // J49: the camera needs its permission; a picture from the album, cropped, becomes the avatar
        home.findViewById(R.id.avatar_layout).performClick();
        tapSheetRow(0);
        assertEquals("没有相机权限，请先设置权限", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.avatar_layout).performClick();
        tapSheetRow(1);
        Intent album = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        shadowOf(home).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picture()));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        ImageZoomActivity zoom = Robolectric.buildActivity(ImageZoomActivity.class, crop).setup().get();
        zoom.rightButton.performClick();
        shadowOf(home).receiveResult(crop, shadowOf(zoom).getResultCode(), shadowOf(zoom).getResultIntent());
        waitFor(() -> Cloud.current().demo.avatarUrl != null);
        assertEquals(Cloud.current().demo.avatarUrl, AppDataManager.getInstance().getLoggedUser().avatarUrl);

        // J50: an empty nickname is refused; a new one is stored in the account
        home.findViewById(R.id.nickname_layout).performClick();
        Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.edittext)).setText("");
        editor.confirmButton.performClick();
        assertEquals(string(R.string.plz_input_nickname), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.edittext)).setText("小明");
        editor.confirmButton.performClick();
        shadowOf(home).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor(() -> "小明".equals(Cloud.current().demo.nickname));
        assertEquals("小明", AppDataManager.getInstance().getLoggedUser().nickname);
        assertEquals("小明", ((TextView) home.findViewById(R.id.nickname)).getText().toString());

        // J51: my QR code holds my JID
        home.findViewById(R.id.qr_code_layout).performClick();
        ImageView qr = (ImageView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.image_view);
        File code = save(((BitmapDrawable) qr.getDrawable()).getBitmap(), "qr.png");
        assertEquals(LinkusApplication.getCurrentUser().userBareAddress, QrCodeEncoder.decode(code.getPath()));
    }

    @Test
    public void feedbackWithAScreenshotReachesTheCloud() throws Exception {
        HomeTabActivity home = meTab();
        home.findViewById(R.id.feedback_layout).performClick();
        final FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.submit_feedback).performClick();
        assertEquals(string(R.string.input_feedback), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edittext)).setText("滤网提醒太频繁");
        ((EditText) screen.findViewById(R.id.your_email)).setText("demo@alnetro");
        screen.findViewById(R.id.submit_feedback).performClick();
        assertEquals(string(R.string.wrong_email_format), ShadowToast.getTextOfLatestToast());
        // a screenshot from the album
        screen.findViewById(R.id.snapshot).performClick();
        tapSheetRow(1);
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picture()));

        ((EditText) screen.findViewById(R.id.your_email)).setText("demo@alnetro.example");
        screen.findViewById(R.id.submit_feedback).performClick();
        waitFor(() -> string(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> sent = Cloud.current().store.feedback.get(0);
        assertEquals("1.0", sent.get("appversion"));
        assertEquals("滤网提醒太频繁", sent.get("content"));
        assertEquals("demo@alnetro.example", sent.get("email"));
        assertEquals(Cloud.DEMO_MOBILE, sent.get("username"));
        assertTrue(sent.get("snapshot") instanceof Object[]);
    }

    @Test
    public void aboutShowsTheVersionAndChecksForANewOne() throws Exception {
        HomeTabActivity home = meTab();
        home.findViewById(R.id.about_us_layout).performClick();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version_text)).getText().toString());
        about.findViewById(R.id.new_text).performClick();
        waitFor(() -> string(R.string.updated).equals(ShadowToast.getTextOfLatestToast()));
        // a newer version is out; a second tap within the second is not another check
        Cloud.current().store.newestApp = new Object[]{2, "1.1", 0};
        about.findViewById(R.id.new_text).performClick();
        AccountSteps.idleUntil(System.currentTimeMillis() + 300);
        assertNull(ShadowDialog.getLatestDialog());
        AccountSteps.idleUntil(System.currentTimeMillis() + 800);
        about.findViewById(R.id.new_text).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void discoverAndHelpPagesLoadTheirAddresses() throws Exception {
        // J54: the Discover tab shows the home page; a failed load offers a retry on the overlay
        HomeTabActivity home = meTab();
        home.findViewById(R.id.tab_item_discover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView discover = (WebView) home.findViewById(R.id.webview);
        assertEquals("http://www.homepage.example/", shadowOf(discover).getLastLoadedUrl());
        WebViewClient client = shadowOf(discover).getWebViewClient();
        client.onReceivedError(discover, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame")
                        ? true : Uri.parse("http://www.homepage.example/")), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        View overlay = ((View) discover.getParent()).findViewById(R.id.loading);
        assertEquals(string(R.string.loading_error), ((TextView) overlay.findViewById(R.id.loadingText)).getText().toString());
        // the failed page's place is taken by a blank one
        discover.loadUrl("about:blank");
        overlay.performClick();
        assertEquals("http://www.homepage.example/", shadowOf(discover).getLastLoadedUrl());
        client.onPageFinished(discover, "http://www.homepage.example/");
        assertEquals(View.GONE, overlay.getVisibility());

        // J55: each row of the help screen opens its page (nothing in the app opens this screen)
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.solution_layout).performClick();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(help).getNextStartedActivity()).setup().get();
        assertEquals(string(R.string.bug_solutions), ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("http://www.appvendor.example/", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
