/*
 * Abstract base for screens that show one device's card (avatar, nickname, UID and QR code),
 * backed by a DeviceSettingsPresenter that holds the roster item and the QR code. initViews uses
 * findViewById, so it needs the layout already set; it binds whichever views exist and wires one
 * shared click listener. Taps lead to the nickname editor, to an avatar menu offering camera or
 * gallery, or to a QR dialog. onActivityResult chains the request codes: camera or gallery to crop
 * to upload, editor to nickname update, scan to a new QR code. Several ControlView callbacks are
 * reused to toggle the progress indicators and the QR icon.
 */
package net.alnetro.lexy.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.listener.IndexListener;
import net.alnetro.lexy.mvp.presenter.DeviceSettingsPresenter;
import net.alnetro.lexy.mvp.view.ControlView;
import net.alnetro.lexy.store.DeviceKeys;
import net.alnetro.lexy.view.avatar.AvatarLoader;
import net.alnetro.lexy.view.actionsheet.AvatarMenu;
import net.alnetro.lexy.view.actionsheet.QrCodeDialog;
import net.alnetro.linkus.helper.FileUtils;
import net.alnetro.linkus.helper.dialog.MessageDialog;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.zxing.QrCodeEncoder;

import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

public abstract class VCardActivity<P extends DeviceSettingsPresenter> extends BaseActivity<P> implements ControlView {
    private static LinkusLogger log = LinkusLogger.getLogger(VCardActivity.class.getSimpleName());

    public View avatarLayout;
    public ProgressBar avatarProgress;
    public ImageView avatarEnterImage;
    public View nicknameLayout;
    public ImageView avatarImage;
    public TextView nicknameText;
    public ProgressBar nicknameProgress;
    public ImageView nicknameEnterImage;
    public TextView uidText;

    public View qrCodeLayout;
    public AvatarMenu avatarMenu;
    public QrCodeDialog qrCodeDialog;
    public Bitmap qrBitmap;
    /**
     * Set by openCamera before the camera starts and read back on request 16, because the capture
     * is written to this Uri rather than returned in the result intent.
     */
    public Uri photoUri = null;

    private ImageView qrCodeImage = null;
    /** false leaves the avatar and the nickname as they are. */
    private boolean editable = true;
    private MessageDialog loadingDialog2 = null;
    /**
     * Shared by the avatar image and by the avatar, nickname and QR rows. Avatar and nickname
     * edits need editable to be true and a device that is not local-only, and checkLocalDevice
     * shows a tip when it blocks one; the QR row is not gated.
     */
    private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nickname_layout:
                    if (editable && !checkLocalDevice(presenter.getRosterItem()))
                        editNickname(nicknameText.getText().toString());
                    break;
                case R.id.avatar_layout:
                case R.id.avatar:
                    if (editable && !checkLocalDevice(presenter.getRosterItem())) {
                        // Closes the soft keyboard before the menu sheet appears.
                        if (avatarImage != null)
                            hideKeyboard(avatarImage.getWindowToken());
                        showAvatarMenu();
                    }
                    break;
                case R.id.qr_code_layout:
                    showQrCode();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (avatarMenu != null)
            avatarMenu = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 16:
                    // Photo taken with the camera
                    log.d("photoUri:" + photoUri);
                    cropPhoto(photoUri);
                    break;
                case 17:
                    // Image picked from the gallery
                    cropPhoto(data.getData());
                    break;
                case 19:
                    // The crop screen returns the bitmap under this extra; a null bitmap shows an
                    // error tip instead of uploading.
                    Bitmap bitmap = data.getParcelableExtra("head_protrait");
                    if (bitmap != null) {
                        presenter.uploadAvatar(getApplicationContext(), bitmap);
                    } else {
                        showTip(R.string.photo_get_err);
                    }
                    break;

                case 20:
                    // editNickname sent the nickname label as edit_content and the current name as
                    // edit_data; the editor returns both keys, and applyNicknameEdit checks the
                    // label to confirm the reply belongs to the nickname edit.
                    String replyContent = data.getStringExtra("edit_content");
                    String replyReply = data.getStringExtra("edit_data");
                    applyNicknameEdit(replyContent, replyReply);
                    break;
                case 12:
                    log.i("zXing scan result: " + data.getStringExtra("result"));
                    // The scanned text becomes the presenter's QR code.
                    String qrCode = data.getStringExtra("result");
                    presenter.setQrCode(qrCode);
                    qrBitmap = null;
                    break;
            }
        }
    }

    /**
     * Updates only when input is the nickname label, content is non-empty and it differs from the
     * shown nickname. With "Kitchen" shown, a reply of "Kitchen" or "" sends nothing, while "Hall"
     * calls updateNickname("Hall").
     */
    private void applyNicknameEdit(String input, String content) {
        if (getString(R.string.nickname).equals(input)) {
            if (!TextUtils.isEmpty(content)) {
                if (nicknameText != null && !nicknameText.getText().toString().equals(content)) {
                    presenter.updateNickname(content);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that no child view consumes closes an open QR dialog.
        if (qrCodeDialog != null)
            qrCodeDialog.dismiss();
        return super.onTouchEvent(event);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void initViews() {
        // Passes the device_lid extra to the presenter before any getRosterItem call below.
        presenter.onCodeUpdated(getIntent().getStringExtra("device_lid"));
        avatarLayout = findViewById(R.id.avatar_layout);
        avatarProgress = (ProgressBar) findViewById(R.id.avatar_pro);
        // Each view is optional; the null checks let a subclass layout omit any of them.
        if (avatarLayout != null) {
            avatarEnterImage = (ImageView) avatarLayout.findViewById(R.id.enter_img);
        }
        nicknameLayout = findViewById(R.id.nickname_layout);
        avatarImage = (ImageView) findViewById(R.id.avatar);
        nicknameText = (TextView) findViewById(R.id.nickname);
        nicknameProgress = (ProgressBar) findViewById(R.id.nickname_pro);
        if (nicknameLayout != null) {
            nicknameEnterImage = (ImageView) nicknameLayout.findViewById(R.id.enter_img);
        }
        uidText = (TextView) findViewById(R.id.uid);
        if (nicknameText != null) {
            nicknameText.setText(presenter.getRosterItem().displayName);
        }
        if (uidText != null) {
            // Device type 0 gets a "UID  " prefix. parseName keeps the part before '@', so a LID
            // of "abc@host/r" shows as "UID  abc".
            if (presenter.getRosterItem().devicetype == 0)
                uidText.setText("UID  " + StringUtils.parseName(presenter.getRosterItem().LID));
            else
                uidText.setText(StringUtils.parseName(presenter.getRosterItem().LID));
        }
        if (avatarImage != null) {
            // BLE devices use the fallback loader; showRosterNote repeats the same choice.
            if (presenter.getRosterItem().isBLEDevice())
                AvatarLoader.getInstance().loadAvatarWithFallback(presenter.getRosterItem(), avatarImage);
            else
                AvatarLoader.getInstance().loadAvatar(presenter.getRosterItem(), avatarImage);
            avatarImage.setOnClickListener(clickListener);
        }
        if (avatarLayout != null) {
            avatarLayout.setOnClickListener(clickListener);
        }
        if (nicknameLayout != null) {
            nicknameLayout.setOnClickListener(clickListener);
        }

        qrCodeLayout = findViewById(R.id.qr_code_layout);
        if (qrCodeLayout != null) {
            qrCodeLayout.setOnClickListener(clickListener);
            // BLE devices get no QR row; other categories get its status icon from initQrCode.
            if (presenter.getRosterItem().getDeviceCategory() == RosterItem.DeviceCategory.BLE)
                qrCodeLayout.setVisibility(View.GONE);
            else
                initQrCode();
        }
    }

    /**
     * With no code yet, only a WIFI device whose owner is authorized asks the server, passing
     * true, and any other case does nothing. With a code, the bitmap is encoded as a square of
     * user_jid_pr_width pixels and shown in a dialog that is created on first use and anchored on
     * the decor view.
     */
    protected void showQrCode() {
        // 请求二维码
        if (presenter.getQrCode() == null) {
            if (presenter.getRosterItem().getDeviceCategory() == RosterItem.DeviceCategory.WIFI
                    && presenter.getRosterItem().isAuthOwner()) {
                presenter.loadQrCode(presenter.getRosterItem().LID, true);
            }
        } else {
            // The bitmap is encoded once and reused until a scan result replaces the presenter's
            // code.
            if (qrBitmap == null) {
                int px = getResources().getDimensionPixelOffset(R.dimen.user_jid_pr_width);
                qrBitmap = QrCodeEncoder.encode(presenter.getQrCode(), px, px);
            }
            if (qrCodeDialog == null)
                qrCodeDialog = new QrCodeDialog(this);
            qrCodeDialog.show(getWindow().getDecorView(), qrBitmap);
        }
    }

    /**
     * When no code is known, shows a warning icon and, for WIFI devices only, requests the code
     * with false; once a code is known it shows the code icon. The icon switches later through
     * onRosterSaved or showPowerOn.
     */
    protected void initQrCode() {
        qrCodeImage = (ImageView) findViewById(R.id.qr_code);
        if (qrCodeImage != null) {
            if (presenter.getQrCode() == null) {
                qrCodeImage.setImageResource(R.drawable.ic_warn);
                // 服务器获取二维码
                if (presenter.getRosterItem().getDeviceCategory() == RosterItem.DeviceCategory.WIFI) {
                    presenter.loadQrCode(presenter.getRosterItem().LID, false);
                }
            } else {
                qrCodeImage.setImageResource(R.drawable.tdc_icon);
            }
        }
    }

    @Override
    public void onRosterSaved() {
        // The icon is updated only when initQrCode has found qrCodeImage.
        if (qrCodeImage != null)
            qrCodeImage.setImageResource(R.drawable.tdc_icon);
    }

    /**
     * The QR code is known now.
     */
    @Override
    public void showPowerOn() {
        if (qrCodeImage != null)
            qrCodeImage.setImageResource(R.drawable.tdc_icon);
    }

    @Override
    public void setControlsEnabled(boolean enabled) {

    }

    @Override
    public void showRosterEdit(RosterItemDB roster) {

    }

    @Override
    public void showRosterPair(String lid, String name) {
        // A null name leaves the shown nickname as it is.
        if (name != null)
            nicknameText.setText(name);
    }

    @Override
    public void showRosterAuth(RosterPacket.Auth roster) {

    }

    @Override
    public void showRosterNote(String note) {
        if (avatarImage != null) {
            if (presenter.getRosterItem().isBLEDevice())
                AvatarLoader.getInstance().loadAvatarWithFallback(presenter.getRosterItem(), avatarImage);
            else
                AvatarLoader.getInstance().loadAvatar(presenter.getRosterItem(), avatarImage);
        }
    }

    public void onRosterSavedDone() {
        finish();
    }

    /**
     * Shows the nickname spinner and hides its arrow with INVISIBLE, which keeps the row's layout;
     * showLocating reverses this and removes the spinner with GONE.
     */
    @Override
    public void showPowerOff() {
        if (nicknameProgress != null)
            nicknameProgress.setVisibility(View.VISIBLE);
        if (nicknameEnterImage != null)
            nicknameEnterImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showLocating() {
        if (nicknameProgress != null)
            nicknameProgress.setVisibility(View.GONE);
        if (nicknameEnterImage != null)
            nicknameEnterImage.setVisibility(View.VISIBLE);
    }

    /**
     * Same pattern for the avatar row: showCharging shows the spinner and hides the arrow, and
     * showDocking restores the arrow while hiding the spinner with INVISIBLE.
     */
    @Override
    public void showCharging() {
        if (avatarProgress != null)
            avatarProgress.setVisibility(View.VISIBLE);
        if (avatarEnterImage != null)
            avatarEnterImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showDocking() {
        if (avatarProgress != null)
            avatarProgress.setVisibility(View.INVISIBLE);
        if (avatarEnterImage != null)
            avatarEnterImage.setVisibility(View.VISIBLE);
    }

    public void showAvatarMenu() {
        // The menu is built once and reused; the index passed back is the id of the chosen item.
        if (avatarMenu == null) {
            avatarMenu = new AvatarMenu(this, new IndexListener() {
                @Override
                public void onIndexSelected(int index) {
                    switch (index) {
                        case R.id.photograph:
                            openCamera();
                            break;

                        case R.id.from_photo_album:
                            openGallery();
                            break;

                    }
                }
            });
        }

        avatarMenu.show();
    }

    /**
     * The label travels as edit_content so the result handler can tell this edit apart, and a null
     * text sends no edit_data; the result comes back as request 20.
     */
    protected void editNickname(String text) {
        Intent intent = new Intent(VCardActivity.this, EditTextActivity.class);
        intent.putExtra("edit_content", getString(R.string.nickname));
        if (text != null)
            intent.putExtra("edit_data", text);
        startForResult(intent, 20);
    }

    protected void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Any app that handles ACTION_GET_CONTENT for images can answer; the chosen Uri returns as
        // request 17.
        startActivityForResult(intent, 17);
    }

    /**
     * Camera and gallery images both pass through ImageZoomActivity, whose bitmap comes back as
     * request 19.
     */
    public void cropPhoto(Uri uri) {
        Intent cropIntent = new Intent(VCardActivity.this, ImageZoomActivity.class);
        cropIntent.setData(uri);
        startForResult(cropIntent, 19);
    }

    protected void openCamera() {
        // Without mounted external storage the camera is not opened and a tip is shown instead.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
            ContentValues values = new ContentValues();
            // An empty MediaStore row yields a content Uri for the camera to write into; insert
            // returns null when the row cannot be created, hence the fallback below.
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // Fall back to a file in the app's photo directory
            if (photoUri == null)
                photoUri = Uri.withAppendedPath(FileUtils.getPhotoDir(getApplicationContext()), String.valueOf(System.currentTimeMillis()) + ".jpg");
            log.d("photoUri0:" + photoUri);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startForResult(intent, 16);
        } else {
            showTip(R.string.sdcard_noexist);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted camera permission retries openCamera and a denied one does nothing here; other
        // request codes go to the base class.
        if (requestCode == DeviceKeys.CAMERA_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Passes the device LID as device_lid and starts the skin chooser under request 29.
     */
    protected void openSkinChooser() {
        Intent skinIntent = new Intent(VCardActivity.this, SkinChooseActivity.class);
        skinIntent.putExtra("device_lid", presenter.getRosterItem().LID);
        startForResult(skinIntent, 29);
    }

    /**
     * Returns true, after showing a tip, for a local-only device; callers then skip the edit.
     */
    public boolean checkLocalDevice(RosterItemDB itemDB) {
        boolean isLocal = false;
        if (itemDB.isOnlyLocalDevice()) {
            isLocal = true;
            showTip(R.string.loacl_device_do_not_support_the_operation);
        }
        return isLocal;
    }
}
