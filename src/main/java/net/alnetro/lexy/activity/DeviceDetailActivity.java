/*
 * Shows the settings screen for one device, chosen by the "device_lid" extra, with
 * DeviceDetailPresenter holding the roster item and running the device operations. setupViews runs
 * once from onCreate. It binds the rows and decides which ones show, based on the roster item's
 * type and permissions. onResume refreshes the drink-water row each time the screen comes back.
 * Clicks go through one shared listener, which either opens another screen with the device LID and
 * firmware lists or asks for confirmation before the presenter reboots or resets the device.
 * Presenter callbacks come back through the view interfaces to update the authorization row, clear
 * the update badge or leave once the roster is saved.
 */
package net.alnetro.lexy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.alnetro.lexy.R;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.SharedUserView;
import net.alnetro.lexy.mvp.view.ViewContracts;
import net.alnetro.lexy.mvp.presenter.DeviceDetailPresenter;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.store.PreferenceUtils;
import net.alnetro.linkus.helper.dialog.MessageDialog;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.AuthedUser;
import net.alnetro.linkus.sdk.bean.FirmwareUpdateInfo;
import net.alnetro.linkus.sdk.cwmprpc.DownloadResponse;

public class DeviceDetailActivity extends VCardActivity implements SharedUserView, ViewContracts.DownloadResponseView {

    private static LinkusLogger logger = LinkusLogger.getLogger(DeviceDetailActivity.class.getSimpleName());
    private View skinLayout;
    private View authorizeLayout;
    private View drinkWaterLayout;
    private View versionLayout;
    private View helpLayout;
    private Button deleteButton;
    private View updateIcon;
    private TextView resetButton;
    private View rebootButton;
    private TextView drinkWaterState;
    /**
     * setupViews loads this from preferences, but onResume replaces it with the AppDataManager
     * flag, and that flag picks the label text.
     */
    private boolean drinkWaterOpen;

    /**
     * Firmware update lists passed in by the caller; null or empty means no update of that kind,
     * and a matching download response sets them back to null.
     */
    private ArrayList<FirmwareUpdateInfo> wifiFirmwareInfo = null;
    private ArrayList<FirmwareUpdateInfo> slaveFirmwareInfo = null;

    @Override
    public BasePresenter createPresenter() {
        // Builds the concrete presenter, so every cast of presenter to DeviceDetailPresenter in
        // this class depends on it.
        return initPresenter();
    }

    public DeviceDetailPresenter initPresenter() {
        // getStringExtra returns null when the launching intent carries no "device_lid" extra.
        return new DeviceDetailPresenter(this, getIntent().getStringExtra("device_lid"));
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // setupViews reads the presenter's roster item, so it has to run after super.onCreate.
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on every resume, so a change made on another screen shows on return; both
        // branches keep the label visible and only swap its text.
        drinkWaterOpen = AppDataManager.getInstance().isWaterDrinkAlarmOn();
        if (drinkWaterOpen == true) {
            drinkWaterState.setVisibility(View.VISIBLE);
            drinkWaterState.setText(R.string.drinkwater_state_open);
        } else {
            drinkWaterState.setVisibility(View.VISIBLE);
            drinkWaterState.setText(R.string.drinkwater_state_close);
        }


        // The drink-water row shows only when isJingShuiJiDevice is true and is removed from the
        // layout otherwise.
        if (((DeviceDetailPresenter) presenter).getRosterItem().isJingShuiJiDevice()) {
            drinkWaterLayout.setVisibility(View.VISIBLE);
        } else {
            drinkWaterLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs and the loading indicator are closed before the base teardown so none outlives
        // the activity window.
        dismissDialogs();
        super.onDestroy();
    }

    private void setupViews() {
        initViews();
        initTitleBar();
        showBackButton();
        setTitleText(R.string.detail);
        skinLayout = findViewById(R.id.choose_skin_layout);
        authorizeLayout = findViewById(R.id.authorize_layout);
        deleteButton = (Button) findViewById(R.id.del_btn);
        skinLayout.setOnClickListener(clickListener);

        deleteButton.setOnClickListener(clickListener);

        drinkWaterLayout = findViewById(R.id.drinkWater_layout);
        versionLayout = findViewById(R.id.version_layout);
        helpLayout = findViewById(R.id.help_layout);
        drinkWaterLayout.setOnClickListener(clickListener);
        versionLayout.setOnClickListener(clickListener);
        helpLayout.setOnClickListener(clickListener);
        findViewById(R.id.barcode_layout).setOnClickListener(clickListener);
        updateIcon = findViewById(R.id.update_software_icon);
        resetButton = (TextView) findViewById(R.id.reset);
        rebootButton = findViewById(R.id.reboot);
        drinkWaterState = (TextView) findViewById(R.id.if_open);
        // Later overwritten in onResume, which always runs before the screen is shown.
        drinkWaterOpen = (Boolean) PreferenceUtils.getPreference(getApplicationContext(), "check", false);

        // Reset, reboot and authorization are wired only for non-BLE devices; for BLE devices they
        // keep their layout visibility and get no click handler.
        if (!((DeviceDetailPresenter) presenter).getRosterItem().isBLEDevice()) {
            resetButton.setVisibility(View.VISIBLE);
            rebootButton.setVisibility(View.VISIBLE);
            authorizeLayout.setVisibility(View.VISIBLE);
            resetButton.setOnClickListener(clickListener);
            rebootButton.setOnClickListener(clickListener);
            authorizeLayout.setOnClickListener(clickListener);
        }


        // The help row stays only for robot cleaners; its page is chosen by the device's
        // devicetype.
        if (!((DeviceDetailPresenter) presenter).getRosterItem().isRobotCleanerDevice()) {
            helpLayout.setVisibility(View.GONE);
        }
        // A missing extra gives null, and refreshUpdateIcon treats null as no pending update.
        wifiFirmwareInfo = (ArrayList<FirmwareUpdateInfo>) getIntent().getSerializableExtra("wifiFirmwareUpdateInfo");
        slaveFirmwareInfo = (ArrayList<FirmwareUpdateInfo>) getIntent().getSerializableExtra("slaveFirmwareUpdateInfo");
        refreshUpdateIcon();
        updateAuthState();
    }

    private void refreshUpdateIcon() {
        // The badge shows if the first Wi-Fi entry has an ftp_url or the slave list has any entry.
        // For example, a Wi-Fi list whose first entry has a null ftp_url, plus an empty slave
        // list, leaves the badge as laid out. Nothing here hides it.
        if (wifiFirmwareInfo != null && wifiFirmwareInfo.size() > 0 && wifiFirmwareInfo.get(0).ftp_url != null) {
            if (versionLayout != null || updateIcon != null) {
                updateIcon.setVisibility(View.VISIBLE);
            }
        }
        if (slaveFirmwareInfo != null && slaveFirmwareInfo.size() > 0) {
            if (versionLayout != null || updateIcon != null) {
                updateIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDialogConfirm() {
        super.onDialogConfirm();
        ((DeviceDetailPresenter) presenter).resetDevice();
    }

    /**
     * The null checks are needed because the reboot and reset dialogs exist only after their
     * buttons have been clicked.
     */
    public void dismissDialogs() {
        dismissLoading();
        if (rebootDialog != null) {
            rebootDialog.dismiss();
        }
        if (resetDialog != null) {
            resetDialog.dismiss();
        }
    }

    @Override
    public void onRosterSaved() {
        backToSource();
    }

    public void backToSource() {
        // activity_from holds a fully qualified class name. CLEAR_TOP returns to an existing
        // instance in the task and drops the screens above it. An unknown name is logged and falls
        // back to goHome, as does a missing extra.
        String activityFrom = getIntent().getStringExtra("activity_from");
        if (activityFrom != null) {
            try {
                Intent i = new Intent(this, Class.forName(activityFrom));
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openActivity(i);
            } catch (ClassNotFoundException e) {
                logger.e(e);
                goHome();
            }
        } else {
            goHome();
        }
    }

    protected void authorize() {
        // A non-owner first triggers an owner lookup. An owner opens the auth manager at once if
        // shared users are cached, or loads them first and opens it from onSharedUsersLoaded.
        if (!((DeviceDetailPresenter) presenter).getRosterItem().isAuthOwner()) {
            ((DeviceDetailPresenter) presenter).loadOwner(((DeviceDetailPresenter) presenter).getRosterItem().LID);
        } else {
            if (((DeviceDetailPresenter) presenter).getSharedUsers() == null) {
                ((DeviceDetailPresenter) presenter).loadSharedUsers(((DeviceDetailPresenter) presenter).getRosterItem().LID, true);
            } else {
                openAuthManager();
            }
        }
    }

    @Override
    public void onSharedUsersLoaded(boolean shared) {
        if (shared) {
            openAuthManager();
        }
    }

    private void openAuthManager() {
        Intent intent = new Intent(DeviceDetailActivity.this, AuthMgrActivity.class);
        intent.putExtra("device_lid", ((DeviceDetailPresenter) presenter).getRosterItem().LID);
        openActivity(intent);
    }

    private void updateAuthState() {
        // Owners get the entry arrow. Other users get a text label instead, auth_write if they may
        // edit and auth_read otherwise.
        View enterLayout = authorizeLayout.findViewById(R.id.enter_layout);
        TextView authText = (TextView) authorizeLayout.findViewById(R.id.auth_text);
        if (((DeviceDetailPresenter) presenter).getRosterItem().isAuthOwner()) {
            enterLayout.setVisibility(View.VISIBLE);
            authText.setVisibility(View.GONE);
        } else {
            enterLayout.setVisibility(View.INVISIBLE);
            authText.setVisibility(View.VISIBLE);
            if (((DeviceDetailPresenter) presenter).getRosterItem().isAuthEdit()) {
                authText.setText(R.string.auth_write);
            } else {
                authText.setText(R.string.auth_read);
            }
        }
    }

    /**
     * One listener serves every row, and the clicked view's id picks the action; reset, reboot and
     * authorize reach it only for non-BLE devices.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.choose_skin_layout:
                    openSkinChooser();
                    break;
                case R.id.authorize_layout:
                    authorize();
                    break;
                case R.id.del_btn:
                    // Owners and shared users see different confirmation texts before removal.
                    if (((DeviceDetailPresenter) presenter).getRosterItem().isAuthOwner()) {
                        showMessageDialog(getString(R.string.delete_device), getString(R.string.plz_confirm_remove_device_as_owner));
                    } else {
                        showMessageDialog(getString(R.string.delete_device), getString(R.string.plz_confirm_remove_device));
                    }
                    break;
                // Scans another device's QR code to add that device.
                case R.id.barcode_layout:
                    // Request code 13 marks this scan when its result is returned.
                    scanBarCode(13);
                    break;
                case R.id.drinkWater_layout:
                    Intent intent = new Intent(DeviceDetailActivity.this, DrinkWaterActivity.class);
                    openActivity(intent);
                    break;
                case R.id.version_layout:
                    // Both firmware lists are forwarded as they are, possibly null, and the badge
                    // is hidden once the user opens the version screen.
                    intent = new Intent(DeviceDetailActivity.this, DeviceVersionActivity.class);
                    intent.putExtra("wifiFirmwareUpdateInfo", wifiFirmwareInfo);
                    intent.putExtra("slaveFirmwareUpdateInfo", slaveFirmwareInfo);
                    intent.putExtra("device_lid", ((DeviceDetailPresenter) presenter).getRosterItem().LID);
                    updateIcon.setVisibility(View.GONE);
                    openActivity(intent);
                    break;
                case R.id.help_layout:
                    intent = new Intent(DeviceDetailActivity.this, WebViewActivity.class);
                    intent.putExtra("activityTitle", getString(R.string.use_help));
                    // The device's devicetype is substituted for %1$s to pick the help page.
                    intent.putExtra("webview_url", String.format("http://www.devicehelp.example/faq/%1$s.html", ((DeviceDetailPresenter) presenter).getRosterItem().devicetype));
                    openActivity(intent);
                    break;
                case R.id.reboot:
                    // Read-only users are stopped with a toast before any dialog appears. The
                    // dialog is kept in a field so dismissDialogs can close it, and confirming
                    // closes it before the presenter reboots.
                    if (checkControlAllowed()) {
                        rebootDialog = new MessageDialog(DeviceDetailActivity.this, getString(R.string.tips), getString(R.string.plz_confirm_reboot), getString(R.string.confirm), true, true);
                        rebootDialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (rebootDialog != null) {
                                    rebootDialog.dismiss();
                                }
                                ((DeviceDetailPresenter) presenter).rebootDevice();
                            }
                        });
                        rebootDialog.show();
                    }
                    break;
                case R.id.reset:
                    // Same permission gate and dialog handling as reboot, but confirming calls
                    // factoryReset2.
                    if (checkControlAllowed()) {
                        resetDialog = new MessageDialog(DeviceDetailActivity.this, getString(R.string.tips), getString(R.string.plz_confirm_reset_factory), getString(R.string.confirm), true, true);
                        resetDialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (resetDialog != null) {
                                    resetDialog.dismiss();
                                }
                                ((DeviceDetailPresenter) presenter).factoryReset2();
                            }
                        });
                        resetDialog.show();
                    }
                    break;
            }
        }
    };

    private boolean checkControlAllowed() {
        // Only the read-only permission blocks control; owners and editors pass.
        if (((DeviceDetailPresenter) presenter).getRosterItem().isAuthRead()) {
            showToast(R.string.device_control_unautherized);
            return false;
        } else {
            return true;
        }
    }


    @Override
    public void onDownloadResponse(String deviceId, DownloadResponse response) {
        // Responses for other devices are ignored. Status 0 clears both lists and falls through;
        // 10000 clears only the slave list, so the Wi-Fi list still reaches the version screen.
        // Any other status changes nothing.
        if (((DeviceDetailPresenter) presenter).getRosterItem().LID.equals(deviceId)) {
            switch (response.status) {
                case 0:
                    wifiFirmwareInfo = null;
                    if (updateIcon != null) {
                        updateIcon.setVisibility(View.GONE);
                    }
                    // falls through: status 0 also clears the slave firmware info
                case 10000:
                    slaveFirmwareInfo = null;
                    if (updateIcon != null) {
                        updateIcon.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }


    /**
     * Created lazily by the reboot and reset clicks and read by dismissDialogs.
     */
    private MessageDialog rebootDialog = null;
    private MessageDialog resetDialog = null;

    @Override
    public void showSharedUsersEmpty() {
        // Shows the entry layout and the auth_pro view but hides the arrow image.
        authorizeLayout.findViewById(R.id.enter_layout).setVisibility(View.VISIBLE);
        authorizeLayout.findViewById(R.id.auth_pro).setVisibility(View.VISIBLE);
        authorizeLayout.findViewById(R.id.enter_img).setVisibility(View.INVISIBLE);
    }

    @Override
    public void showSharedUser(AuthedUser owner) {
        // Hides the entry layout and tells the user who the owner is by uid.
        authorizeLayout.findViewById(R.id.enter_layout).setVisibility(View.INVISIBLE);
        showMessage(getString(R.string.you_not_owner) + owner.uid);
    }


}
