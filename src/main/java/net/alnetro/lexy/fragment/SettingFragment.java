package net.alnetro.lexy.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.AboutUsActivity;
import net.alnetro.lexy.activity.BaseActivity;
import net.alnetro.lexy.activity.ChangePasswordActivity;
import net.alnetro.lexy.activity.EditTextActivity;
import net.alnetro.lexy.activity.FeedbackActivity;
import net.alnetro.lexy.activity.ImageZoomActivity;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.listener.IndexListener;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.ControlView;
import net.alnetro.lexy.mvp.presenter.DeviceSettingsPresenter;
import net.alnetro.lexy.provider.AlnetroUris;
import net.alnetro.lexy.store.PermissionUtils;
import net.alnetro.lexy.view.avatar.AvatarLoader;
import net.alnetro.lexy.view.actionsheet.AvatarMenu;
import net.alnetro.lexy.view.actionsheet.QrCodeDialog;
import net.alnetro.lexy.view.dialog.LogoutDialogHelper;
import net.alnetro.linkus.helper.FileUtils;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.zxing.QrCodeEncoder;

import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

public class SettingFragment extends BaseFragment implements ControlView {
    public View                avatarLayout;// 设备头像布局
    public View                nicknameLayout;// 设备昵称布局
    public ImageView           avatarImage;// 设备头像
    public TextView            nicknameText, uidText;// 设备昵称、UID
    public Button              exitLoginButton;// 退出登录
    public View                qrCodeLayout;// 二维码布局
    public Bitmap              qrCodeBitmap;
    public ProgressBar         avatarProgress, nicknameProgress;

    public ImageView           avatarEnterImage, nicknameEnterImage; // 头像和昵称右边箭头
    public View                changePasswordLayout, aboutUsLayout, feedbackLayout, messageLayout;
    public AvatarMenu          avatarPickerDialog;
    public QrCodeDialog        qrCodeDialog;

    public Uri                 cameraImageUri = null;
    private ImageView          qrCodeImage    = null;
    private MessageCountObserver messageObserver;
    private View messageIcon = null;

    @Override
    public BasePresenter createPresenter() {
        return createSettingPresenter();
    }

    public DeviceSettingsPresenter createSettingPresenter() {
        return new DeviceSettingsPresenter(null);
    }

    @Override
    protected BaseView createView() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.activity_setting, container, false);
        setTitle(root, R.string.setting);
        bindLoadingViews(root);
        initActionViews(root);
        messageObserver = new MessageCountObserver(new Handler());
        messageObserver = new MessageCountObserver(new Handler());
        getActivity().getContentResolver().registerContentObserver(AlnetroUris.ALARM_INFO_URI, true, messageObserver);
        return root;
    }

    public void bindHeaderViews(View root) {
        avatarLayout = root.findViewById(R.id.avatar_layout);
        avatarProgress = (ProgressBar) root.findViewById(R.id.avatar_pro);
        if (null != avatarLayout) {
            avatarEnterImage = (ImageView) avatarLayout.findViewById(R.id.enter_img);
        }
        nicknameLayout = root.findViewById(R.id.nickname_layout);
        avatarImage = (ImageView) root.findViewById(R.id.avatar);
        nicknameText = (TextView) root.findViewById(R.id.nickname);
        nicknameProgress = (ProgressBar) root.findViewById(R.id.nickname_pro);
        if (null != nicknameLayout) {
            nicknameEnterImage = (ImageView) nicknameLayout.findViewById(R.id.enter_img);
        }

        uidText = (TextView) root.findViewById(R.id.uid);

        if (nicknameText != null) {
            nicknameText.setText(((DeviceSettingsPresenter) presenter).getRosterItem().displayName);
        }
        if (uidText != null) {
            if (((DeviceSettingsPresenter) presenter).getRosterItem().devicetype == 0) {
                uidText.setText("UID  " + StringUtils.parseName(((DeviceSettingsPresenter) presenter).getRosterItem().LID));
            }else{
                uidText.setText(StringUtils.parseName(((DeviceSettingsPresenter) presenter).getRosterItem().LID));
            }
        }
        if (avatarImage != null) {
            AvatarLoader.getInstance().loadAvatar(((DeviceSettingsPresenter) presenter).getRosterItem(), avatarImage);
            avatarImage.setOnClickListener(clickListener);
        }
        if (avatarLayout != null) {
            avatarLayout.setOnClickListener(clickListener);
        }
        if (nicknameLayout != null) {
            nicknameLayout.setOnClickListener(clickListener);
        }

        qrCodeLayout = root.findViewById(R.id.qr_code_layout);
        if (qrCodeLayout != null) {
            qrCodeLayout.setOnClickListener(clickListener);
            if (((DeviceSettingsPresenter) presenter).getRosterItem().getDeviceCategory() == RosterItem.DeviceCategory.BLE) {
                qrCodeLayout.setVisibility(View.GONE);
            }else{
                setupQrCode(root);
            }
        }
    }

    protected void setupQrCode(View root){
        qrCodeImage = (ImageView) root.findViewById(R.id.qr_code);
        if (null != qrCodeImage) {
            if (((DeviceSettingsPresenter) presenter).getQrCode() == null) {
                qrCodeImage.setImageResource(R.drawable.ic_warn);
                if(((DeviceSettingsPresenter) presenter).getRosterItem().getDeviceCategory() == RosterItem.DeviceCategory.WIFI){
                    ((DeviceSettingsPresenter) presenter).loadQrCode(((DeviceSettingsPresenter) presenter).getRosterItem().LID, false);
                }
            } else {
                qrCodeImage.setImageResource(R.drawable.tdc_icon);
            }
        }
    }

    private void initActionViews(View root) {
        bindHeaderViews(root);
        exitLoginButton = (Button) root.findViewById(R.id.exit_login);
        changePasswordLayout = root.findViewById(R.id.change_password_layout);
        aboutUsLayout = root.findViewById(R.id.about_us_layout);
        feedbackLayout = root.findViewById(R.id.feedback_layout);
        messageLayout = root.findViewById(R.id.message_layout);
        messageLayout.setOnClickListener(clickListener);
        changePasswordLayout.setOnClickListener(clickListener);
        exitLoginButton.setOnClickListener(clickListener);
        aboutUsLayout.setOnClickListener(clickListener);
        feedbackLayout.setOnClickListener(clickListener);
        messageIcon = root.findViewById(R.id.message_icon);
    }

    @Override
    public void onDestroyView() {
        getActivity().getContentResolver().unregisterContentObserver(messageObserver);
        super.onDestroyView();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nickname_layout:
                    editNickname(nicknameText.getText().toString());
                    break;
                case R.id.avatar_layout:
                case R.id.avatar:
                    showAvatarPicker();
                    break;
                case R.id.qr_code_layout:
                    showQrCode();
                    break;
                case R.id.message_layout:
                    ((BaseActivity) getActivity()).goNotifications();
                    break;
                case R.id.exit_login:// 退出登录
                    LogoutDialogHelper.showLogoutDialog((BaseActivity) getActivity());
                    break;
                case R.id.change_password_layout:// 修改密码
                    openChangePassword();
                    break;
                case R.id.about_us_layout:// 关于我们
                    openAboutUs();
                    break;
                case R.id.feedback_layout:// 反馈信息
                    openFeedback();
                    break;
                default:
                    break;
            }
        }
    };

    private void openFeedback() {
        startActivityAnim(FeedbackActivity.class);
    }

    protected void openChangePassword() {
        startActivityAnim(ChangePasswordActivity.class);
    }

    protected void openAboutUs() {
        startActivityAnim(AboutUsActivity.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 16: // 拍照
                    cropImage(cameraImageUri);
                    break;
                case 17: // 相册
                    cropImage(data.getData());
                    break;
                case 19: // 裁剪
                    Bitmap photo = data.getParcelableExtra("head_protrait");
                    if (photo != null) {
                        ((DeviceSettingsPresenter) presenter).uploadAvatar(getContext(), photo);
                    } else {
                        showToastRes(R.string.photo_get_err);
                    }
                    break;
                case 20: // 编辑昵称
                    handleEditResult(data.getStringExtra("edit_content"),
                            data.getStringExtra("edit_data"));
                    break;
                default:
                    break;
            }
        }
    }

    private void handleEditResult(String content, String data) {
        if (getString(R.string.nickname).equals(content)) {
            if (!TextUtils.isEmpty(data) && nicknameText != null
                    && !nicknameText.getText().toString().equals(data)) {
                ((DeviceSettingsPresenter) presenter).updateNickname(data);
            }
        }
    }

    protected void showQrCode() {
        if (qrCodeBitmap == null) {
            int widthPixels = (int) getResources().getDimensionPixelOffset(R.dimen.user_jid_pr_width);
            qrCodeBitmap = QrCodeEncoder.encodeAsBitmap(((DeviceSettingsPresenter) presenter).getQrCode(), widthPixels,widthPixels);
        }
        if (null == qrCodeDialog) {
            qrCodeDialog = new QrCodeDialog(getActivity());
        }
        qrCodeDialog.show(getActivity().getWindow().getDecorView(), qrCodeBitmap);
    }

    @Override
    public void showPowerOn() {

    }

    @Override
    public void setControlsEnabled(boolean isEnabled) {

    }

    @Override
    public void showCharging() {
        if (avatarProgress != null) {
            avatarProgress.setVisibility(View.VISIBLE);
        }
        if (avatarEnterImage != null) {
            avatarEnterImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showDocking() {
        if (avatarProgress != null) {
            avatarProgress.setVisibility(View.INVISIBLE);
        }
        if (avatarEnterImage != null) {
            avatarEnterImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showPowerOff() {
        if (nicknameProgress != null) {
            nicknameProgress.setVisibility(View.VISIBLE);
        }
        if (nicknameEnterImage != null) {
            nicknameEnterImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showLocating() {
        if (nicknameProgress != null) {
            nicknameProgress.setVisibility(View.GONE);
        }
        if (nicknameEnterImage != null) {
            nicknameEnterImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showRosterEdit(RosterItemDB rosterItemDB) {

    }

    @Override
    public void showRosterPair(String pairCode, String pairKey) {
        // the presenter hands the new nickname here once it is saved
        if (nicknameText != null) {
            nicknameText.setText(pairKey);
        }
    }

    @Override
    public void showRosterAuth(RosterPacket.Auth auth) {

    }

    @Override
    public void showRosterNote(String uid) {
        if (avatarImage != null) {
            AvatarLoader.getInstance().loadAvatar(((DeviceSettingsPresenter) presenter).getRosterItem(), avatarImage);
        }
    }

    @Override
    public void onRosterSaved() {

    }

    public void showAvatarPicker() {
        if (avatarPickerDialog == null) {
            avatarPickerDialog = new AvatarMenu(getActivity(), new IndexListener() {

                @Override
                public void onIndexSelected(int index) {
                    switch (index) {
                        case R.id.photograph:
                            if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                                Toast.makeText(getContext(), "没有相机权限，请先设置权限", Toast.LENGTH_SHORT).show();
                            } else {
                                takePhoto();
                            }
                            break;
                        case R.id.from_photo_album:
                            openGallery();
                            break;
                    }
                }
            });
        }
        avatarPickerDialog.show();
    }

    protected void editNickname(String content) {
        Intent intent = new Intent(getActivity(), EditTextActivity.class);
        intent.putExtra("edit_content", getString(R.string.nickname));
        if (content != null) {
            intent.putExtra("edit_data", content);
        }
        startActivityForResultAnim(intent, 20);
    }

    protected void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 17);
    }

    public void cropImage(Uri uri) {
        Intent intent = new Intent(getActivity(), ImageZoomActivity.class);
        intent.setData(uri);
        startActivityForResultAnim(intent, 19);
    }

    protected void takePhoto() {
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            intent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);

            ContentValues values = new ContentValues();
            cameraImageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (cameraImageUri == null) {
                cameraImageUri = Uri.withAppendedPath(FileUtils.getPhotoDirUri(getContext()),
                        System.currentTimeMillis() + ".jpg");
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResultAnim(intent, 16);
        } else {
            showToastRes(R.string.sdcard_noexist);
        }
    }

    public class MessageCountObserver extends ContentObserver {
        public MessageCountObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Observable.create(new Observable.OnSubscribe<Integer>() {
                @Override
                public void call(Subscriber<? super Integer> subscriber) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(DaoFactory.getAlarmDao().countUnread());
                    }
                }
            }).compose(RxSchedulers.<Integer>ioToMainTransformer())
                    .subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer count) {
                            if (count > 0) {
                                messageIcon.setVisibility(View.VISIBLE);
                            }
                            else {
                                messageIcon.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }
}
