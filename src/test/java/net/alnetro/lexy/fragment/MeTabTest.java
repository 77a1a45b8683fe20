/*
 * Walks the Me tab's pages under Robolectric. Each test gets the home screen from Host.meTab, taps
 * a row, follows the activity that starts with Host.next, and checks both what the screen shows
 * and what reached the in-process cloud from Cloud.current(). Gallery answers come from picture(),
 * which Host.picture turns into the Uri a gallery would return. end() stops Host after every test
 * so the next one starts fresh.
 */
package net.alnetro.lexy.fragment;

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
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.Map;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.AboutUsActivity;
import net.alnetro.lexy.activity.EditTextActivity;
import net.alnetro.lexy.activity.FeedbackActivity;
import net.alnetro.lexy.activity.HelpActivity;
import net.alnetro.lexy.activity.HomeTabActivity;
import net.alnetro.lexy.activity.ImageZoomActivity;
import net.alnetro.lexy.activity.WebViewActivity;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.zxing.QrCodeEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The "Me" tab's avatar, nickname, QR code, feedback, about, Discover and Help pages. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    @After
    public void end() {
        Host.stop();
    }

    /** A picture as a gallery gives it. */
    private static Uri picture() throws Exception {
        // An 80 by 60 bitmap filled with blue gives the gallery answer real image content.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return Host.picture(bitmap, "picture");
    }

    @Test
    public void avatarNicknameAndQrCodeOfMyAccount() throws Exception {
        final HomeTabActivity home = Host.meTab();
        // J49: the camera needs its permission; a picture from the album, cropped, becomes the avatar
        home.findViewById(R.id.avatar_layout).performClick();
        // Row 0 of the sheet is the camera; without its permission only the toast follows.
        Host.tapSheetRow(0);
        assertEquals("没有相机权限，请先设置权限", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.avatar_layout).performClick();
        Host.tapSheetRow(1);
        Host.answerGallery(picture());
        // Confirming the crop page uploads the picture to the cloud.
        Host.next(ImageZoomActivity.class).rightButton.performClick();
        // the cloud answers the file's path, the app keeps it as a URL on the cloud
        Host.waitFor(() -> !Cloud.current().demo.avatarUrl.isEmpty()
                && AppDataManager.getInstance().getLoggedUser().avatarUrl.endsWith(Cloud.current().demo.avatarUrl));

        // J50: an empty nickname is refused; a new one is stored in the account
        home.findViewById(R.id.nickname_layout).performClick();
        EditTextActivity editor = Host.next(EditTextActivity.class);
        ((EditText) editor.findViewById(R.id.edittext)).setText("");
        // An empty nickname is refused on the phone with a toast.
        editor.confirmButton.performClick();
        assertEquals(Host.string(R.string.plz_input_nickname), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.edittext)).setText("小明");
        editor.confirmButton.performClick();
        // the app stores and shows it once the cloud has answered
        Host.waitFor(() -> "小明".equals(((TextView) home.findViewById(R.id.nickname)).getText().toString()));
        // The new nickname is checked both in the stored user and in the cloud's demo account.
        assertEquals("小明", AppDataManager.getInstance().getLoggedUser().nickname);
        assertEquals("小明", Cloud.current().demo.nickname);

        // J51: my QR code holds my JID
        home.findViewById(R.id.qr_code_layout).performClick();
        // The image in the QR popup is saved as a picture and decoded back, so the check is on the
        // encoded content rather than on the pixels.
        ImageView qr = (ImageView) shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.image_view);
        Uri code = Host.picture(((BitmapDrawable) qr.getDrawable()).getBitmap(), "qr");
        assertEquals(LinkusApplication.getCurrentUser().userBareAddress, QrCodeEncoder.decode(code.getPath()));
    }

    @Test
    public void feedbackWithAScreenshotReachesTheCloud() throws Exception {
        Host.meTab().findViewById(R.id.feedback_layout).performClick();
        FeedbackActivity screen = Host.next(FeedbackActivity.class);
        // Submitting with no text is refused with the input_feedback toast.
        screen.findViewById(R.id.submit_feedback).performClick();
        assertEquals(Host.string(R.string.input_feedback), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edittext)).setText("滤网提醒太频繁");
        ((EditText) screen.findViewById(R.id.your_email)).setText("demo@alnetro");
        screen.findViewById(R.id.submit_feedback).performClick();
        // An address without a domain ending is refused as a wrong format.
        assertEquals(Host.string(R.string.wrong_email_format), ShadowToast.getTextOfLatestToast());
        // a screenshot from the album
        screen.findViewById(R.id.snapshot).performClick();
        Host.tapSheetRow(1);
        Host.answerGallery(picture());
        // the camera opened and left without a shot: the screenshot stays
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.findViewById(R.id.snapshot).performClick();
        Host.tapSheetRow(0);
        // The idle lets the capture intent go out before its cancelled result is fed back.
        Host.idle(50);
        // The result is delivered for the image-capture intent that Host recorded as started
        // outside the app.
        shadowOf(screen).receiveResult(Host.elsewhere(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);

        ((EditText) screen.findViewById(R.id.your_email)).setText("demo@alnetro.example");
        screen.findViewById(R.id.submit_feedback).performClick();
        Host.waitForToast(R.string.feedback_success);
        // Submissions are kept in order, so index 0 is the first.
        Map<String, Object> sent = Cloud.current().store.feedback.get(0);
        assertEquals("1.0", sent.get("appversion"));
        assertEquals("滤网提醒太频繁", sent.get("content"));
        assertEquals("demo@alnetro.example", sent.get("email"));
        assertEquals(Cloud.DEMO_MOBILE, sent.get("username"));
        // The screenshot travels as an array.
        assertTrue(sent.get("snapshot") instanceof Object[]);

        // a second message, the screenshot taken off: sent too
        ((EditText) screen.findViewById(R.id.edittext)).setText("童锁怎么打开");
        ((EditText) screen.findViewById(R.id.your_email)).setText("guest@alnetro.example");
        screen.findViewById(R.id.snapshot).performClick();
        // Row 2 of the sheet takes the screenshot off.
        Host.tapSheetRow(2);
        screen.findViewById(R.id.submit_feedback).performClick();
        Host.waitFor(() -> Cloud.current().store.feedback.size() == 2);
        sent = Cloud.current().store.feedback.get(1);
        assertEquals("童锁怎么打开", sent.get("content"));
        assertEquals("guest@alnetro.example", sent.get("email"));
        assertNull(sent.get("snapshot"));
    }

    @Test
    public void aboutShowsTheVersionAndChecksForANewOne() throws Exception {
        Host.meTab().findViewById(R.id.about_us_layout).performClick();
        AboutUsActivity about = Host.next(AboutUsActivity.class);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version_text)).getText().toString());
        about.findViewById(R.id.new_text).performClick();
        // With the cloud's default newest version, the check ends in the already-updated toast.
        Host.waitForToast(R.string.updated);
        // a newer version is out; a second tap within the second is not another check
        Cloud.current().store.newestApp = new Object[]{2, "1.1", 0};
        about.findViewById(R.id.new_text).performClick();
        Host.idle(300);
        // No dialog 300 ms after the second tap, so that tap did not start a check.
        assertNull(ShadowDialog.getLatestDialog());
        Host.idle(800);
        // This tap comes 1100 ms after the last one, outside the one-second window, so the check
        // runs and shows the update dialog.
        about.findViewById(R.id.new_text).performClick();
        Host.waitForDialog();
    }

    @Test
    public void discoverAndHelpPagesLoadTheirAddresses() throws Exception {
        // J54: the Discover tab shows the home page; a failed load offers a retry on the overlay
        HomeTabActivity home = Host.meTab();
        home.findViewById(R.id.tab_item_discover).performClick();
        // The idle lets the Discover tab's web view start its load.
        Host.idle(50);
        WebView discover = (WebView) home.findViewById(R.id.webview);
        assertEquals("http://www.homepage.example/", shadowOf(discover).getLastLoadedUrl());
        WebViewClient client = shadowOf(discover).getWebViewClient();
        // WebResourceRequest is an interface; a dynamic proxy answers isForMainFrame with true and
        // other calls with the home page Uri, so the client handles this as a main-frame failure.
        client.onReceivedError(discover, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame")
                        ? true : Uri.parse("http://www.homepage.example/")), new WebResourceError() {
            // The error reported is a host-lookup failure.
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        // The overlay sits beside the web view, so it is found through the view's parent.
        View overlay = ((View) discover.getParent()).findViewById(R.id.loading);
        assertEquals(Host.string(R.string.loading_error), ((TextView) overlay.findViewById(R.id.loadingText)).getText().toString());
        // the failed page's place is taken by a blank one
        discover.loadUrl("about:blank");
        // Tapping the overlay retries, loading the home page again in place of the blank page.
        overlay.performClick();
        assertEquals("http://www.homepage.example/", shadowOf(discover).getLastLoadedUrl());
        client.onPageFinished(discover, "http://www.homepage.example/");
        // Once the page finishes, the overlay is hidden.
        assertEquals(View.GONE, overlay.getVisibility());

        // J55: each row of the help screen opens its page (nothing in the app opens this screen)
        home.startActivity(new Intent(home, HelpActivity.class));
        Host.next(HelpActivity.class).findViewById(R.id.solution_layout).performClick();
        WebViewActivity page = Host.next(WebViewActivity.class);
        assertEquals(Host.string(R.string.bug_solutions), ((TextView) page.findViewById(R.id.title)).getText().toString());
        // The help page loads the vendor's address into the web view.
        assertEquals("http://www.appvendor.example/", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
