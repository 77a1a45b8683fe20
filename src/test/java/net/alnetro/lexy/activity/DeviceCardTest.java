package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.DeviceInfoDB;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.linkus.zxing.QrCodeEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Device settings J27-J29: the device's name, picture and QR code. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCardTest {
    private final Cloud cloud = Cloud.current();

    @After
    public void end() {
        DevicePages.close();
    }

    @Test
    public void renameReachesTheRosterAndAnEmptyNameIsRefused() throws Exception {
        final DeviceDetailActivity settings = DevicePages.openSettings(cloud.purifier.jid);
        settings.findViewById(R.id.nickname_layout).performClick();
        Activity edit = DevicePages.next(settings);
        EditText field = (EditText) edit.findViewById(R.id.edittext);
        assertEquals("客厅净化器", field.getText().toString());
        field.setText("");
        edit.findViewById(R.id.fun_btn).performClick();
        assertEquals(edit.getString(R.string.plz_input_nickname), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        field.setText("卧室净化器一二三四五六七八九十一二三");
        assertEquals(16, field.length());
        field.setText("卧室净化器");
        edit.findViewById(R.id.fun_btn).performClick();
        DevicePages.returnResult(edit, settings);
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "卧室净化器".equals(((TextView) settings.findViewById(R.id.nickname)).getText().toString());
            }
        });
        assertEquals("卧室净化器", cloud.demo.roster.get(cloud.purifier.jid).name);
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) DevicePages.home.findViewById(R.id.devices_list);
                return "卧室净化器".equals(((RosterItemDB) list.getAdapter().getItem(DevicePages.listed(cloud.purifier.jid))).displayName);
            }
        });
    }

    @Test
    public void pictureFromTheAlbumIsCroppedAndUploadedAndAPictureThatIsGoneIsRefused() throws Exception {
        DeviceDetailActivity settings = DevicePages.openSettings(cloud.purifier.jid);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Activity zoom = pickFromAlbum(settings, picture);
        assertEquals(zoom.getString(R.string.photo_get_err), ShadowToast.getTextOfLatestToast());
        assertTrue(zoom.isFinishing());

        Bitmap blue = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        write(picture, blue);
        zoom = pickFromAlbum(settings, picture);
        zoom.findViewById(R.id.fun_btn).performClick();
        DevicePages.returnResult(zoom, settings);
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String url = cloud.demo.roster.get(cloud.purifier.jid).avatarUrl;
                return url != null && cloud.store.files.containsKey(url.substring("/files/".length()));
            }
        });
    }

    /** Avatar row, "from the album", the gallery's answer, then the crop screen it leads to. */
    private Activity pickFromAlbum(DeviceDetailActivity settings, File file) {
        settings.findViewById(R.id.avatar_layout).performClick();
        ArrayList<View> rows = new ArrayList<View>();
        settings.avatarMenu.popupWindow.getContentView().findViewsWithText(rows,
                settings.getString(R.string.select_photo_from_album), View.FIND_VIEWS_WITH_TEXT);
        ((View) rows.get(0).getParent()).performClick();
        DevicePages.next(settings);
        assertEquals(Intent.ACTION_GET_CONTENT, DevicePages.elsewhere.getAction());
        shadowOf(settings).receiveResult(DevicePages.elsewhere, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return DevicePages.next(settings);
    }

    private static void write(File file, Bitmap bitmap) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void qrCodeIsFetchedStoredAndShown() throws Exception {
        final DeviceDetailActivity settings = DevicePages.openSettings(cloud.purifier.jid);
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                DeviceInfoDB row = DaoFactory.getDeviceDao().getDevice(cloud.purifier.jid);
                return row != null && row.qrcode != null;
            }
        });
        DeviceInfoDB stored = DaoFactory.getDeviceDao().getDevice(cloud.purifier.jid);
        assertEquals(cloud.purifier.deviceid, stored.getDeviceQrInfo().deviceid);
        assertEquals(cloud.purifier.password, stored.getDeviceQrInfo().password);

        settings.findViewById(R.id.qr_code_layout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        Bitmap shown = ((BitmapDrawable) ((ImageView) popup.getContentView().findViewById(R.id.image_view)).getDrawable()).getBitmap();
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        write(png, shown);
        assertEquals(stored.qrcode, QrCodeEncoder.decode(png.getPath()));
    }

    @Test
    public void aUserWhoIsNotTheOwnerGetsNoQrCode() throws Exception {
        cloud.store.grant(cloud.demo, cloud.robot, 2, null);
        DeviceDetailActivity settings = DevicePages.openSettings(cloud.robot.jid);
        settings.findViewById(R.id.qr_code_layout).performClick();
        Thread.sleep(300);
        DevicePages.idle();
        // nothing is asked of the cloud, so no error either
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertNull(DaoFactory.getDeviceDao().getDevice(cloud.robot.jid).qrcode);
    }
}
