/*
 * Covers three parts of the device settings screen. A rename goes through EditTextActivity, which
 * refuses an empty name and caps input at 16 characters, and the new name must reach the cloud
 * roster, the settings row and the Devices list. An album picture is refused when its file is
 * missing; otherwise it is cropped in ImageZoomActivity and uploaded. The QR code row opens
 * nothing for a device shared at level 2, and for the owned purifier shows a stored code that
 * decodes back to the stored string.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.DeviceInfoDB;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.linkus.zxing.QrCodeEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Device settings J27-J29: the device's name, picture and QR code. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCardTest {
    private final Cloud cloud = Cloud.current();

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void renameReachesTheRosterAndAnEmptyNameIsRefused() throws Exception {
        Host.home();
        final DeviceDetailActivity settings = Host.openSettings(cloud.purifier.jid);
        settings.findViewById(R.id.nickname_layout).performClick();
        EditTextActivity edit = Host.next(EditTextActivity.class);
        EditText field = (EditText) edit.findViewById(R.id.edittext);
        // The editor opens pre-filled with the current nickname.
        assertEquals("客厅净化器", field.getText().toString());
        field.setText("");
        edit.findViewById(R.id.fun_btn).performClick();
        assertEquals(Host.string(R.string.plz_input_nickname), ShadowToast.getTextOfLatestToast());
        // After the refusal the editor is still the top activity, so the screen did not close.
        assertSame(edit, Host.top());

        // The text typed has 18 characters; the field keeps only the first 16.
        field.setText("卧室净化器一二三四五六七八九十一二三");
        assertEquals(16, field.length());
        field.setText("卧室净化器");
        edit.findViewById(R.id.fun_btn).performClick();
        Host.waitFor(() -> "卧室净化器".equals(((TextView) settings.findViewById(R.id.nickname)).getText().toString()));
        assertEquals("卧室净化器", cloud.demo.roster.get(cloud.purifier.jid).name);
        // Host.row returning a negative value means the device is not listed yet, so the check
        // keeps polling.
        final ListView list = (ListView) Host.backTo(HomeTabActivity.class).findViewById(R.id.devices_list);
        Host.waitFor(() -> {
            int row = Host.row(list, cloud.purifier.jid);
            return row >= 0 && "卧室净化器".equals(((RosterItemDB) list.getAdapter().getItem(row)).displayName);
        });
    }

    @Test
    public void pictureFromTheAlbumIsCroppedAndUploadedAndAPictureThatIsGoneIsRefused() throws Exception {
        Host.home();
        DeviceDetailActivity settings = Host.openSettings(cloud.purifier.jid);
        // Nothing writes this file, so the pick points at a picture that does not exist.
        File file = new File(Host.app().getCacheDir(), "photo.png");
        pickFromAlbum(settings, Uri.fromFile(file));
        Host.waitForToast(R.string.photo_get_err);
        // After the refusal the settings screen is back on top.
        Host.next(DeviceDetailActivity.class);

        Bitmap blue = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        pickFromAlbum(settings, Host.picture(blue, "photo"));
        Host.next(ImageZoomActivity.class).findViewById(R.id.fun_btn).performClick();
        Host.waitFor(() -> {
            String url = cloud.demo.roster.get(cloud.purifier.jid).avatarUrl;
            // The roster URL begins with "/files/"; the rest is the key in cloud.store.files, so
            // "/files/x" is looked up as "x".
            return url != null && cloud.store.files.containsKey(url.substring("/files/".length()));
        });
    }

    /** Avatar row, "from the album", the gallery's answer. */
    private static void pickFromAlbum(DeviceDetailActivity settings, Uri picture) throws Exception {
        settings.findViewById(R.id.avatar_layout).performClick();
        ArrayList<View> rows = new ArrayList<View>();
        // Rows are found by their visible text, so the menu's row order does not matter. The click
        // goes to the text view's parent row.
        settings.avatarMenu.popupWindow.getContentView().findViewsWithText(rows,
                settings.getString(R.string.select_photo_from_album), View.FIND_VIEWS_WITH_TEXT);
        ((View) rows.get(0).getParent()).performClick();
        Host.answerGallery(picture);
    }

    @Test
    public void onlyTheOwnerGetsTheQrCodeWhichIsFetchedStoredAndShown() throws Exception {
        // the robot is shared with the demo account: its QR code row asks nothing
        cloud.store.grant(cloud.demo, cloud.robot, 2, null);
        Host.home();
        Host.openSettings(cloud.robot.jid).findViewById(R.id.qr_code_layout).performClick();
        // No popup was ever created, not just a hidden one.
        assertNull(shadowOf(Host.app()).getLatestPopupWindow());

        final DeviceDetailActivity settings = Host.openSettings(cloud.purifier.jid);
        // the screen has the code the app fetched and stored
        Host.waitFor(() -> shadowOf(((ImageView) settings.findViewById(R.id.qr_code)).getDrawable())
                .getCreatedFromResId() == R.drawable.tdc_icon);
        DeviceInfoDB stored = DaoFactory.getDeviceDao().getDevice(cloud.purifier.jid);
        assertEquals(cloud.purifier.deviceid, stored.getDeviceQrInfo().deviceid);
        assertEquals(cloud.purifier.password, stored.getDeviceQrInfo().password);

        settings.findViewById(R.id.qr_code_layout).performClick();
        PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        Bitmap shown = ((BitmapDrawable) ((ImageView) popup.getContentView().findViewById(R.id.image_view)).getDrawable()).getBitmap();
        // The shown bitmap is saved to a file and decoded again, and the result must equal the
        // stored qrcode string.
        assertEquals(stored.qrcode, QrCodeEncoder.decode(Host.picture(shown, "qr").getPath()));
        // the robot's was never given
        assertNull(DaoFactory.getDeviceDao().getDevice(cloud.robot.jid).qrcode);
    }
}
